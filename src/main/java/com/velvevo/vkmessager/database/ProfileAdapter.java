/*
 * Maps rows of the profiles table to Profile objects and writes Profile data back through
 * DatabaseProvider's PROFILES_URI. Reads go through find, which queries by uid and builds a
 * ProfileAdapter from the first row. The constructor looks up column positions once and caches
 * them in static fields reused by every later instance. The add overloads call find first to
 * choose between an insert and an update addressed by the stored row id, using createContentValues
 * to map Profile getters to column names. Most helpers check DatabaseHelper.isDbInit first and do
 * nothing, returning 0 or null, when it is false.
 */
package com.velvevo.vkmessager.database;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velvevo.vkmessager.api.data.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the database row id to Profile so that updates can address profiles/<rowId> directly.
 */
public class ProfileAdapter extends Profile{

	/**
	 * Once true, the cached indexes below are reused for every cursor without another lookup. Each
	 * cursor passed in must therefore have these columns at the same positions.
	 */
	private static boolean isColumnInit;
	/**
	 * The _id of the row this object was read from. add and updateTypeAndRate append it to
	 * PROFILES_URI to update exactly that row.
	 */
	private int mRowId = -1;
	private static int sRowIdColumnIndex;
	private static int sIdColumnIndex;
	private static int sTypeColumnIndex;
	private static int sFirstNameColumnIndex;
	private static int sSurNameColumnIndex;
	private static int sFullNameColumnIndex;
	private static int sSearchNameColumnIndex;
	private static int sNickNameColumnIndex;
	private static int sBirthdayColumnIndex;
	private static int sPhoneHomeColumnIndex;
	private static int sPhoneMobileColumnIndex;
	private static int sPhotoRecColumnIndex;
	private static int sPhotoRecFNColumnIndex;
	private static int sPhotoMedColumnIndex;
	private static int sPhotoMedFNColumnIndex;
	private static int sListColumnIndex;
	private static int sOnlineColumnIndex;
	private static int sRateColumnIndex;
	private static int sLastSeenColumnIndex;
	private static int sSexColumnIndex;

	
	/**
	 * Reads the cursor's current row, so the caller must position the cursor first, as find does
	 * with moveToNext. All fields except mRowId are inherited from Profile.
	 */
	public ProfileAdapter(Cursor cursor) {
		if (!isColumnInit)
			initColumnIndex(cursor);

		mRowId = cursor.getInt(sRowIdColumnIndex);
		mUserId = cursor.getLong(sIdColumnIndex);

		mFullName = cursor.getString(sFullNameColumnIndex);
		mPhotoRecUrl = cursor.getString(sPhotoRecColumnIndex);
		mPhotoRecFN = cursor.getString(sPhotoRecFNColumnIndex);
		mPhotoMedUrl = cursor.getString(sPhotoMedColumnIndex);
		mPhotoMedFN = cursor.getString(sPhotoMedFNColumnIndex);
		mFirstname = cursor.getString(sFirstNameColumnIndex);
		mSurname = cursor.getString(sSurNameColumnIndex);
		mNickName = cursor.getString(sNickNameColumnIndex);
		mSearchName = cursor.getString(sSearchNameColumnIndex);
		mBirthday = cursor.getString(sBirthdayColumnIndex);
		mPhoneHome = cursor.getString(sPhoneHomeColumnIndex);
		mPhoneMobile = cursor.getString(sPhoneMobileColumnIndex);
		mType = cursor.getInt(sTypeColumnIndex);
		mListId = cursor.getString(sListColumnIndex);
		mOnline = cursor.getInt(sOnlineColumnIndex);
		mRate = cursor.getInt(sRateColumnIndex);
		mLastSeen = cursor.getLong(sLastSeenColumnIndex);
		mSex = cursor.getInt(sSexColumnIndex);
	
	
	}

