package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in (see C2DMessaging): the base of the app's push receiver. It keeps the registration id
 * of a REGISTRATION made for its own sender, refuses one made for another sender, and hands pushes
 * (RECEIVE) to onMessage.
 */
public abstract class C2DMBaseReceiver extends IntentService {

	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private final String mSenderId;

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
		mSenderId = senderId;
	}

	public void onRegistered(Context context, String registrationId) {
	}

	/** @param registrationId the id that was registered until now */
	public void onUnregistered(Context context, String registrationId) {
	}

	public abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		// Unlike the C2DM library receiver, this stub never reads an "error" extra on
		// REGISTRATION.
		if (C2DMessaging.REGISTRATION.equals(intent.getAction())) {
			if (intent.hasExtra("unregistered")) {
				String registrationId = C2DMessaging.getRegistrationId(context);
				C2DMessaging.setRegistrationId(context, "");
				onUnregistered(context, registrationId);
			} else if (!mSenderId.equals(intent.getStringExtra(C2DMessaging.EXTRA_SENDER))) {
				onError(context, "INVALID_SENDER");
			} else {
				String registrationId = intent.getStringExtra("registration_id");
				C2DMessaging.setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			}
		} else if (RECEIVE.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}
}
