package com.velvevo.vkmessager.api.data;

import org.json.JSONObject;

/**
 * A phone-book contact, matched by its phone number to a user profile or standing alone (id 0,
 * no full name).
 */
public class Contact extends Profile {

	protected String mPhone;
	protected long mContactId;
	protected String mContactName;
	protected byte[] mContactPhoto;

	/**
	 * For subclasses; every field keeps its default value.
	 */
	protected Contact() {
	}

	/** A match from the server; phone is the number as it was sent. */
	public Contact(JSONObject json) {
		super(json);
		// A missing phone gives an empty string.
		mPhone = json.optString("phone");
	}

	public Contact(String contactName, long contactId, byte[] contactPhoto, String phone) {
		mContactName = contactName;
		mContactId = contactId;
		// The photo array is kept as given, not copied.
		mContactPhoto = contactPhoto;
		mPhone = phone;
	}

	public String getPhone() {
		return mPhone;
	}

	public long getContactId() {
		return mContactId;
	}

	public void setContactId(long contactId) {
		mContactId = contactId;
	}

	public String getContactName() {
		return mContactName;
	}

	public void setContactName(String contactName) {
		mContactName = contactName;
	}

	public byte[] getContactPhoto() {
		return mContactPhoto;
	}

	public void setContactPhoto(byte[] contactPhoto) {
		mContactPhoto = contactPhoto;
	}
}
