/*
 * Registers the device for C2DM push messages, reports its token to the VK server, and turns
 * incoming push payloads into notifications. registerDevice either asks C2DM for a new id or, if
 * the stored id is under five days old, starts this service with ACTION_REGISTERED and that id.
 * onStartCommand runs nothing unless the API reports a login, and then dispatches by action.
 * Register and unregister actions send the token on a worker thread with a capped number of tries.
 * When the network is down, the send waits in a connectivity receiver that resends it later, and
 * the receiver field is shared by onStartCommand, that worker thread and the receiver callback;
 * received actions parse the push bundle.
 */
package com.velvevo.vkmessager.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.c2dm.C2DMessaging;
import com.velvevo.vkmessager.C2DMReceiver;
import com.velvevo.vkmessager.VKMessagerApp;
import com.velvevo.vkmessager.api.VkontakteAPI;
import com.velvevo.vkmessager.api.VkontakteException;
import com.velvevo.vkmessager.api.data.Profile;
import com.velvevo.vkmessager.api.utils.NotificationHelper;
import com.velvevo.vkmessager.api.utils.PreferenceHelper;
import com.velvevo.vkmessager.database.ProfileAdapter;

public class PushService extends Service {

	private static final String TAG = "PushService";
	
	public static final String ACTION_REGISTERED = "action_registered";

	public static final String ACTION_UNREGISTERED = "action_unregistered";

	public static final String ACTION_RECIEVED = "action_recieved";

	public static final String EXTRA_TOKEN = "com.velvevo.vkmessager.extra.token";

	public static final String EXTRA_BUNDLE = "com.velvevo.vkmessager.extra.bundle";

	/**
	 * 5 * 24 * 60 * 60 * 1000 is 432,000,000 ms, which fits in an int, so the int arithmetic does
	 * not overflow before widening to long.
	 */
	private static final long REG_VALID_TIME = 5 * 24 * 60 * 60 * 1000;

	private static final String KEY_MESSAGE = "vkmsg";
	
	private static final String KEY_FRIEND = "vkfriend";
	
	private static final String KEY_CALL = "vkcall";

	private VkontakteAPI mVkApi;
	
	private BroadcastReceiver mNetworkStateReciever;
	
	/**
	 * Does nothing when push is disabled in preferences. A device registered six days ago gives
	 * diff 518,400,000 > 432,000,000 and asks C2DM for a new id; one registered a day ago reuses
	 * the stored id.
	 */
	public static void registerDevice(Context context) {
		if(!PreferenceHelper.getPushEnabled(context)) return;
		
		long regTime = C2DMessaging.getLastRegistrationChange(context);
		
		long diff = System.currentTimeMillis() - regTime;
		
		String regId = C2DMessaging.getRegistrationId(context); 
		if (TextUtils.isEmpty(regId) || diff > REG_VALID_TIME) {
			C2DMessaging.register(context, C2DMReceiver.SENDER_ID);
		} else {
			startService(context, ACTION_REGISTERED, regId);
		}
	}

	public static void unregisterDevice(Context context) {
		C2DMessaging.unregister(context);
	}
	
