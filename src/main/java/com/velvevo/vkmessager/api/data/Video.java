package com.velvevo.vkmessager.api.data;

import org.json.JSONObject;

public class Video {

	public long mVideoId;
	public long mOwnerId;
	/** Preview image URL. */
	public String mPreview;
	/** Address of the player page, filled by parseVideo. */
	public String mPlayer;

	public Video(JSONObject json) {
		mVideoId = json.optLong("vid");
		mOwnerId = json.optLong("owner_id");
		// A missing image gives an empty string.
		mPreview = json.optString("image");
	}

	/** Adds what only video.get returns. */
	public void parseVideo(JSONObject json) {
		// Empty until this is called, and empty if the reply has no player.
		mPlayer = json.optString("player");
	}
}
