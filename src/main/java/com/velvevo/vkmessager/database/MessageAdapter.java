package com.velvevo.vkmessager.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velvevo.vkmessager.api.data.Attachment;
import com.velvevo.vkmessager.api.data.Message;

import java.util.List;

/**
 * A row of the messages table. Rows of types 1 and 2 are the dialogs list, one per conversation;
 * types 3 and 4 are the history of a user and of a chat. The type 0 given to deleteByType and
 * getCount stands for all dialog rows.
 */
public class MessageAdapter extends Message {

	/**
	 * The parentheses keep the OR together if the clause is joined to others with AND.
	 */
	private static final String DIALOG_ROWS = "(type=1 OR type=2)";
	/** Bits each attachment takes in the mask. */
	private static final int MASK_BITS = 4;
	/**
	 * 64 / 4 - 1 = 15 slots, which keeps the top nibble zero. That zero ends the AttachmentCounts
	 * loop: Java takes a long shift modulo 64, so with all 16 nibbles set, a shift by 64 would
	 * read slot 0 again and the loop would never end.
	 */
	private static final int MASK_SLOTS = 64 / MASK_BITS - 1;

	private long mAttachMask;

	/**
	 * A history source: a user (type 3) or a chat (type 4) and its id.
	 */
	public static class MessageId {
		public int mType;
		public long mSourceId;

		public MessageId(int type, long sourceId) {
			mType = type;
			mSourceId = sourceId;
		}
	}

	/**
	 * The counts of each kind of attachment held by a mask, and the place's position in the list.
	 */
	public static class AttachmentCounts {
		public int cntAll, cntAudio, cntVideo, cntImage, cntDocument, cntGeo, indexGeo;

		public AttachmentCounts(long mask) {
			// Reads nibbles from the low end up to the first zero one. A mask of 0 leaves every
			// count at 0.
			for (int i = 0; (mask >> (i * MASK_BITS) & 0xF) != 0; i++) {
				cntAll++;
				// The minus one undoes the plus one of getAttachMask. Codes other than those below
				// count only in cntAll. For example, an image then a place is 0xA1: cntAll 2,
				// cntImage 1, cntGeo 1, indexGeo 1.
				switch ((int) (mask >> (i * MASK_BITS) & 0xF) - 1) {
					case 0:
						cntImage++;
						break;
					case 2:
						cntVideo++;
						break;
					case 3:
						cntAudio++;
						break;
					case 9:
						cntGeo++;
						// With several places, the index of the last one is kept.
						indexGeo = i;
						break;
					case 10:
						cntDocument++;
						break;
				}
			}
		}
	}

	public MessageAdapter(Cursor cursor) {
		this(cursor, false);
	}

	/**
	 * @param full also reads the attachments and forwarded messages, for a row that shows them
	 */
	public MessageAdapter(Cursor cursor, boolean full) {
		mId = cursor.getLong(cursor.getColumnIndexOrThrow("msgid"));
		mType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
		mUserId = cursor.getLong(cursor.getColumnIndexOrThrow("userid"));
		mChatId = cursor.getLong(cursor.getColumnIndexOrThrow("chatid"));
		mSourceId = cursor.getLong(cursor.getColumnIndexOrThrow("sourceid"));
		mTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
		mOut = cursor.getInt(cursor.getColumnIndexOrThrow("out")) == 1;
		mRead = cursor.getInt(cursor.getColumnIndexOrThrow("read_state")) == 1;
		mTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		mMessage = cursor.getString(cursor.getColumnIndexOrThrow("body"));
		mChatUsersCount = cursor.getInt(cursor.getColumnIndexOrThrow("users_count"));
		mActiveIds = cursor.getString(cursor.getColumnIndexOrThrow("chat_active"));
		// The mask is always read, so a light row can show attachment counts without the JSON.
		mAttachMask = cursor.getLong(cursor.getColumnIndexOrThrow("attach_mask"));
		// Without full, the attachments and forwarded data stay null, so hasAttachments and
		// hasForwarded are false.
		if (full) {
			mAttachments = cursor.getString(cursor.getColumnIndexOrThrow("attachments"));
			mForwarded = cursor.getString(cursor.getColumnIndexOrThrow("fwd_messages"));
		}
	}

	public long getAttachmentsMask() {
		return mAttachMask;
	}

	/**
	 * Each attachment's type code plus one, in list order, four bits each from the low end; 0 for
	 * none.
	 */
	public static long getAttachMask(Message message) {
		long mask = 0;
		List<Attachment> attachments = message.getListAttachments();
		// Unparsed attachments give 0. Attachments past the fifteenth are left out of the mask.
		for (int i = 0; attachments != null && i < attachments.size() && i < MASK_SLOTS; i++) {
			// The cast comes before the shift: an int shifted by 32 bits or more would wrap. A
			// type code must be at most 14, or its value spills into the next slot.
			mask |= (long) (attachments.get(i).getType() + 1) << (i * MASK_BITS);
		}
		return mask;
	}

