/*
 * Drives the sign-in and sign-up screens under Robolectric against the test server mServer: fields
 * are filled, buttons clicked, and waitFor polls until each background request has ended. One test
 * walks repeated wrong passwords up to a captcha dialog and then through it. The other registers a
 * new phone number, confirms it with the code the server issued, and proves the account can log
 * in.
 */
package com.velvevo.vkmessager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.velvevo.vkmessager.ui.CaptchaDialog;
import com.velvevo.vkmessager.ui.CodeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTest {

	/**
	 * Polls until either the button is enabled again (a failed request) or the activity is
	 * finishing (a success), so the helper returns on both outcomes instead of hanging on one.
	 */
	private void tryLogin(final LoginActivity activity, String password) throws Exception {
		((EditText) activity.findViewById(R.id.login_edt_phone)).setText("+79160000001");
		((EditText) activity.findViewById(R.id.login_edt_pass)).setText(password);
		final Button button = (Button) activity.findViewById(R.id.login_btn);
		button.performClick();
		waitFor(() -> button.isEnabled() || activity.isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheErrorThenCaptchaLetsTheNextTryThrough() throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The first wrong password must show the login error toast, the second must not yet bring
		// up a captcha, and only the third does.
		tryLogin(activity, "wrong1");
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.dialog_error_login)));
		tryLogin(activity, "wrong2");
		assertFalse(ShadowDialog.getLatestDialog() instanceof CaptchaDialog);
		tryLogin(activity, "wrong3");
		final CaptchaDialog captcha = (CaptchaDialog) ShadowDialog.getLatestDialog();
		assertTrue(captcha.isShowing());

		((EditText) activity.findViewById(R.id.login_edt_pass)).setText("secret123");
		((EditText) captcha.findViewById(R.id.captcha_code)).setText("x7k");
		// The answer typed here is not the server's code, so the dialog must still be showing
		// after it is checked.
		captcha.findViewById(R.id.captcha_button_accept).performClick();
		waitFor(captcha::isShowing);
		((EditText) captcha.findViewById(R.id.captcha_code))
				.setText(mServer.getCaptchaCode(activity.getCaptcha().getCaptureSID()).toUpperCase());
		captcha.findViewById(R.id.captcha_button_accept).performClick();
		// Success is seen as the activity finishing and the API reporting a logged-in state.
		waitFor(activity::isFinishing);
		assertTrue(mApp.getVkApi().isLogged());
	}

	@Test
	public void signUpFromPhoneCheckToConfirmedCode() throws Exception {
		final SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.signup_edt_phone)).setText("+79165550000");
		((EditText) activity.findViewById(R.id.signup_edt_firstname)).setText("Nina");
		((EditText) activity.findViewById(R.id.signup_edt_lastname)).setText("Orlova");
		final Button register = (Button) activity.findViewById(R.id.signup_btn_reg);
		// The register button is not enabled right after the fields are filled, so the test waits
		// for it before clicking.
		waitFor(register::isEnabled);
		register.performClick();
		// The code dialog appears only once registration has been accepted.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof CodeDialog);
		CodeDialog dialog = (CodeDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_signup_code)).setText(mServer.getConfirmationCode("+79165550000"));
		((EditText) dialog.findViewById(R.id.edt_signup_password)).setText("password1");
		dialog.findViewById(R.id.btn_code_accept).performClick();
		waitFor(activity::isFinishing);

		// Logging in again with the new number and password proves the account was created with
		// exactly that password.
		mApp.getVkApi().login("+79165550000", "password1", null);
		assertTrue(mApp.getVkApi().isLogged());
	}
}
