/*
 * Holds a track's URL, title and artist read from its JSON object; getUri parses the stored URL
 * anew on each call.
 */
package com.velvevo.vkmessager.api.data;

import android.net.Uri;

import org.json.JSONObject;

public class Audio {

	private final String mUrl;
	private final String mTitle;
	private final String mArtist;

	public Audio(JSONObject json) {
		mUrl = json.optString("url");
		mTitle = json.optString("title");
		mArtist = json.optString("artist");
	}

	public Uri getUri() {
		return Uri.parse(mUrl);
	}

	public String getTitle() {
		return mTitle;
	}

	public String getArtist() {
		return mArtist;
	}
}
