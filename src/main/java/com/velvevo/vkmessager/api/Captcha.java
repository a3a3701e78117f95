package com.velvevo.vkmessager.api;

import org.json.JSONObject;

/**
 * A captcha the server asked for; the key the user types is set on the same object and sent with
 * the repeated request.
 */
public class Captcha {

	private final long mSid;
	private final String mImg;
	private String mKey;

	public Captcha(JSONObject json) {
		// A missing key gives 0 for the sid and an empty string for the image.
		mSid = json.optLong("captcha_sid");
		mImg = json.optString("captcha_img");
	}

	public long getCaptureSID() {
		return mSid;
	}

	public String getCaptureImg() {
		return mImg;
	}

	public String getKey() {
		return mKey;
	}

	public void setKey(String key) {
		mKey = key;
	}
}
