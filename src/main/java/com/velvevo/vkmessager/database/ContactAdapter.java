/*
 * Maps rows of the contacts table to contact objects and back, through the content resolver at the
 * provider's contacts URI. The cursor constructor reads each column by name and throws when a
 * column is absent. add builds one row per contact and inserts them all in a single bulk call.
 */
package com.velvevo.vkmessager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velvevo.vkmessager.api.data.Contact;

import java.util.Collection;

/**
 * A row of the contacts table: a phone-book contact with the profile it matched (uid 0 if none).
 */
public class ContactAdapter extends Contact {

	public ContactAdapter(Cursor cursor) {
		mUserId = cursor.getLong(cursor.getColumnIndexOrThrow("uid"));
		mContactId = cursor.getLong(cursor.getColumnIndexOrThrow("contact_id"));
		mContactName = cursor.getString(cursor.getColumnIndexOrThrow("contact_name"));
		mContactPhoto = cursor.getBlob(cursor.getColumnIndexOrThrow("contact_photo"));
		mPhone = cursor.getString(cursor.getColumnIndexOrThrow("phone"));
		mFirstname = cursor.getString(cursor.getColumnIndexOrThrow("firstname"));
		mSurname = cursor.getString(cursor.getColumnIndexOrThrow("surname"));
		mFullName = cursor.getString(cursor.getColumnIndexOrThrow("fullname"));
		mSearchName = cursor.getString(cursor.getColumnIndexOrThrow("searchname"));
		mPhotoRecUrl = cursor.getString(cursor.getColumnIndexOrThrow("photo_rec"));
		mPhotoRecFN = cursor.getString(cursor.getColumnIndexOrThrow("photo_rec_fn"));
		mPhotoMedUrl = cursor.getString(cursor.getColumnIndexOrThrow("photo_medium"));
		mPhotoMedFN = cursor.getString(cursor.getColumnIndexOrThrow("photo_medium_fn"));
	}

	/**
	 * The search name holds the phone-book name and the profile's name, so both can be found.
	 */
	public static int add(Context context, Collection<Contact> contacts) {
		// The array is sized to the collection, and each pass of the loop fills one slot in
		// iteration order.
		ContentValues[] rows = new ContentValues[contacts.size()];
		int i = 0;
		for (Contact contact : contacts) {
			ContentValues values = new ContentValues();
			values.put("uid", contact.getId());
			values.put("contact_id", contact.getContactId());
			values.put("contact_name", contact.getContactName());
			values.put("contact_photo", contact.getContactPhoto());
			values.put("phone", contact.getPhone());
			values.put("firstname", contact.getFirstname());
			values.put("surname", contact.getSurname());
			values.put("fullname", contact.getFullName());
			// Example: contact name "Mom" with full name "Anna Ivanova" gives "mom anna ivanova".
			// With no full name it gives "mom " with a trailing space.
			values.put("searchname", (contact.getContactName() + " "
					+ (contact.getFullName() != null ? contact.getFullName() : "")).toLowerCase());
			values.put("photo_rec", contact.getPhotoRec());
			values.put("photo_rec_fn", contact.getPhotoRecFileName());
			values.put("photo_medium", contact.getPhotoMedRec());
			values.put("photo_medium_fn", contact.getPhotoMedFileName());
			rows[i++] = values;
		}
		// Returns the number of rows the resolver reports as inserted.
		return context.getContentResolver().bulkInsert(DatabaseProvider.CONTACTS_URI, rows);
	}

	public static void deleteAll(Context context) {
		// A null selection removes every row of the table.
		context.getContentResolver().delete(DatabaseProvider.CONTACTS_URI, null, null);
	}

	public static void delete(Context context, long uid) {
		// Removes every contact row linked to this user id, which may be several phone-book
		// entries.
		context.getContentResolver().delete(DatabaseProvider.CONTACTS_URI, "uid=?",
				new String[] { String.valueOf(uid) });
	}
}
