/*
 * Posts status-bar notifications for new messages and friend requests through one private notify
 * method. That method creates the channel on newer systems and attaches a tap intent that opens
 * the main activity.
 */
package com.velvevo.vkmessager.api.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velvevo.vkmessager.R;
import com.velvevo.vkmessager.VKMessagerActivity;

/**
 * Status-bar notifications of pushes; a tap opens the program.
 */
public final class NotificationHelper {

	private static final String CHANNEL = "messages";
	private static final int ID_NEW_MESSAGE = 1;

	/**
	 * @param count the unread messages; the text takes its plural form for 1, below 5, and 5 or more
	 */
	public static void newMessage(Context context, String text, int count) {
		// Example: a count of 3 picks the second form, giving the title "3 " followed by that
		// string. A count of 0 or below also falls into the second form.
		int form = count == 1 ? R.string.notif_new_msg_1 : count < 5 ? R.string.notif_new_msg_2 : R.string.notif_new_msg_3;
		notify(context, ID_NEW_MESSAGE, count + " " + context.getString(form), text);
	}

	/** One notification for each user who asks. */
	public static void friendRequst(Context context, String uid, String fullName) {
		// The uid's hash is the notification id. Requests from different users therefore stack,
		// and a repeat from the same user replaces its earlier one. New-message calls share id 1,
		// so each one replaces the last.
		notify(context, String.valueOf(uid).hashCode(), context.getString(R.string.notif_friend_request),
				fullName + " " + context.getString(R.string.notif_friend_want));
	}

	private static void notify(Context context, int id, String title, String text) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, VKMessagerActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		manager.notify(id, builder.setSmallIcon(R.drawable.ic_stat_notif).setContentTitle(title).setContentText(text)
				.setContentIntent(open).setAutoCancel(true).build());
	}
}
