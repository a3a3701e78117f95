/*
 * Builds a user profile from a server JSON object. The full name and the lower-case search name
 * are made from the first and last names, and each avatar URL gets a cache file name. The
 * protected no-argument constructor leaves every field at its default except the rate, for
 * subclasses to fill.
 */
package com.velvevo.vkmessager.api.data;

import com.velvevo.common.utils.FileLoader;

import org.json.JSONObject;

/**
 * A user profile as the server sends it (uid, first_name, last_name, contacts, photo_rec,
 * photo_medium_rec, online, last_seen, sex). mType holds the friend status or the app's own type
 * code.
 */
public class Profile implements IProfile {

	/** Cache file name that the avatar code shows as the built-in placeholder. */
	private static final String NO_PHOTO = "camera_c.gif";

	protected long mUserId;
	protected String mFullName;
	protected String mPhotoRecUrl;
	protected String mPhotoRecFN;
	protected String mPhotoMedUrl;
	protected String mPhotoMedFN;
	protected String mFirstname;
	protected String mSurname;
	protected String mNickName;
	protected String mSearchName;
	protected String mBirthday;
	protected String mPhoneHome;
	protected String mPhoneMobile;
	protected int mType;
	protected String mListId;
	protected int mOnline;
	/**
	 * Starts at 6 for every profile, matching the default of the rate column in the profiles
	 * table; only setRate changes it.
	 */
	protected int mRate = 6;
	/** Seconds. */
	protected long mLastSeen;
	protected int mSex;

	protected Profile() {
	}

	public Profile(JSONObject json) {
		this(json, 0);
	}

	public Profile(JSONObject json, int friendStatus) {
		mUserId = json.optLong("uid");
		mFirstname = json.optString("first_name");
		mSurname = json.optString("last_name");
		// Missing names come back as empty strings, so a profile without names gets a full name of
		// a single space.
		mFullName = mFirstname + " " + mSurname;
		mSearchName = mFullName.toLowerCase();
		// These reads pass null as the fallback, so a missing key stays null instead of becoming
		// an empty string.
		mNickName = json.optString("nickname", null);
		mBirthday = json.optString("bdate", null);
		mPhoneHome = json.optString("home_phone", null);
		mPhoneMobile = json.optString("mobile_phone", null);
		mPhotoRecUrl = json.optString("photo_rec", null);
		// An absent or empty avatar URL maps to the placeholder file name, never to null.
		mPhotoRecFN = getFileName(mPhotoRecUrl);
		mPhotoMedUrl = json.optString("photo_medium_rec", null);
		mPhotoMedFN = getFileName(mPhotoMedUrl);
		mOnline = json.optInt("online");
		JSONObject lastSeen = json.optJSONObject("last_seen");
		// last_seen may come as an object holding "time" or as a bare number; either way it is
		// stored in seconds, and it is 0 when absent.
		mLastSeen = lastSeen != null ? lastSeen.optLong("time") : json.optLong("last_seen");
		mSex = json.optInt("sex");
		// The constructor without a status passes 0 here.
		mType = friendStatus;
	}

	private static String getFileName(String url) {
		return url == null || url.length() == 0 ? NO_PHOTO : FileLoader.getFileNameByUrl(url);
	}

	@Override
	public long getId() {
		return mUserId;
	}

	public String getFirstname() {
		return mFirstname;
	}

	@Override
	public String getFirstName() {
		return mFirstname;
	}

	public String getSurname() {
		return mSurname;
	}

	public String getNickName() {
		return mNickName;
	}

	@Override
	public String getFullName() {
		return mFullName;
	}

	public String getSearchName() {
		return mSearchName;
	}

	public String getBirthday() {
		return mBirthday;
	}

	public String getPhoneHome() {
		return mPhoneHome;
	}

	public String getPhoneMobile() {
		return mPhoneMobile;
	}

	@Override
	public String getPhotoMedRec() {
		return mPhotoMedUrl;
	}

	@Override
	public String getPhotoMedFileName() {
		return mPhotoMedFN;
	}

	@Override
	public String getPhotoRec() {
		return mPhotoRecUrl;
	}

	@Override
	public String getPhotoRecFileName() {
		return mPhotoRecFN;
	}

	public int getOnline() {
		return mOnline;
	}

	@Override
	public boolean isOnline() {
		// Only the value 1 counts as online; getOnline returns the raw number.
		return mOnline == 1;
	}

	public int getRate() {
		return mRate;
	}

	public void setRate(int rate) {
		mRate = rate;
	}

	public long getLastSeen() {
		return mLastSeen;
	}

	public int getSex() {
		return mSex;
	}

	public String getListId() {
		return mListId;
	}
}
