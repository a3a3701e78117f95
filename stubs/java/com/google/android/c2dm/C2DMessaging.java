package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the cloud push client library, which no registry serves; no push server exists
 * here. Registering makes up a registration id and hands it to the app's receiver in a
 * REGISTRATION broadcast, as the push service would; the receiver keeps it.
 */
public final class C2DMessaging {

	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String EXTRA_SENDER = "sender";
	private static final String PREFERENCES = "com.google.android.c2dm";
	private static final String KEY_ID = "dm_registration";
	private static final String KEY_CHANGE = "last_registration_change";

	public static void register(Context context, String senderId) {
		// The id is made up at once here; the real library asks the push service, which answers
		// later.
		send(context, new Intent(REGISTRATION).putExtra("registration_id", UUID.randomUUID().toString())
				.putExtra(EXTRA_SENDER, senderId));
	}

	public static void unregister(Context context) {
		send(context, new Intent(REGISTRATION).putExtra("unregistered", context.getPackageName()));
	}

	/** "" when the app holds no registration. */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(KEY_ID, "");
	}

	/** 0 when the registration never changed. */
	public static long getLastRegistrationChange(Context context) {
		return preferences(context).getLong(KEY_CHANGE, 0);
	}

	static void setRegistrationId(Context context, String registrationId) {
		preferences(context).edit().putString(KEY_ID, registrationId)
				.putLong(KEY_CHANGE, System.currentTimeMillis()).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static void send(Context context, Intent intent) {
		context.sendBroadcast(intent.setPackage(context.getPackageName()).addCategory(context.getPackageName()));
	}
}
