/*
 * A started service with no binding that runs one PollThread, which keeps polling the server held
 * in mServer and moves its ts forward. Each update is handed to a short-lived thread that changes
 * the local database and cache and then notifies the app's listeners. Errors steer the loop: a
 * null failure fetches the server again, type -1 failures back off or, when offline, wait on a
 * connectivity receiver that restarts the thread, and other errors end the loop.
 * isThreadInterrupted is the stop flag shared by the thread, its error handlers and onDestroy.
 * When the loop ends with no receiver waiting, the service stops itself.
 */
package com.velvevo.vkmessager.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import com.velvevo.vkmessager.VKCache;
import com.velvevo.vkmessager.VKMessagerApp;
import com.velvevo.vkmessager.api.VkontakteAPI;
import com.velvevo.vkmessager.api.VkontakteException;
import com.velvevo.vkmessager.api.data.MessageStruct;
import com.velvevo.vkmessager.api.engine.Process;
import com.velvevo.vkmessager.api.engine.ProcessManager;
import com.velvevo.vkmessager.database.MessageAdapter;
import com.velvevo.vkmessager.database.ProfileAdapter;

import org.json.JSONArray;
import org.json.JSONException;

public class LongPollService extends Service {
	
	public static final String EXTRA_INTERVAL = "extra_interval";
	
	public static final String EXTRA_TYPE = "extra_type";
	public static final int TYPE_POLL = 1;
	public static final int TYPE_HISTORY = 2;
	
	/**
	 * Matched against the first element of each update entry. Only DELETE, NEW, ONLINE and OFFLINE
	 * get local handling; every other type is just passed on to listeners.
	 */
	public static final int UPD_MSG_DELETE = 0;
	public static final int UPD_MSG_RPL_FLAGS = 1;
	public static final int UPD_MSG_SET_FLAGS = 2;
	public static final int UPD_MSG_CLR_FLAGS = 3;
	public static final int UPD_MSG_NEW = 4;
	public static final int UPD_CHT_MODIFY = 51;
	public static final int UPD_USR_ONLINE = 8;
	public static final int UPD_USR_OFFLINE = 9;
	public static final int UPD_USR_DLG_PRINT = 61;
	public static final int UPD_USR_CHT_PRINT = 62;
	public static final int UPD_USR_CALL = 70;
	public static final int UPD_USR_REQUEST = 100;

	
	private VkontakteAPI mVkApi;
	private static final String TAG = "LongPollService";
	private LongPollServerInfo mServer;
	private int mPollInterval;
	private PollThread mPollThread;
	private VKMessagerApp mVkApp;

