/*
 * Starts the program's main activity as a device would, follows it to the activity it starts next
 * if there is one, and lets that screen load for about three seconds while drawing frames. The
 * visible text tree is then printed and the window saved as an image. Nothing is asserted; the
 * output is meant to be looked at.
 */
package com.velvevo.vkmessager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stub.PhoneContactsProvider;

/**
 * The start (mvn -Pstart test): the host's part only. With the server stand-in running and the
 * phone's contacts stand-in registered, it launches VKMessagerActivity and the screen that it
 * opens, prints what the screen shows and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

	@Test
	public void start() throws Exception {
		// Registered under the contacts authority before any activity is built, so screens that
		// query phone contacts reach the PhoneContactsProvider stub.
		Robolectric.setupContentProvider(PhoneContactsProvider.class, "com.android.contacts");
		Activity screen = Robolectric.buildActivity(VKMessagerActivity.class).setup().get();
		// Null when the main activity started nothing; the main activity itself is then what gets
		// captured.
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (next != null) {
			// Built from the captured intent, so the next screen gets the same extras it would get
			// on a device.
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
		}
		final Activity shown = screen;
		// The predicate only turns true after 3000 ms, so waitFor keeps drawing frames for that
		// long and pending loads can reach the screen.
		long end = System.currentTimeMillis() + 3000;
		waitFor(() -> {
			drawFrame(shown);
			return System.currentTimeMillis() > end;
		});
		View root = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(root);
		// The bitmap takes the decor view's laid-out size; a view never laid out would have zero
		// size, and createBitmap rejects that.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/start.png");
	}

	/**
	 * Walks the view tree depth first. A hidden view is skipped together with all its children. A
	 * TextView, which includes buttons, prints its text indented, or its hint in brackets when the
	 * text is empty. Other views that are not groups print nothing.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().length() > 0) {
				System.out.println("  " + text.getText());
			} else if (text.getHint() != null) {
				System.out.println("  [" + text.getHint() + "]");
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
