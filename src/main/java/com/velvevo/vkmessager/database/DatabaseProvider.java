/*
 * Exposes the app's SQLite database as a content provider. Each public URI is matched to a code,
 * and the code picks either a table (messages, profiles or contacts) or a custom query. query,
 * insert, bulkInsert, update and delete then turn that choice into calls on the one writable
 * database opened in onCreate. A URI ending in a numeric segment addresses a single row by _id,
 * and that id is combined with any caller selection. The DROP URI, reached through clearAll, hands
 * the database to DatabaseHelper.onUpgrade instead of deleting rows.
 */
package com.velvevo.vkmessager.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

public class DatabaseProvider extends ContentProvider {

	/**
	 * URIs that callers pass to the ContentResolver for the three tables. A path with no pattern
	 * registered in the static block makes every operation throw IllegalArgumentException.
	 */
	public static final Uri MESSAGES_URI = Uri.parse("content://com.velvevo.vkmessager/messages");
	public static final Uri PROFILES_URI = Uri.parse("content://com.velvevo.vkmessager/profiles");
	public static final Uri CONTACTS_URI = Uri.parse("content://com.velvevo.vkmessager/contacts");
	
	/**
	 * Accepted only by delete, where it triggers the DatabaseHelper.onUpgrade call rather than a
	 * row delete.
	 */
	public static final Uri DROP_URI = Uri.parse("content://com.velvevo.vkmessager/DROP");
	public static final Uri MY_PROFILE_URI = Uri.parse("content://com.velvevo.vkmessager/my_profile");
	public static final Uri TAB_PROFILE_URI = Uri.parse("content://com.velvevo.vkmessager/tab_profile");
	public static final Uri DIALOGS_URI = Uri.parse("content://com.velvevo.vkmessager/dialogs");
	public static final Uri DIALOG_PROFILES_URI = Uri.parse("content://com.velvevo.vkmessager/dialog_profiles");

	private static final String DATABASE_CONTENT = "content://";
	private static final String DATABASE_AUTHORITIES = "com.velvevo.vkmessager";
	/**
	 * Match codes returned by mUriMatcher. Their values only need to differ from each other and
	 * from UriMatcher.NO_MATCH.
	 */
	private static final int ALL_MESSAGES = 2;
	private static final int SINGLE_MESSAGE = 1;
	private static final int SINGLE_PROFILE = 3;
	private static final int ALL_PROFILES = 4;
	private static final int SINGLE_CONTACT = 5;
	private static final int ALL_CONTACTS = 6;
	private static final int DROP = 7;
	private static final int ALL_DIALOGS = 8;
	private static final int ALL_DIALOG_PROFILES = 9;
	private static final String TAG = "VELVEVO:DatabaseProvider";

	/**
	 * Shared by all instances and filled once in the static block, before any match call.
	 */
	private static UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Opened in onCreate and used by every operation. If it is null, onCreate reports failure.
	 */
	private SQLiteDatabase mDatabase;

	static {
		mUriMatcher.addURI(DATABASE_AUTHORITIES, "messages", ALL_MESSAGES);
		// The # wildcard matches only a numeric segment, so messages/42 maps to SINGLE_MESSAGE
		// while messages/abc matches nothing.
		mUriMatcher.addURI(DATABASE_AUTHORITIES, "messages" + "/#", SINGLE_MESSAGE);

		mUriMatcher.addURI(DATABASE_AUTHORITIES, "profiles", ALL_PROFILES);
		mUriMatcher.addURI(DATABASE_AUTHORITIES, "profiles" + "/#", SINGLE_PROFILE);

		mUriMatcher.addURI(DATABASE_AUTHORITIES, "contacts", ALL_CONTACTS);
		mUriMatcher.addURI(DATABASE_AUTHORITIES, "contacts" + "/#", SINGLE_CONTACT);

		mUriMatcher.addURI(DATABASE_AUTHORITIES, "DROP", DROP);

		mUriMatcher.addURI(DATABASE_AUTHORITIES, "dialogs", ALL_DIALOGS);
		mUriMatcher.addURI(DATABASE_AUTHORITIES, "dialog_profiles", ALL_DIALOG_PROFILES);
	}

