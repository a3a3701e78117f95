/*
 * Reads and writes the app's stored session, the dialog total and the push setting in the default
 * shared preferences. A default fills in whenever a key is missing.
 */
package com.velvevo.vkmessager.api.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velvevo.vkmessager.api.Session;

/**
 * The values the app keeps in its default preferences.
 */
public final class PreferenceHelper {

	private static final String KEY_TOKEN = "session_token";
	private static final String KEY_USER_ID = "session_user_id";
	private static final String KEY_DIALOGS_TOTAL = "dialogs_total_count";
	private static final String KEY_PUSH = "push_enabled";

	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Never null: without a stored session the result is one that is not alive.
	 */
	public static Session getSession(Context context) {
		SharedPreferences prefs = getPrefs(context);
		// A missing token reads as null and a missing user id as 0, and the session is built from
		// those values.
		return new Session(prefs.getString(KEY_TOKEN, null), prefs.getLong(KEY_USER_ID, 0));
	}

	/** null clears the stored session. */
	public static void setSession(Context context, Session session) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		if (session == null) {
			editor.remove(KEY_TOKEN).remove(KEY_USER_ID);
		} else {
			editor.putString(KEY_TOKEN, session.mToken).putLong(KEY_USER_ID, session.mUserId);
		}
		// commit writes synchronously, so the change is on storage by the time this returns.
		editor.commit();
	}

	public static long getDialogsTotalCount(Context context) {
		return getPrefs(context).getLong(KEY_DIALOGS_TOTAL, 0);
	}

	public static boolean getPushEnabled(Context context) {
		// Push counts as enabled until the key is stored as false.
		return getPrefs(context).getBoolean(KEY_PUSH, true);
	}
}
