package com.velvevo.vkmessager.api.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A message as the server sends it (mid, uid, chat_id, date, out, read_state, title, body,
 * users_count, chat_active, fwd_messages, attachments, geo). The type is the app's: 1 and 2 are
 * dialog rows of a user and of a chat, 3 and 4 history messages of a user and of a chat.
 * Attachments and forwarded messages are kept as their JSON text, so they can be stored and parsed
 * again.
 */
public class Message {

	protected long mId;
	protected long mUserId;
	protected long mChatId;
	protected long mSourceId;
	protected int mType;
	/** Milliseconds. */
	protected long mTimestamp;
	protected boolean mOut;
	protected boolean mRead;
	protected String mTitle;
	protected String mMessage;
	protected int mChatUsersCount;
	protected String mActiveIds;
	/** JSON array of the attachments, the place last as {"type":"geo","geo":{...}}; null if none. */
	protected String mAttachments;
	/** JSON array of the forwarded messages; null if none. */
	protected String mForwarded;
	protected ArrayList<Attachment> mListAttachments;

	protected Message() {
	}

	/**
	 * With sourceId 0 the source is taken from the message: its chat, or else its user, and types
	 * 1 and 3 of a chat message become 2 and 4.
	 */
	public Message(JSONObject json, int defaultMsgType, long sourceId) throws JSONException {
		mId = json.optLong("mid");
		mUserId = json.optLong("uid");
		mChatId = json.optLong("chat_id");
		// date comes in seconds: 1300000000 becomes 1300000000000 ms.
		mTimestamp = json.optLong("date") * 1000;
		mOut = json.optInt("out") == 1;
		mRead = json.optInt("read_state") == 1;
		mTitle = json.optString("title");
		mMessage = json.optString("body");
		mChatUsersCount = json.optInt("users_count");
		mActiveIds = json.optString("chat_active");
		mType = defaultMsgType;
		mSourceId = sourceId;
		// A sourceId of 0 means the source is derived from the message itself.
		if (sourceId == 0) {
			if (mChatId > 0) {
				mSourceId = mChatId;
				// This relies on each chat type being its user type plus one: 1 becomes 2 and 3
				// becomes 4.
				if (mType == 1 || mType == 3) {
					mType++;
				}
			} else {
				mSourceId = mUserId;
			}
		}
		JSONArray attachments = json.optJSONArray("attachments");
		JSONObject geo = json.optJSONObject("geo");
		// The place goes after the other attachments, so it is always last. A message with only a
		// place still gets an attachments array.
		if (geo != null) {
			if (attachments == null) {
				attachments = new JSONArray();
			}
			// This adds to the array parsed from json, not to a copy.
			attachments.put(new JSONObject().put("type", "geo").put("geo", geo));
		}
		if (attachments != null) {
			mAttachments = attachments.toString();
			// These are parsed at once, so a message built from JSON with attachments never has a
			// null list.
			forceParseAttachments();
		}
		JSONArray forwarded = json.optJSONArray("fwd_messages");
		if (forwarded != null) {
			mForwarded = forwarded.toString();
		}
	}

	public long getId() {
		return mId;
	}

	public long getUserId() {
		return mUserId;
	}

	public long getChatId() {
		return mChatId;
	}

	public long getSourceId() {
		return mSourceId;
	}

	public int getType() {
		return mType;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public boolean isOut() {
		return mOut;
	}

	public boolean isRead() {
		return mRead;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getMessage() {
		return mMessage;
	}

	public int getChatUsersCount() {
		return mChatUsersCount;
	}

	public void setChatUsersCount(int count) {
		mChatUsersCount = count;
	}

	/** Comma-separated ids of up to six other chat members. */
	public String getActiveIds() {
		return mActiveIds;
	}

	public void setActiveIds(String ids) {
		mActiveIds = ids;
	}

	/** The forwarded messages as JSON text, for storage. */
	public String getForwardedData() {
		return mForwarded;
	}

	public boolean hasForwarded() {
		return mForwarded != null;
	}

	/** A new list on each call, so a caller may take entries out of it. */
	public List<Message> getFwdMsgs() {
		List<Message> list = new LinkedList<Message>();
		try {
			JSONArray array = new JSONArray(mForwarded);
			for (int i = 0; i < array.length(); i++) {
				// Each forwarded message is read as type 3 with source 0, so a forwarded chat
				// message becomes type 4 with the chat as its source.
				list.add(new Message(array.getJSONObject(i), 3, 0));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/** The attachments as JSON text, for storage. */
	public String getAttachmentsData() {
		return mAttachments;
	}

	public boolean hasAttachments() {
		return mAttachments != null;
	}

	/** Parses the kept attachments; types the app does not show are left out. */
	public void forceParseAttachments() {
		// Each call replaces the list; on bad JSON it keeps the entries parsed before the error.
		mListAttachments = new ArrayList<Attachment>();
		try {
			JSONArray array = new JSONArray(mAttachments);
			for (int i = 0; i < array.length(); i++) {
				Attachment attachment = Attachment.parse(array.getJSONObject(i));
				// Entries that parse to null are skipped, so list indexes can differ from those in
				// the JSON.
				if (attachment != null) {
					mListAttachments.add(attachment);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** null until the attachments are parsed. */
	public ArrayList<Attachment> getListAttachments() {
		return mListAttachments;
	}
}