	@Override
	public boolean onCreate() {
		mDatabase = new DatabaseHelper(getContext()).getWritableDatabase();
		return mDatabase != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = null;
		String idColumn = null;
		String order = null;
		String groupBy = null;
		switch (mUriMatcher.match(uri)) {
			// Each SINGLE_* case sets idColumn and falls through, with no break, into its ALL_*
			// case. Both forms therefore share the table and the default order, and only the
			// single-row form adds the _id filter below.
			case SINGLE_MESSAGE:
				idColumn = "_id";
			case ALL_MESSAGES:
				table = "messages";
				order = "_id";
				break;

			case SINGLE_PROFILE:
				idColumn = "_id";
			case ALL_PROFILES:
				table = "profiles";
				order = "_id";
				break;
			case SINGLE_CONTACT:
				idColumn = "_id";
			case ALL_CONTACTS:
				table = "contacts";
				order = "_id";
				break;
			case ALL_DIALOGS: {
				SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
				// Two groups are combined: messages of type 1 grouped by userid, and messages of
				// type 2 grouped by chatid, each excluding deleted rows. Projection, selection,
				// selectionArgs and sortOrder are not used here.
				String[] subQueries = { "select * from messages where type != 2 and type = 1 and deleted = 0 group by userid",
						"select * from messages where type = 2 and deleted = 0 group by chatid" };

				// buildUnionQuery joins the subqueries with UNION and appends ORDER BY date DESC,
				// which puts the newest first.
				String unionOrder = "date DESC";
				String unionQuery = builder.buildUnionQuery(subQueries, unionOrder, null);
				return mDatabase.rawQuery(unionQuery, null);
			}
			case ALL_DIALOG_PROFILES: {
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT ");
				// With no projection, every messages column is selected. Otherwise each name gets
				// a messages. prefix and the trailing ", " is trimmed, e.g. {"_id","date"} gives
				// "messages._id, messages.date".
				if (projection == null || projection.length == 0) {
					sql.append("messages").append(".* ");
				} else {
					for (String column : projection) {
						sql.append("messages").append(".").append(column).append(", ");
					}
					sql.delete(sql.length() - 2, sql.length());

				}

				// Selects from messages joined to the profiles whose uid is the userid of some
				// message with type > 0 and which also satisfy the caller's selection. The result
				// has one grouped row per userid. The selection is wrapped in parentheses, and its
				// ? placeholders bind to selectionArgs in rawQuery.
				sql.append(" FROM ").append("messages").append(", ")
				// profile
						.append("(select ").append("profiles").append(".").append("uid").append(" FROM ").append("profiles").append(", ")
						// mess
						.append(" (select ").append("messages").append(".").append("userid").append(" FROM ").append("messages")
						.append(" where type > 0 group by ").append("userid").append(") as tmp where ")

						.append("profiles").append(".").append("uid").append(" = ").append("tmp.").append("userid") // where

						.append(" AND (").append(selection).append(")")

						.append(") as sel_profiles where ").append("messages").append(".").append("userid").append(" = ").append("sel_profiles").append(".")
						.append("uid") // where

						.append(" group by ").append("messages").append(".").append("userid").append(";");
				return mDatabase.rawQuery(sql.toString(), selectionArgs);
			}

			default:
				throw new IllegalArgumentException("Unsupported URI:" + uri);
		}
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(table);
		// A caller's sortOrder wins. A null or empty one falls back to ascending _id.
		String orderBy = TextUtils.isEmpty(sortOrder) ? order : sortOrder;
		// For a single-row URI, path segment 1 is the numeric id. For example, messages/42 with
		// selection "deleted=0" becomes "_id=42 AND (deleted=0)"; collection URIs use the
		// selection unchanged.
		String where = idColumn != null ? idColumn + "=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "") : selection;
		return builder.query(mDatabase, projection, where, selectionArgs, groupBy, null, orderBy);
	}