	/**
	 * Builds an explicit intent for this service and always puts the token extra, even when it is
	 * null, so the hasExtra check in onStartCommand passes.
	 */
	public static void startService(Context context, String action, String token) {
		Intent intent = new Intent(context, PushService.class);
		intent.setAction(action);
		intent.putExtra(EXTRA_TOKEN, token);
		
		context.startService(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The API object is taken once from the application and is then used by the worker thread,
		// the receiver and LoadFriendRequest.
		mVkApi = ((VKMessagerApp)getApplication()).getVkApi();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no action to act on.
		if(intent == null) return super.onStartCommand(intent, flags, startId);
		
		// With no logged-in user the device is dropped from C2DM and the intent is not handled.
		if(!mVkApi.isLogged()) {
			unregisterDevice(this);
			return super.onStartCommand(intent, flags, startId);
		}
		
		String action = intent.getAction();
		
		if(TextUtils.equals(action, ACTION_REGISTERED) || TextUtils.equals(action, ACTION_UNREGISTERED)) {
			// A new register or unregister request cancels any send still waiting for
			// connectivity, so the older action and token are not sent when the network returns.
			unregisterNetworkStateReciever();
			
			if(intent.hasExtra(EXTRA_TOKEN)) {
				String token = intent.getStringExtra(EXTRA_TOKEN);
				sendDeviceVk(action, token);
			}
		} else if(TextUtils.equals(action, ACTION_RECIEVED)) {
			if(intent.hasExtra(EXTRA_BUNDLE)) {
				Bundle extras = intent.getBundleExtra(EXTRA_BUNDLE);
				parseBundle(extras);				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Bundles without collapse_key, and collapse keys other than the message and friend keys,
	 * produce nothing.
	 */
	private void parseBundle(Bundle extras) {
		if(extras == null || !extras.containsKey("collapse_key")) return;
		
		String collapsekey = extras.getString("collapse_key");	
		if(TextUtils.equals(collapsekey, KEY_MESSAGE)) {
			String text = extras.getString("text");
			String badge = extras.getString("badge");
			extras.getString("msg_id");
			extras.getString("uid");
			
			// A badge that is absent or not numeric counts as one message.
			int count = 1;
			try {
				count = Integer.valueOf(badge);
			} catch (NumberFormatException e) {
			}
			NotificationHelper.newMessage(PushService.this, text, count);				
		} else if(TextUtils.equals(collapsekey, KEY_FRIEND)) {
			String uid = extras.getString("uid");
			String firstName = extras.getString("first_name");
			String lastName = extras.getString("last_name");
			
			
			// A missing name part shows as the text "null".
			NotificationHelper.friendRequst(PushService.this, uid, firstName + " " + lastName);
			
			// A uid that is absent or not numeric names no profile to load.
			try {
				new LoadFriendRequest().execute(Long.parseLong(uid));
			} catch (NumberFormatException e) {
			}
			
		}
	}
	
	/**
	 * Send device data to vk.com
	 * @param action
	 * @param token
	 */
	public void sendDeviceVk(final String action, final String token) {
		// A null or empty token sends nothing, and the service is not stopped here.
		if(TextUtils.isEmpty(token)) return;

		// Each send counts its own tries.
		new Thread(new Runnable() {
			
			private int mTriesCount;

			@Override
			public void run() {
				// res starts at -1, so the loop repeats until the API returns 1. A call that
				// returns anything else without throwing is also retried.
				long res=-1;
				
				do{
					
					// The check sees counts 0 through 6 and lets them pass, so there are at most
					// seven attempts. The eighth check returns without calling stopSelf.
					if(mTriesCount++ > 6) {
						return;
					}
					
					try {
						if (TextUtils.equals(action, ACTION_REGISTERED)) {
							res = mVkApi.registerDevice(token, 0);
						} else if (TextUtils.equals(action, ACTION_UNREGISTERED)) {
							res = mVkApi.unregisterDevice(token);
						}					
					} catch (VkontakteException e) {
						Log.e(TAG, "VKE " + e.getMessage());
						// anything but a network failure is retried right away
						if (e.getType() != -1) {
							continue;
						}
						ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
						// No active network is treated as disconnected.
						boolean isConnected = networkInfo!=null?networkInfo.isConnected():false; 
						if (isConnected) {
							// A network error while still connected is retried immediately and
							// uses up another try.
							continue;
						}
						// wait for connectivity before retrying
						registerNetworkStateReciever(action, token);
						// Ends this thread. The receiver starts a new send when connectivity comes
						// back.
						return;
					}
				}while(res != 1);
				
				// The service stops itself only after a send that returned 1.
				stopSelf();
			}

		}).start();		
		
		
	}
	
	/**
	 * If a receiver already exists, it is reused with the action and token it was created with,
	 * not the ones passed now.
	 */
	private void registerNetworkStateReciever(String action, String extra) {		
		if(mNetworkStateReciever == null) {
			mNetworkStateReciever = new NetworkStateReciever(action, extra);
		}
		// Registered with the application, so it outlives this service: the service stops while the
		// receiver waits, and the receiver restarts the send later.
		getApplicationContext().registerReceiver(mNetworkStateReciever, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		stopSelf();
	}
	
	/**
	 * Unregisters on the application context, where the receiver was registered, and clears the
	 * field so the next network failure creates a new receiver.
	 */
	private void unregisterNetworkStateReciever() {
		if(mNetworkStateReciever != null) {
			getApplicationContext().unregisterReceiver(mNetworkStateReciever);
			mNetworkStateReciever = null;
		}
	}
	
	/**
	 * As an inner class, it uses the enclosing service's getSystemService and sendDeviceVk.
	 */
	private class NetworkStateReciever extends BroadcastReceiver {
		
		String mAction;
		
		String mToken;
		
		public NetworkStateReciever(String action, String token) {
			mAction = action;
			mToken = token;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			
			// The first connectivity broadcast that finds an active connection removes the receiver
			// and repeats the send with the saved action and token; a send that fails again
			// registers a new one.
			if(cm != null && networkInfo != null && networkInfo.isConnected()) {
				unregisterNetworkStateReciever();
				sendDeviceVk(mAction, mToken);
			} 
		}

	};
	
	
	/**
	 * Runs off the main thread: it loads the profile for the uid of a friend request, stores it,
	 * and tells the app's listeners that user requests changed.
	 */
	private class LoadFriendRequest extends AsyncTask<Long, Void, Void> {

		@Override
		protected Void doInBackground(Long... params) {
			try {
				
				// params[0] is the uid parsed in parseBundle.
				Profile p = mVkApi.getProfile(params[0]);
				
				ProfileAdapter.add(PushService.this, p, 2);
				
				VKMessagerApp app = ((VKMessagerApp)getApplication());
				app.notifyListeners(LongPollService.UPD_USR_REQUEST, 0L);
				
			} catch (VkontakteException e) {
				// On an API error the profile is not stored and listeners are not notified.
				e.printStackTrace();
			}
			return null;
		}		
		  
	}	
}
