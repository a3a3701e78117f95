/*
 * Checks the signed-out start. The main activity must ask for LoginActivity for a result, that
 * screen must show the sign-in button, and a correct sign-in must finish it with RESULT_OK.
 * Handing that result back must make the host refresh and draw its dialog list. Robolectric does
 * not run a started activity by itself, so the test builds it from the captured intent and
 * delivers its result by hand.
 */
package com.velvevo.vkmessager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

	@Test
	public void signedOutStartShowsSignInAndSignInShowsDialogs() throws Exception {
		final VKMessagerActivity host = Robolectric.buildActivity(VKMessagerActivity.class).setup().get();
		// The captured start-for-result request; its intent is reused to build the login screen
		// and later to deliver the result.
		ShadowActivity.IntentForResult login = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
		assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.login_btn)));

		((EditText) activity.findViewById(R.id.login_edt_phone)).setText("+79160000001");
		((EditText) activity.findViewById(R.id.login_edt_pass)).setText("secret123");
		activity.findViewById(R.id.login_btn).performClick();
		waitFor(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		// The result carries null data, so the host has to react to the result code alone.
		shadowOf(host).receiveResult(login.intent, Activity.RESULT_OK, null);
		// Checked at once after the result, before any drawing, to show the host has marked its
		// tabs for a refresh.
		assertTrue(host.getNeedChildUpdate());
		// Every pass draws a frame so newly loaded rows are laid out, then needs a message text, a
		// sender name and a chat title all on screen.
		waitFor(() -> {
			drawFrame(host);
			return shows(host.getWindow().getDecorView(), "Are you there?")
					&& shows(host.getWindow().getDecorView(), "Dmitry Volkov")
					&& shows(host.getWindow().getDecorView(), "Weekend trip");
		});
	}
}
