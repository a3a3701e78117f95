/*
 * Drives the app's live-update path end to end: a new, deleted or online event on the test server
 * must reach the database, the VKCache and the open screen. It also checks that polling and push
 * registration wait out a network loss and resume when a connectivity broadcast arrives, and that
 * incoming push intents become notifications. Most tests either open the main activity, which
 * starts the services, or only sign in. They then call waitFor with a condition that redraws or
 * runs the services on each pass, because the updates land asynchronously.
 */
package com.velvevo.vkmessager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.google.android.c2dm.C2DMessaging;
import com.velvevo.vkmessager.AppTest;
import com.velvevo.vkmessager.VKCache;
import com.velvevo.vkmessager.VKMessagerActivity;
import com.velvevo.vkmessager.database.MessageAdapter;
import com.velvevo.vkmessager.database.ProfileAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LiveUpdatesTest extends AppTest {

	private VKMessagerActivity mHost;

	/** Signs in and opens the program, which starts its services. */
	private void open() throws Exception {
		mHost = openProgram(true);
	}

	@Test
	public void newMessageIsStoredPassedToListenersAndListed() throws Exception {
		// Uses a concurrent list because the listener and the waiting loop may run on different
		// threads.
		final List<Long> news = new CopyOnWriteArrayList<Long>();
		open();
		mApp.registerUpdateListener((type, params) -> {
			if (type == LongPollService.UPD_MSG_NEW) {
				news.add(params[0]);
			}
		});
		final long mid = mServer.sendMessage(3, 1, "Live message");
		waitFor(() -> {
			drawFrame(mHost);
			// Ends only when the text is drawn and the listener has seen this message's id as
			// well.
			return shows(mHost.getWindow().getDecorView(), "Live message") && news.contains(mid);
		});
		assertEquals(3, MessageAdapter.getMessage(mApp, mid, 3).getSourceId());
	}

	@Test
	public void eventsSoonAfterADialogsLoadLoadTheDialogsAgain() throws Exception {
		open();
		View screen = mHost.getWindow().getDecorView();
		// Two messages sent one after the other must both appear, so events that arrive just after
		// a dialogs load are not lost.
		mServer.sendMessage(3, 1, "First live");
		showsEventually(mHost, screen, "First live");
		long mid = mServer.sendMessage(4, 1, "Second live");
		showsEventually(mHost, screen, "Second live");
		// Deleting the second message must take it off the screen.
		mApp.getVkApi().deleteMessage(String.valueOf(mid));
		waitFor(() -> {
			drawFrame(mHost);
			return !shows(screen, "Second live");
		});
		// After the reload, the list must again show an entry from the server's earlier dialogs.
		showsEventually(mHost, screen, "Olga Kuznetsova");
	}

	@Test
	public void deleteAndOnlineEventsReachStoreAndCache() throws Exception {
		open();
		final long mid = mServer.sendMessage(3, 1, "To delete");
		// Waits until the event has stored the message, because otherwise the delete could arrive
		// before there is a row to remove.
		waitFor(() -> MessageAdapter.getMessage(mApp, mid, 3) != null);
		mApp.getVkApi().deleteMessage(String.valueOf(mid));
		waitFor(() -> MessageAdapter.getMessage(mApp, mid, 3) == null);

		mServer.setOnline(3, true);
		// An online event must update both the in-memory cache and the stored profile.
		waitFor(() -> VKCache.getInstance().isOnline(3) && ProfileAdapter.find(mApp, 3).getOnline() == 1);
	}

	@Test
	public void pollingResumesAfterTheNetworkReturns() throws Exception {
		open();
		ConnectivityManager manager = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager network = shadowOf(manager);
		NetworkInfo connected = manager.getActiveNetworkInfo();
		// Dropping the network and stopping the server together makes the next poll fail, so the
		// service has to wait for connectivity.
		network.setActiveNetworkInfo(null);
		mServer.stop();
		waitFor(() -> {
			runServices();
			// A receiver registered for CONNECTIVITY_ACTION shows that the service is now waiting
			// for the network.
			return !shadowOf(mApp).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty();
		});
		// Gives the failed poll time to settle before the server and the network come back.
		Thread.sleep(300);
		runServices();

		mServer.start();
		network.setActiveNetworkInfo(connected);
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Gives polling time to resume before the message is sent, so the message arrives through
		// the restored poll.
		Thread.sleep(500);
		final long mid = mServer.sendMessage(2, 1, "After the outage");
		waitFor(() -> MessageAdapter.getMessage(mApp, mid, 3) != null);
	}

	/**
	 * Runs the services on each pass until a notification with this title exists, then returns it
	 * by searching again. The final null is reached only if no notification matches.
	 */
	private Notification notification(final String title) throws Exception {
		final NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> {
			runServices();
			for (Notification n : shadowOf(manager).getAllNotifications()) {
				if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
					return true;
				}
			}
			return false;
		});
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
				return n;
			}
		}
		return null;
	}

	/**
	 * Takes alternating key and value strings. An odd number of them throws
	 * ArrayIndexOutOfBoundsException. The RECEIVE action is the one that C2DMBaseReceiver hands to
	 * onMessage.
	 */
	private void push(String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(mApp.getPackageName())
				.addCategory(mApp.getPackageName());
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		mApp.sendBroadcast(intent);
	}

	@Test
	public void pushRegistrationReachesTheServer() throws Exception {
		open();
		waitFor(() -> {
			runServices();
			String id = C2DMessaging.getRegistrationId(mApp);
			// The id must be stored locally and also known to the server.
			return !id.isEmpty() && mServer.isDeviceRegistered(id);
		});
	}

	@Test
	public void registrationSentOfflineIsSentOnceTheNetworkReturns() throws Exception {
		signIn();
		ConnectivityManager manager = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(null);
		mServer.stop();
		final Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// Sends a registration while both the network and the server are down, so it can only
		// succeed later.
		PushService.startService(mApp, PushService.ACTION_REGISTERED, "device-7");
		waitFor(() -> {
			runServices();
			return !shadowOf(mApp).getReceiversForIntent(change).isEmpty();
		});
		mServer.start();
		shadowOf(manager).setActiveNetworkInfo(connected);
		mApp.sendBroadcast(change);
		waitFor(() -> mServer.isDeviceRegistered("device-7"));
		// Once the registration has gone through, the connectivity receiver has been removed
		// again.
		assertTrue(shadowOf(mApp).getReceiversForIntent(change).isEmpty());
	}

	@Test
	public void pushesWithoutTheirNumbersArePosted() throws Exception {
		signIn();
		push("collapse_key", "vkmsg", "text", "No badge");
		// A message push without a badge is titled with a count of 1.
		assertEquals("No badge", notification("1 " + mApp.getString(com.velvevo.vkmessager.R.string.notif_new_msg_1))
				.extras.getString(Notification.EXTRA_TEXT));
		// A friend push without a uid is still shown, with the name taken from the extras.
		push("collapse_key", "vkfriend", "first_name", "Dmitry", "last_name", "Volkov");
		assertTrue(notification(mApp.getString(com.velvevo.vkmessager.R.string.notif_friend_request))
				.extras.getString(Notification.EXTRA_TEXT).startsWith("Dmitry Volkov"));
	}

	@Test
	public void messagePushPostsNotification() throws Exception {
		signIn();
		push("collapse_key", "vkmsg", "text", "Hello from push", "badge", "3", "msg_id", "7", "uid", "2");
		// A badge of 3 puts 3 in the title and uses a different string resource from the count of
		// 1.
		Notification n = notification("3 " + mApp.getString(com.velvevo.vkmessager.R.string.notif_new_msg_2));
		assertEquals("Hello from push", n.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void friendRequestPushStoresRequesterAndPostsNotification() throws Exception {
		signIn();
		push("collapse_key", "vkfriend", "uid", "7", "first_name", "Dmitry", "last_name", "Volkov");
		Notification n = notification(mApp.getString(com.velvevo.vkmessager.R.string.notif_friend_request));
		assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("Dmitry Volkov"));
		waitFor(() -> ProfileAdapter.find(mApp, 7) != null);
		// The requester is stored with type 2, the same type the friend-requests process gives
		// requesters.
		assertEquals(2, ProfileAdapter.find(mApp, 7).getType());
	}
}
