/*
 * Reads a document attachment's title, URL and extension from JSON, and tells whether the
 * extension names an image file.
 */
package com.velvevo.vkmessager.api.data;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class Document {

	private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");

	private final String mTitle;
	private final String mUrl;
	private final String mExtension;

	public Document(JSONObject json) {
		mTitle = json.optString("title");
		mUrl = json.optString("url");
		mExtension = json.optString("ext");
	}

	public boolean isImage() {
		// The check ignores case, so "JPG" counts as an image. A missing "ext" becomes an empty
		// string, which matches no entry.
		return IMAGE_EXTENSIONS.contains(mExtension.toLowerCase());
	}

	public String getTitle() {
		return mTitle;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getExtension() {
		return mExtension;
	}
}