	/**
	 * getColumnIndexOrThrow throws IllegalArgumentException for an absent column, so the cursor
	 * must carry all twenty columns. A null projection, as find passes, supplies them.
	 */
	private static void initColumnIndex(Cursor cursor) {
		sRowIdColumnIndex = cursor.getColumnIndexOrThrow("_id");
		sIdColumnIndex = cursor.getColumnIndexOrThrow("uid");
		sFirstNameColumnIndex = cursor.getColumnIndexOrThrow("firstname");
		sSurNameColumnIndex = cursor.getColumnIndexOrThrow("surname");
		sNickNameColumnIndex = cursor.getColumnIndexOrThrow("nickname");
		sFullNameColumnIndex = cursor.getColumnIndexOrThrow("fullname");
		sSearchNameColumnIndex = cursor.getColumnIndexOrThrow("searchname");
		sBirthdayColumnIndex = cursor.getColumnIndexOrThrow("birthday");
		sPhoneHomeColumnIndex = cursor.getColumnIndexOrThrow("phone_home");
		sPhoneMobileColumnIndex = cursor.getColumnIndexOrThrow("phone_mobile");
		sPhotoRecColumnIndex = cursor.getColumnIndexOrThrow("photo_rec");
		sPhotoRecFNColumnIndex = cursor.getColumnIndexOrThrow("photo_rec_fn");
		sPhotoMedColumnIndex = cursor.getColumnIndexOrThrow("photo_medium");
		sPhotoMedFNColumnIndex = cursor.getColumnIndexOrThrow("photo_medium_fn");
		sTypeColumnIndex = cursor.getColumnIndexOrThrow("type");
		sListColumnIndex = cursor.getColumnIndexOrThrow("listid");
		sOnlineColumnIndex = cursor.getColumnIndexOrThrow("online");
		sRateColumnIndex = cursor.getColumnIndexOrThrow("rate");
		sLastSeenColumnIndex = cursor.getColumnIndexOrThrow("last_seen");
		sSexColumnIndex = cursor.getColumnIndexOrThrow("sex");
		// Set only after every lookup succeeds, so a throw above leaves the next constructor call
		// to try again.
		isColumnInit = true;
	}

	public int getType() {
		return mType;
	}

	@Override
	public String getListId() {
		return mListId;
	}

	/**
	 * Returns only the number of newly inserted rows. Profiles that already exist are updated one
	 * at a time and are not counted, and a null or empty list returns 0.
	 */
	public static int add(Context context, List<Profile> items, int type) {
		if (!DatabaseHelper.isDbInit(context) || items == null || items.size() == 0)
			return 0;

		int count = 0;
		ProfileAdapter localData = null;
		Profile profile = null;
		List<ContentValues> contentsInsert = new ArrayList<ContentValues>();

		for (int index = 0; index < items.size(); ++index) {
			profile = items.get(index);
			// One query per profile looks for a stored row with the same uid. Profiles with no
			// such row are collected for a single bulkInsert.
			localData = ProfileAdapter.find(context, profile.getId());
			// For an existing row, && binds tighter than ||, so the stored type is kept if it is
			// 3, or if it is 2 and the new type is not 3; otherwise the new type is written.
			// Examples: stored 2 with new 1 keeps 2, stored 2 with new 3 writes 3, and stored 1
			// with new 2 writes 2.
			if (localData == null) {
				contentsInsert.add(createContentValues(profile, type));
			} else if (localData.getType() == 3
				|| localData.getType() == 2
				&& type != 3) {
				// keep the stored type for these profiles
				context.getContentResolver().update(ContentUris.withAppendedId(DatabaseProvider.PROFILES_URI, localData.mRowId), createContentValues(profile, localData.getType()), null, null);
			} else {
				context.getContentResolver().update(ContentUris.withAppendedId(DatabaseProvider.PROFILES_URI, localData.mRowId), createContentValues(profile, type), null, null);
			}
		}

		if (!contentsInsert.isEmpty()) {
			ContentValues[] cont = new ContentValues[contentsInsert.size()];
			// The provider's bulkInsert runs all the inserts in one transaction and returns how
			// many succeeded.
			count = context.getContentResolver().bulkInsert(DatabaseProvider.PROFILES_URI, contentsInsert.toArray(cont));
		}

		return count;
	};

	/**
	 * Single-profile form with the same insert-or-update choice and type rule as the list form,
	 * but it returns no count.
	 */
	public static void add(Context context, Profile profile, int type) {
		if (DatabaseHelper.isDbInit(context) && profile != null) {
			ProfileAdapter localData = ProfileAdapter.find(context, profile.getId());
			if (localData == null) {
				context.getContentResolver().insert(DatabaseProvider.PROFILES_URI, createContentValues(profile, type));
			} else if (localData.getType() == 3 || localData.getType() == 2 && type != 3 ) {
				context.getContentResolver().update(ContentUris.withAppendedId(DatabaseProvider.PROFILES_URI, localData.mRowId), createContentValues(profile, localData.getType()), null, null);
			} else {
				context.getContentResolver().update(ContentUris.withAppendedId(DatabaseProvider.PROFILES_URI, localData.mRowId), createContentValues(profile, type), null, null);
			}
		}
	};

	/**
	 * Changes only the type and rate columns of a profile found by uid. Returns 1 if the profile
	 * is stored, and 0 if it is not or the database is not initialised.
	 */
	public static int updateTypeAndRate(Context context, long uid, int type, int rate) {
		int count = 0;
		if (DatabaseHelper.isDbInit(context)) {
			ContentValues values = new ContentValues();
			values.put("type", type);
			values.put("rate", rate);
			ProfileAdapter data = ProfileAdapter.find(context, uid);
			if (data != null) {
				context.getContentResolver().update(ContentUris.withAppendedId(DatabaseProvider.PROFILES_URI, data.mRowId), values, null, null);
				++count;
			}
		}
		return count;
	};