	public static void add(Context context, List<Message> messages) {
		if (messages != null) {
			for (Message message : messages) {
				add(context, message);
			}
		}
	}

	/**
	 * Updates the row with the same msgid and type, or inserts one. A dialog row replaces the
	 * other row of its conversation.
	 */
	public static void add(Context context, Message message) {
		ContentValues values = new ContentValues();
		values.put("msgid", message.getId());
		values.put("type", message.getType());
		values.put("userid", message.getUserId());
		values.put("chatid", message.getChatId());
		values.put("sourceid", message.getSourceId());
		values.put("date", message.getTimestamp());
		values.put("out", message.isOut() ? 1 : 0);
		values.put("read_state", message.isRead() ? 1 : 0);
		values.put("title", message.getTitle());
		values.put("body", message.getMessage());
		values.put("users_count", message.getChatUsersCount());
		values.put("chat_active", message.getActiveIds());
		values.put("attach_mask", getAttachMask(message));
		values.put("attachments", message.getAttachmentsData());
		values.put("fwd_messages", message.getForwardedData());
		ContentResolver resolver = context.getContentResolver();
		String id = String.valueOf(message.getId());
		String type = String.valueOf(message.getType());
		// Deletes the conversation's other rows of this type, so one dialog row per conversation
		// remains.
		if (message.getType() == 1 || message.getType() == 2) {
			resolver.delete(DatabaseProvider.MESSAGES_URI, "type=? AND sourceid=? AND msgid<>?",
					new String[] { type, String.valueOf(message.getSourceId()), id });
		}
		// The update comes first and the insert runs only when no row matched, so adding a message
		// twice keeps one row.
		if (resolver.update(DatabaseProvider.MESSAGES_URI, values, "msgid=? AND type=?", new String[] { id, type }) == 0) {
			resolver.insert(DatabaseProvider.MESSAGES_URI, values);
		}
	}

	/** The stored message with this id and type, read in full, or null. */
	public static MessageAdapter getMessage(Context context, long msgId, int type) {
		// A null projection reads every column, which the full constructor needs.
		Cursor cursor = context.getContentResolver().query(DatabaseProvider.MESSAGES_URI, null, "msgid=? AND type=?",
				new String[] { String.valueOf(msgId), String.valueOf(type) }, null);
		try {
			// Only the first matching row is read.
			return cursor.moveToFirst() ? new MessageAdapter(cursor, true) : null;
		} finally {
			cursor.close();
		}
	}

	public static void delete(Context context, long msgId) {
		// Matches every type, so the dialog row and the history row of the message both go.
		context.getContentResolver().delete(DatabaseProvider.MESSAGES_URI, "msgid=?",
				new String[] { String.valueOf(msgId) });
	}

	/** @param msgIds comma-separated ids */
	public static void markAsRead(Context context, String msgIds) {
		// One placeholder per id: "5,7,9" gives "msgid IN(?,?,?)" with the arguments 5, 7 and 9.
		String[] ids = msgIds.split(",");
		StringBuilder where = new StringBuilder("msgid IN(");
		for (int i = 0; i < ids.length; i++) {
			where.append(i == 0 ? "?" : ",?");
		}
		ContentValues values = new ContentValues();
		values.put("read_state", 1);
		context.getContentResolver().update(DatabaseProvider.MESSAGES_URI, values, where.append(')').toString(), ids);
	}

	public static void deleteByType(Context context, int type) {
		if (type == 0) {
			// Type 0 removes the dialog rows of both users and chats.
			context.getContentResolver().delete(DatabaseProvider.MESSAGES_URI, DIALOG_ROWS, null);
		} else {
			context.getContentResolver().delete(DatabaseProvider.MESSAGES_URI, "type=?",
					new String[] { String.valueOf(type) });
		}
	}

	public static int getCount(Context context, int type) {
		return type == 0 ? count(context, DIALOG_ROWS, null) : count(context, "type=?",
				new String[] { String.valueOf(type) });
	}

	public static void deleteByTypeSource(Context context, int type, long sourceId) {
		context.getContentResolver().delete(DatabaseProvider.MESSAGES_URI, "type=? AND sourceid=?",
				new String[] { String.valueOf(type), String.valueOf(sourceId) });
	}

	public static int getCountBySource(Context context, int type, long sourceId) {
		return count(context, "type=? AND sourceid=?", new String[] { String.valueOf(type), String.valueOf(sourceId) });
	}

	/** The date of the newest dialog row, 0 when there is none. */
	public static long getLastDialogsTimestamp(Context context) {
		// Newest first, so the first row holds the largest date.
		Cursor cursor = context.getContentResolver().query(DatabaseProvider.MESSAGES_URI, new String[] { "date" },
				DIALOG_ROWS, null, "date DESC");
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : 0;
		} finally {
			cursor.close();
		}
	}

	private static int count(Context context, String selection, String[] args) {
		// Only _id is fetched, since only the row count is used.
		Cursor cursor = context.getContentResolver().query(DatabaseProvider.MESSAGES_URI, new String[] { "_id" },
				selection, args, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}
}
