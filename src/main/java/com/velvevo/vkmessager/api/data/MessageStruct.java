package com.velvevo.vkmessager.api.data;

import java.util.List;

/**
 * One page of messages with the server's total count and, for some calls, the profiles of the
 * people in them.
 */
public class MessageStruct {

	/** null when the reply held only the count. */
	public List<Message> mMessageList;
	public int mTotalCount;
	/**
	 * null until setProfiles is called.
	 */
	public List<Profile> mProfileList;

	/**
	 * The profiles, when there are any, are set later with setProfiles.
	 */
	public MessageStruct(List<Message> messageList, int totalCount) {
		mMessageList = messageList;
		mTotalCount = totalCount;
	}

	public void setProfiles(List<Profile> profiles) {
		mProfileList = profiles;
	}
}
