/*
 * Holds a chat's id, title and member list read from a chat JSON object; only the title can change
 * after construction.
 */
package com.velvevo.vkmessager.api.data;

import org.json.JSONObject;

import java.util.LinkedList;
import java.util.List;

/**
 * A multi-user chat with its members (null when they were not loaded).
 */
public class Chat {

	private final long mChatId;
	private String mTitle;
	private final LinkedList<Profile> mProfiles;

	public Chat(JSONObject chat, List<Profile> users) {
		mChatId = chat.optLong("chat_id");
		mTitle = chat.optString("title");
		// The members are copied, so later changes to the caller's list do not reach the chat.
		mProfiles = users == null ? null : new LinkedList<Profile>(users);
	}

	public long getChatId() {
		return mChatId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public LinkedList<Profile> getProfiles() {
		return mProfiles;
	}
}
