/*
 * Keeps rows in an in-memory SQLite data table; when a photo is given, addContact puts in the
 * photo row first so that the phone row can carry its id in photo_id.
 */
package stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;

/**
 * Stand-in for the device's contacts app, for the tests and the start: the data table of the
 * com.android.contacts provider, holding the rows a run puts in. Register it with
 * Robolectric.setupContentProvider(PhoneContactsProvider.class, "com.android.contacts").
 */
public class PhoneContactsProvider extends ContentProvider {

    private SQLiteDatabase mDatabase;
    private static long sNextRawContactId = 1;

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT, display_name TEXT, data1 TEXT, data15 BLOB, photo_id INTEGER DEFAULT 0)");
        return true;
    }

    /** Puts in a contact with one number and, if given, a photo; returns its raw contact id. */
    public static long addContact(Context context, String name, String number, byte[] photo) {
        long rawId = sNextRawContactId++;
        long photoId = 0;
        if (photo != null) {
            ContentValues values = new ContentValues();
            values.put(Data.RAW_CONTACT_ID, rawId);
            values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            values.put(Photo.PHOTO, photo);
            photoId = ContentUris.parseId(context.getContentResolver().insert(Data.CONTENT_URI, values));
        }
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        values.put(Phone.PHOTO_ID, photoId);
        context.getContentResolver().insert(Data.CONTENT_URI, values);
        return rawId;
    }

    /** data, or data/# for one row. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("data");
        if (uri.getPathSegments().size() > 1) {
            builder.appendWhere("_id=" + ContentUris.parseId(uri));
        }
        return builder.query(mDatabase, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDatabase.insert("data", null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and returns 0, unlike the contacts provider.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates nothing and returns 0, unlike the contacts provider.
        return 0;
    }
}
