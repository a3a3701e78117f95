/*
 * Maps the type code of a VkontakteException to a UI reaction. Zero means success, positive codes
 * are server errors and negative codes are application errors. Server code 14 stores the captcha
 * and opens the captcha dialog, 1110 opens the code dialog, and network and login failures show
 * toasts.
 */
package com.velvevo.vkmessager.ui;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.velvevo.vkmessager.R;
import com.velvevo.vkmessager.api.Captcha;
import com.velvevo.vkmessager.api.VkontakteException;

public class OperationHandler {

	private static final String TAG = "OperationHandler";

	/**
	 * The activity is used for toasts and showDialog. The captcha receiver c is used only for
	 * server code 14.
	 */
	public static final void onProcessResult(Activity activity, VkontakteException e, ICaptcha c) {

		int type = e.getType();
		if (type == 0) { // good processing
			return;
		}

		if (type > 0) { // server errors
			onProcessServerResult(activity, e, c);
		} else { // application errors
			onProcessEngineResult(activity, e);
		}
	}

	private static void onProcessServerResult(Activity activity, VkontakteException e, ICaptcha captcha) {

		Log.i(TAG, "Server bad response #" + e.getType());

		switch (e.getType()) {
			case 14: // captcha needed
				// The captcha is handed to c before the dialog is shown, so it is in place when
				// the dialog's onStart reads the activity's captcha.
				captcha.setCaptcha(e.getCaptcha());
				activity.showDialog(CaptchaDialog.DIALOG_CAPTCHA);
				break;
			case 15: // access denied
				Toast.makeText(activity, R.string.dialog_error_access, Toast.LENGTH_SHORT).show();
				break;
			case 1110: // confirmation code needed
				activity.showDialog(CodeDialog.DIALOG_CODE);
				break;
			// These server codes get no toast and no error log.
			case 2:
			case 4:
			case 5:
			case 6:
			case 7:
			case 100:
				break;

			default:
				Log.e(TAG, e.getType() + " " + e.toString());
				break;
		}
	}

	private static void onProcessEngineResult(Activity activity, VkontakteException e) {
		Log.i(TAG, "Application bad response #" + e.getType());

		// Negative types other than -1 and -2 are only logged at info level.
		switch (e.getType()) {
			case -1: // network failure
				Toast.makeText(activity, R.string.dialog_error_network, Toast.LENGTH_SHORT).show();

				break;
			case -2: // login failure
				Toast.makeText(activity, R.string.dialog_error_login, Toast.LENGTH_LONG).show();
				break;
		}
	}

	/**
	 * Receives the captcha from a code-14 error before the captcha dialog is shown.
	 */
	public interface ICaptcha {
		void setCaptcha(Captcha captcha);
	}

}
