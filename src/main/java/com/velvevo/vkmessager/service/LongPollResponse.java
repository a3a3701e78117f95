/*
 * Holds one parsed long-poll reply: TYPE_POLL takes the updates array and the new ts, while any
 * other type takes the history and messages arrays. LongPollService reads the package-private
 * fields directly.
 */
package com.velvevo.vkmessager.service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LongPollResponse {
	public static final int TYPE_POLL = 1;
	public static final int TYPE_HISTORY = 2;
	
	int mType;
	long mTs;
	JSONArray mUpdates;
	JSONArray mMessages;
	

	public LongPollResponse(int type, JSONObject response) throws JSONException{
		mType = type;
		if (type == TYPE_POLL) {
			mUpdates = response.getJSONArray("updates");
			mTs = response.getLong("ts");
		} else {
			mUpdates = response.getJSONArray("history");
			mMessages = response.getJSONArray("messages");
		}
	}


}
