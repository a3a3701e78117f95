/*
 * Keeps only the big image URL of a photo object read from JSON.
 */
package com.velvevo.vkmessager.api.data;

import org.json.JSONObject;

public class Photo {

	private final String mPhotoBig;

	public Photo(JSONObject json) {
		mPhotoBig = json.optString("src_big");
	}

	public String getPhotoBig() {
		return mPhotoBig;
	}
}