	/**
	 * The type comes from the argument, not the profile, so add can substitute the stored type.
	 * _id is not set, so an insert gets a new row id and an update leaves the existing one
	 * unchanged.
	 */
	private static ContentValues createContentValues(Profile profile, int type) {
		ContentValues values = new ContentValues();

		values.put("uid", profile.getId());
		values.put("firstname", profile.getFirstname());
		values.put("surname", profile.getSurname());
		values.put("nickname", profile.getNickName());
		values.put("fullname", profile.getFullName());
		values.put("searchname", profile.getSearchName());
		values.put("birthday", profile.getBirthday());
		values.put("phone_home", profile.getPhoneHome());
		values.put("phone_mobile", profile.getPhoneMobile());
		values.put("photo_medium", profile.getPhotoMedRec());
		values.put("photo_medium_fn", profile.getPhotoMedFileName());
		values.put("photo_rec", profile.getPhotoRec());
		values.put("photo_rec_fn", profile.getPhotoRecFileName());
		values.put("type", type);
		values.put("online", profile.getOnline());
		values.put("rate", profile.getRate());
		values.put("last_seen", profile.getLastSeen());
		values.put("sex", profile.getSex());
		return values;
	}

	/**
	 * First sets online to 0 on every row where it is 1, then sets it to 1 for the listed uids.
	 * With null or empty ids, every profile ends up offline.
	 */
	public static void updateOnlineStatus(Context context, Long[] ids) {
		ContentValues values = new ContentValues();
		values.put("online", 0);
		context.getContentResolver().update(DatabaseProvider.PROFILES_URI, values, "online=1", null);

		if (ids == null || ids.length == 0)
			return;

		values = new ContentValues();
		values.put("online", 1);
		// Builds e.g. "uid IN(5,9,12)": each id is followed by a comma, and the last comma is
		// replaced by the closing parenthesis.
		StringBuffer str = new StringBuffer("uid").append(" IN(");
		for (Long id : ids)
			str.append(id).append(',');
		str.setCharAt(str.length() - 1, ')');
		context.getContentResolver().update(DatabaseProvider.PROFILES_URI, values, str.toString(), null);
	};

	/**
	 * Sets online to status on every row with that uid, passed as a bound ? argument.
	 */
	public static void updateOnlineStatus(Context context, long uid, int status) {
		ContentValues values = new ContentValues();
		values.put("online", status);
		context.getContentResolver().update(DatabaseProvider.PROFILES_URI, values, "uid=?", new String[] { Long.toString(uid) });
	};

	public static ProfileAdapter find(Context context, long uid) {
		ProfileAdapter data = null;
		if (!DatabaseHelper.isDbInit(context))
			return data;

		// The null projection returns all columns, which the constructor needs. If several rows
		// share the uid, only the first in the provider's default _id order is read.
		Cursor cursor = context.getContentResolver().query(DatabaseProvider.PROFILES_URI, null, "uid=?", new String[] { String.valueOf(uid) }, null);
		try {
			if (cursor != null) {
				{
					if (cursor.moveToNext()) {
						data = new ProfileAdapter(cursor);
					}
				}
			}
		} finally {
			// Closed in finally so the cursor is released even if the constructor throws.
			if (cursor != null) {
				cursor.close();
			}
		}

		return data;
	};

	public static int getCount(Context context) {
		int count = 0;
		if (!DatabaseHelper.isDbInit(context))
			return count;

		// Counts by loading every profile row and reading the cursor's size.
		Cursor cursor = context.getContentResolver().query(DatabaseProvider.PROFILES_URI, null, null, null, null);
		try {
			if (cursor != null) {

				count = cursor.getCount();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return count;
	};

	public static int getFriendsRequest(Context context) {
		int count = 0;
		if (!DatabaseHelper.isDbInit(context))
			return count;

		// Counts the rows whose type column is 2.
		Cursor cursor = context.getContentResolver().query(DatabaseProvider.PROFILES_URI, null, "type=2", null, null);
		try {
			if (cursor != null) {
				count = cursor.getCount();

			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return count;
	};

	public static void delete(Context context, long uid) {
		if (!DatabaseHelper.isDbInit(context))
			return;

		// Removes every row with that uid through a bound argument.
		context.getContentResolver().delete(DatabaseProvider.PROFILES_URI, "uid=?", new String[] { String.valueOf(uid) });
	};

	public static int deleteByType(Context context, int type) {
		if (!DatabaseHelper.isDbInit(context))
			return 0;
		// Returns the number of rows removed, or 0 when the database is not initialised.
		return context.getContentResolver().delete(DatabaseProvider.PROFILES_URI, "type=?", new String[] { String.valueOf(type) });
	};

}
