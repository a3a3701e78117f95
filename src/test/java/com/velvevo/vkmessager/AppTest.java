package com.velvevo.vkmessager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvevo.vkmessager.database.DatabaseProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stub.StubServer;

/**
 * The app as a device starts it, against a fresh server stand-in for each test: the server comes
 * first, so that the application (created lazily) points at it.
 */
public abstract class AppTest {

	protected StubServer mServer;
	protected VKMessagerApp mApp;
	private final List<ServiceController<? extends Service>> mServices = new ArrayList<>();

	@Before
	public void startApp() throws Exception {
		mServer = StubServer.startLocal();
		// a phone's screen: touched, not stepped through by keys
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
		mApp = (VKMessagerApp) RuntimeEnvironment.getApplication();
		// The provider is registered under the app's authority, so the adapters' resolver calls
		// reach it.
		Robolectric.setupContentProvider(DatabaseProvider.class, "com.velvevo.vkmessager");
		// Each test starts signed out, whatever an earlier test stored.
		mApp.getVkApi().logout();
	}

	@After
	public void stopServer() throws Exception {
		// Services are destroyed before the server stops.
		for (ServiceController<? extends Service> service : mServices) {
			service.destroy();
		}
		mServer.stop();
		// Work still under way fails at once now; its results reach this test, not the next one.
		Thread.sleep(300);
		// Delivers those late results now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The system's part for services: starts those the app asked for and destroys those that
	 * stopped themselves.
	 */
	protected void runServices() throws Exception {
		// Iterates over a copy, since entries are removed inside the loop.
		for (ServiceController<? extends Service> service : new ArrayList<>(mServices)) {
			if (shadowOf(service.get()).isStoppedBySelf()) {
				mServices.remove(service);
				service.destroy();
			}
		}
		Intent intent;
		// Each started intent is taken off the queue, so each one is started only once.
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// The list size serves as the start id, so each started service gets its own id.
			mServices.add(Robolectric.buildService(type, intent).create().startCommand(0, mServices.size()));
		}
	}

	protected void signIn() throws Exception {
		mApp.getVkApi().login("+79160000001", "secret123", null);
	}

	/**
	 * Signs in and starts the program, with its services if asked; returns the tab host once the
	 * Messages tab lists the dialogs.
	 */
	protected VKMessagerActivity openProgram(final boolean services) throws Exception {
		signIn();
		final VKMessagerActivity host = Robolectric.buildActivity(VKMessagerActivity.class).setup().get();
		waitFor(() -> {
			// Services are run on every round, since the app may start them at any point while it
			// loads.
			if (services) {
				runServices();
			}
			drawFrame(host);
			return shows(host.getWindow().getDecorView(), "Are you there?");
		});
		return host;
	}

	protected static Activity openTab(VKMessagerActivity host, int index) {
		((ViewGroup) host.findViewById(R.id.lite_tabs)).getChildAt(index).performClick();
		return host.getLocalActivityManager().getCurrentActivity();
	}

	/** Runs the main looper until the condition holds, for at most 20 s. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// A 20 s deadline. Each round advances the looper by 20 ms and sleeps 20 ms of real time,
		// so background threads can progress.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			// The condition is checked before the deadline, so a condition met on the last round
			// still passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Draws the screen once, as the device does for each frame. */
	protected static void drawFrame(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// createBitmap throws on zero sizes, which a view has before layout.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		// Work that views do only while drawing happens here.
		root.draw(new Canvas(bitmap));
	}

	/** Draws the screen until the view shows the text. */
	protected static void showsEventually(final Activity screen, final View view, final String text) throws Exception {
		waitFor(() -> {
			drawFrame(screen);
			return shows(view, text);
		});
	}

	/** A pull-to-refresh: a finger drags the drawer down from its top. */
	protected static void pull(View drawer) {
		long time = SystemClock.uptimeMillis();
		// Down at y 20, moves in steps of 40 up to 400, then up at 400: a 380-pixel drag down the
		// middle, all with one timestamp.
		float x = drawer.getWidth() / 2f;
		drawer.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 20, 0));
		for (int y = 40; y <= 400; y += 40) {
			drawer.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		drawer.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, 400, 0));
	}

	/** The row of a list that shows the text. */
	protected static View row(ViewGroup list, String text) {
		// Only rows the list holds as children are searched, so a row scrolled out of view is not
		// found.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (shows(list.getChildAt(i), text)) {
				return list.getChildAt(i);
			}
		}
		// null when no row shows the text.
		return null;
	}

	/** Whether a shown TextView of the tree holds the text. */
	protected static boolean shows(View view, String text) {
		// A view that is invisible or gone hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		// A substring is enough.
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (shows(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
