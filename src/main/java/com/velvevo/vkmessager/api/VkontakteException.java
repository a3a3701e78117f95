package com.velvevo.vkmessager.api;

import com.velvevo.utils.api.APIException;

import org.json.JSONObject;

/**
 * A failed call. A positive type is the server's error_code (14 carries a Captcha); a negative one
 * is the app's own: -1 network, -2 bad login, -4 bad format.
 */
public class VkontakteException extends Exception {

	private final int mType;
	private Captcha mCaptcha;

	public VkontakteException(String message, int type) {
		super(message);
		mType = type;
	}

	public VkontakteException(Captcha captcha) {
		this("Captcha needed", 14);
		mCaptcha = captcha;
	}

	public VkontakteException(APIException e) {
		super(getMessage(e), e);
		if (e.getType() == APIException.TYPE_ERROR) {
			JSONObject error = (JSONObject) e.getData();
			// An error object without an error_code is treated as a bad format, -4.
			mType = error.optInt("error_code", -4);
			if (mType == 14) {
				// The captcha sid and image are read from the same error object.
				mCaptcha = new Captcha(error);
			}
		} else {
			// TYPE_FORMAT, and any type other than TYPE_NETWORK or TYPE_ERROR, map to -4.
			mType = e.getType() == APIException.TYPE_NETWORK ? -1 : -4;
		}
	}

	private static String getMessage(APIException e) {
		if (e.getType() == APIException.TYPE_ERROR) {
			// The message is empty when the error has no error_msg.
			return ((JSONObject) e.getData()).optString("error_msg");
		}
		return e.getMessage();
	}

	public int getType() {
		return mType;
	}

	public Captcha getCaptcha() {
		return mCaptcha;
	}
}
