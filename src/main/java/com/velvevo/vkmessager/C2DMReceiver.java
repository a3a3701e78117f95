/*
 * Receives C2DM push callbacks for a fixed sender id and forwards them to PushService.
 * Registration and unregistration start the service with the matching action and the registration
 * id. Each incoming message starts it with ACTION_RECIEVED and the message's extras. Errors are
 * only logged.
 */
package com.velvevo.vkmessager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.velvevo.vkmessager.service.PushService;

public class C2DMReceiver extends C2DMBaseReceiver {
    private static final String TAG = "C2DMReceiver";
    public static final String SENDER_ID = "push.sender@mail.example";

    public C2DMReceiver() {
	super(SENDER_ID);
	Log.e(TAG, "C2DMReceiver");
    }

    @Override
    public void onRegistered(Context context, String registrationId) {
	Log.e(TAG, "C2DM onRegistered");
	PushService.startService(context, PushService.ACTION_REGISTERED, registrationId);
    }

    @Override
    public void onUnregistered(Context context, String registrationId) {
	Log.e(TAG, "C2DM onUnregistered");
	PushService.startService(context, PushService.ACTION_UNREGISTERED, registrationId);	
    }

    @Override
    public void onError(Context context, String errorId) {
	Log.e(TAG, "C2DM onError " + errorId);
    }

    @Override
    public void onMessage(Context context, Intent intent) {
	Log.e(TAG, "C2DM onMessage");
	// An explicit intent to PushService, with the whole incoming extras passed as one nested
	// Bundle under EXTRA_BUNDLE.
	Intent msgIntent = new Intent(context, PushService.class);
	msgIntent.setAction(PushService.ACTION_RECIEVED);
	msgIntent.putExtra(PushService.EXTRA_BUNDLE, intent.getExtras());
	context.startService(msgIntent);
    }
}