	private NetworkStateReciever mNetworkStateReciever;	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		mVkApp = ((VKMessagerApp)getApplication());
		mVkApi = mVkApp.getVkApi();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mNetworkStateReciever != null){
			unregisterReceiver(mNetworkStateReciever);
		}
		isThreadInterrupted = true;
		mPollThread.interrupt();
	}

	/**
	 * The interval is the wait in milliseconds between polls; 0 polls again at once.
	 */
	public static void start (Context context, int interval){
		Intent intent = new Intent(context,LongPollService.class);
		intent.putExtra(EXTRA_INTERVAL, interval);
		context.startService(intent);
	}
	
	public static void stop (Context context){
		context.stopService(new Intent(context,LongPollService.class));
	}
	
	/**
	 * A null intent keeps the previous interval. A new thread starts only when none is alive, so
	 * another start call just changes the interval the running loop reads.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
		mPollInterval = intent.getIntExtra(EXTRA_INTERVAL, 0);
		}
		if (mPollThread == null || !mPollThread.isAlive()){
			mPollThread = new PollThread();
			mPollThread.start();
		} 
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Volatile because onDestroy writes it on the main thread while the poll thread and its
	 * handlers read and write it.
	 */
	private volatile boolean isThreadInterrupted;
	private class PollThread extends Thread{
		
		/**
		 * Count consecutive failures for the two retry paths; each is reset when its request
		 * succeeds.
		 */
		private int mNetworkErrorCount, mAttackErrorCount;

		@Override
		public void run() {
			// Cleared first so a thread restarted by the network receiver polls again.
			isThreadInterrupted = false;
			// Fetched only when missing, so a restarted thread goes on with the old server and ts.
			if(mServer == null) {
				getServer();
			}
			if(mVkApi == null){
				mVkApi = ((VKMessagerApp)getApplication()).getVkApi();
		
			}
			
			while (!isThreadInterrupted) {
				Log.d(TAG, "running longpoll process: "+ " inInterrupted=" + isThreadInterrupted);
				
					try{
						// If mServer or the response is null, the next line throws
						// NullPointerException. That becomes type 9999, so proccessError fetches
						// the server again before the next pass.
						LongPollResponse response = mVkApi.pollServer(mServer);
						mServer.setLastTs(response.mTs);
						// A poll that worked ends a run of network errors and its backoff.
						mNetworkErrorCount = 0;
						parseUpdates(response);
					} catch (NullPointerException e) {
						proccessError(new VkontakteException("", 9999));
					} catch (VkontakteException vke){
						vke.printStackTrace();
						proccessError(vke);
					}
							
				// An interrupt during this wait ends the loop.
				if (mPollInterval != 0) {
					try{
						synchronized (this) {
							wait(mPollInterval);
						}
					} catch (InterruptedException e) {
						isThreadInterrupted = true;
					}
				}

			}
			// Ending the loop stops the whole service, unless it waits for the network to return.
			mPollThread.interrupt();
			if (mNetworkStateReciever == null) {
				stopSelf();
			}
			Log.d(TAG, "exit longpoll process: "+ " inInterrupted=" + isThreadInterrupted);	
		
		}
		
		/**
		 * Synchronizes on the thread object so wait() holds its monitor. A successful fetch clears
		 * the retry count. Errors other than type 6 go to proccessError, which can call back here
		 * for type 9999.
		 */
		private void getServer(){
			synchronized (this) {
				if (!isThreadInterrupted) {

					try {
						mServer = mVkApi.getLongPollServer();
						mAttackErrorCount = 0;
					} catch (VkontakteException vke) {
						// retry with growing delay, give up after several attempts
						if (vke.getType() == 6) {
						// The n-th failure in a row waits n*1000 ms, so five retries wait
						// 1+2+3+4+5 = 15 s in all; the sixth clears the count and ends polling.
						mAttackErrorCount ++;
						if (mAttackErrorCount < 6){
							try{
								synchronized (this) {
									wait(mAttackErrorCount*1000);
								}
							} catch (InterruptedException e){
								isThreadInterrupted = true;
								return;
							}
							getServer();
						} else {
							mAttackErrorCount = 0;
							isThreadInterrupted = true;
						}
					} else {
						proccessError(vke);
					}
					}
				}
			}
		}
		
		/**
		 * Does nothing once the loop is stopping. Type 9999 fetches the server again, type -1
		 * checks connectivity, and any other type ends the loop.
		 */
		private void proccessError(VkontakteException vke) {
			synchronized (this) {
				Log.d(TAG, "proccessError vke " + vke.getType() + " " + vke.getMessage());
				if (!isThreadInterrupted) {

					if (vke.getType() == 9999) {
						getServer();
					} else if (vke.getType() == -1) {

						// With no connected network, it registers the receiver and ends the loop,
						// so the receiver's restart takes over.
						ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo info = cm.getActiveNetworkInfo();
						boolean networkAwailable = info == null ? false : info
								.isConnected();
						if (!networkAwailable) {
							registerNetworkStateReciever();
							isThreadInterrupted = true;
						} else {
							mNetworkErrorCount++;
							if (mNetworkErrorCount < 15) {

								try {
									synchronized (this) {
										// Backoff grows quadratically: the 3rd error in a row
										// waits 3*3*2000 = 18000 ms. After 14 retries polling
										// stops and waits for a connectivity change.
										wait(mNetworkErrorCount
												* mNetworkErrorCount * 2000);
									}
								} catch (InterruptedException e) {
									isThreadInterrupted = true;
								}
							} else {
								registerNetworkStateReciever();
								isThreadInterrupted = true;
							}
						}
					} else {// not handeled error
						isThreadInterrupted = true;
					}
				}
			}
		}
		
		/**
		 * While the field is non-null, run() does not call stopSelf when its loop ends.
		 */
		private void registerNetworkStateReciever() {
			if (mNetworkStateReciever == null) {
				mNetworkStateReciever = new NetworkStateReciever();
			}
			registerReceiver(mNetworkStateReciever,	new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
				
		/**
		 * Handles only TYPE_POLL replies. Each entry is an array whose first element is its type:
		 * for NEW only element 1, the message id, is kept, while other types keep every later
		 * element. For example [8, -123, 0] gives type 8 with params {-123, 0}. A malformed entry
		 * is logged and skipped, and the rest still run.
		 */
		private void parseUpdates(LongPollResponse response){
			if(!isThreadInterrupted && response != null && response.mType == LongPollResponse.TYPE_POLL){
				for (int index=0; index<response.mUpdates.length(); index++){
					try{
						JSONArray element = response.mUpdates.getJSONArray(index);
						int type = element.getInt(0);
						long[] params;
						if(type == LongPollService.UPD_MSG_NEW){
							params = new long[1];
							params[0] = element.getInt(1);
						}else{
							params = new long[element.length()-1];
							for (int i=1; i<element.length(); i++){
								params[i-1] = element.getInt(i);
							}
						}
						processUpdates(type, params);
					} catch (JSONException e){
						Log.e(TAG, "JSONException " + e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}
		/**
		 * Each update runs on its own new thread, so updates may finish in any order. DELETE and
		 * NEW start the dialogs process and spin until it reports finished, and only then are
		 * listeners notified.
		 */
		private void processUpdates(final int type, final long[] params){
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					switch (type) {
					case LongPollService.UPD_MSG_DELETE:
						MessageAdapter.delete(LongPollService.this, params[0]);
						ProcessManager pm = mVkApp.getProcessManager();
						pm.startProcess(ProcessManager.PROCESS_DIALOGS_PID);
						while (pm.getProcessResult(ProcessManager.PROCESS_DIALOGS_PID, null) != Process.RESULT_FINISHED);
						break;
					case LongPollService.UPD_MSG_NEW:
						try{
							MessageStruct struct = mVkApi.getMessagesById(params[0], 3);
							MessageAdapter.add(LongPollService.this, struct.mMessageList);
							mVkApp.getProcessManager().startProcess(ProcessManager.PROCESS_DIALOGS_PID);
							while (mVkApp.getProcessManager().getProcessResult(ProcessManager.PROCESS_DIALOGS_PID, null) != Process.RESULT_FINISHED);
						} catch (VkontakteException vke){
							vke.printStackTrace();
							// A message that was not stored is not announced.
							return;
						}
						break;
					case  LongPollService.UPD_USR_ONLINE:
						// The id is negated before use: a param of -123 is stored as user 123.
						VKCache.getInstance().setOnlineUser(-params[0]);
						ProfileAdapter.updateOnlineStatus(LongPollService.this, -params[0], 1);
						break;
					case LongPollService.UPD_USR_OFFLINE:
						VKCache.getInstance().setOfflineUser(-params[0]);
						ProfileAdapter.updateOnlineStatus(LongPollService.this, -params[0], 0);
						break;
					default:
						break;
					}
					mVkApp.notifyListeners(type, params);
				}
			}).start();
			
		}
	}



	/**
	 * On a connected network it restarts PollThread if none is alive, unregisters itself and
	 * clears the field so a later loop end can stop the service. Other broadcasts leave it
	 * registered.
	 */
	private class NetworkStateReciever extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (cm != null && info != null && info.isConnected()){
				if (mPollThread== null || !mPollThread.isAlive()){
					mPollThread = new PollThread();
					mPollThread.start();
				}
				unregisterReceiver(this);
				mNetworkStateReciever = null;
			}
		}
		
	}

}