	@Override
	public String getType(Uri uri) {
		// Only message URIs have a MIME type: item for one row, dir for the collection. Any other
		// URI throws.
		String mime = null;
		switch (mUriMatcher.match(uri)) {

			case SINGLE_MESSAGE:
				mime = "vnd.android.cursor.item/vnd.com.velvevo.vkmessager.message";
				break;
			case ALL_MESSAGES:
				mime = "vnd.android.cursor.dir/vnd.com.velvevo.vkmessager.message";
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI:" + uri);
		}
		return mime;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only collection URIs accept inserts. Passing _id as the null-column hack lets an empty
		// ContentValues still insert a row.
		String table = null;
		String nullfix = null;
		switch (mUriMatcher.match(uri)) {

			case ALL_MESSAGES:
				table = "messages";
				nullfix = "_id";
				break;
			case ALL_PROFILES:
				table = "profiles";
				nullfix = "_id";
				break;
			case ALL_CONTACTS:
				table = "contacts";
				nullfix = "_id";
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI:" + uri);
		}
		long id = mDatabase.insert(table, nullfix, values);
		// SQLiteDatabase.insert returns -1 on failure, which yields null. Success yields e.g.
		// .../profiles/17 for row 17.
		if (id > 0) {
			return ContentUris.withAppendedId(uri, id);
		}
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = null;
		String idFild = null;
		switch (mUriMatcher.match(uri)) {

			case SINGLE_MESSAGE:
				idFild = "_id";
			case ALL_MESSAGES:
				table = "messages";
				break;

			case SINGLE_PROFILE:
				idFild = "_id";
			case ALL_PROFILES:
				table = "profiles";
				break;

			case SINGLE_CONTACT:
				idFild = "_id";
			case ALL_CONTACTS:
				table = "contacts";
				break;

			// Returns 1 whatever onUpgrade does. A fresh helper is built only to call that method
			// on the already-open mDatabase.
			case DROP:
				DatabaseHelper database = new DatabaseHelper(getContext());
				database.onUpgrade(mDatabase, -1, -1);
				return 1;

			default:
				throw new IllegalArgumentException("Unsupported URI:" + uri);
		}
		// Same id-plus-selection composition as in query. With neither an id nor a selection,
		// SQLiteDatabase.delete removes every row of the table.
		String where = idFild != null ? idFild + "=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "") : selection;
		return mDatabase.delete(table, where, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = null;
		String idFild = null;
		switch (mUriMatcher.match(uri)) {

			case SINGLE_MESSAGE:
				idFild = "_id";
			case ALL_MESSAGES:
				table = "messages";
				break;

			case SINGLE_PROFILE:
				idFild = "_id";
			case ALL_PROFILES:
				table = "profiles";
				break;
			case SINGLE_CONTACT:
				idFild = "_id";
			case ALL_CONTACTS:
				table = "contacts";
				break;

			default:
				throw new IllegalArgumentException("Unsupported URI:" + uri);
		}
		// With neither an id nor a selection, every row of the table is updated.
		String where = idFild != null ? idFild + "=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "") : selection;
		return mDatabase.update(table, values, where, selectionArgs);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] contentValues) {
		String table = null;
		String nullfix = null;
		switch (mUriMatcher.match(uri)) {

			case ALL_MESSAGES:
				table = "messages";
				nullfix = "_id";
				break;
			case ALL_PROFILES:
				table = "profiles";
				nullfix = "_id";
				break;
			case ALL_CONTACTS:
				table = "contacts";
				nullfix = "_id";
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI:" + uri);
		}
		int numInserted = 0;
		// All inserts share one transaction and commit together at endTransaction. Null entries
		// are skipped, and inserts that return -1 are not counted, so the result can be smaller
		// than the array.
		mDatabase.beginTransaction();
		for (ContentValues values : contentValues) {
			if (values == null) {
				continue;
			}
			long id = mDatabase.insert(table, nullfix, values);
			if (id != -1) {
				++numInserted;
			}
		}
		mDatabase.setTransactionSuccessful();
		mDatabase.endTransaction();
		Log.d(TAG, "Inseted in:" + table + " rows:" + numInserted);
		return numInserted;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// openFileHelper queries this URI for a _data column and opens the file path it holds in
		// the requested mode.
		return openFileHelper(uri, mode);
	}

	/**
	 * True only for a non-empty path naming an existing file whose length is above zero bytes.
	 */
	public static boolean isExists(String path) {
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.exists() && file.length() > 0L) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Goes through the ContentResolver, so the drop runs inside this provider on its already-open
	 * database.
	 */
	public static void clearAll(Context context) {
		Log.d(TAG, "droping all DB");
		context.getContentResolver().delete(DROP_URI, null, null);
	}
}
