/*
 * Defines the SQLite schema of the provider's profiles, contacts and messages tables, and opens
 * the database file under a fixed name and version. Each table has an autoincrement _id key. The
 * other columns hold ids and fields as plain values with no uniqueness rule.
 */
package com.velvevo.vkmessager.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the three tables the provider serves: profiles, contacts and messages.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "vkmessager.db";
	/**
	 * Raising this number makes the next open call onUpgrade, which discards all stored data.
	 */
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * True once the provider has created the database.
	 */
	public static boolean isDbInit(Context context) {
		// Checks only that the file exists; it neither opens the file nor looks at its tables.
		return context.getDatabasePath(DATABASE_NAME).exists();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The rate default of 6 matches the starting rate of a profile object.
		db.execSQL("CREATE TABLE profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, type INTEGER,"
				+ " firstname TEXT, surname TEXT, nickname TEXT, fullname TEXT, searchname TEXT, birthday TEXT,"
				+ " phone_home TEXT, phone_mobile TEXT, photo_rec TEXT, photo_rec_fn TEXT, photo_medium TEXT,"
				+ " photo_medium_fn TEXT, listid TEXT, online INTEGER DEFAULT 0, rate INTEGER DEFAULT 6,"
				+ " last_seen INTEGER, sex INTEGER)");
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, contact_id INTEGER,"
				+ " contact_name TEXT, contact_photo BLOB, phone TEXT, firstname TEXT, surname TEXT, fullname TEXT,"
				+ " searchname TEXT, photo_rec TEXT, photo_rec_fn TEXT, photo_medium TEXT, photo_medium_fn TEXT)");
		db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, msgid INTEGER, type INTEGER,"
				+ " userid INTEGER, chatid INTEGER, sourceid INTEGER, date INTEGER, deleted INTEGER DEFAULT 0,"
				+ " out INTEGER, read_state INTEGER, title TEXT, body TEXT, users_count INTEGER, chat_active TEXT,"
				+ " attach_mask INTEGER, attachments TEXT, fwd_messages TEXT)");
	}

	/**
	 * Drops and re-creates every table, whatever the versions.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS profiles");
		db.execSQL("DROP TABLE IF EXISTS contacts");
		db.execSQL("DROP TABLE IF EXISTS messages");
		// Re-creating after the drops leaves empty tables in the current schema.
		onCreate(db);
	}
}
