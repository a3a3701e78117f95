package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in (see C2DMessaging): passes the push broadcasts on to the app's C2DMReceiver service.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		// No wake lock is held, unlike the library's receiver.
		context.startService(new Intent(intent).setClassName(context, context.getPackageName() + ".C2DMReceiver"));
	}
}
