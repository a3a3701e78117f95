/*
 * Fetches the ids of online friends and pushes them to VKCache and to the stored profiles. It then
 * tells the application's listeners through UPD_USR_ONLINE.
 */
package com.velvevo.vkmessager.api.engine;

import android.content.Context;
import android.util.Log;

import com.velvevo.vkmessager.VKCache;
import com.velvevo.vkmessager.VKMessagerApp;
import com.velvevo.vkmessager.api.VkontakteAPI;
import com.velvevo.vkmessager.api.VkontakteException;
import com.velvevo.vkmessager.database.ProfileAdapter;
import com.velvevo.vkmessager.service.LongPollService;

public class OnlineFriendsProcess extends Process {
	
	/* DEBUG */
	private static final String TAG = "FriendProcess";
	
	/**
	 * Process constructor.
	 * 
	 * @param context 
	 * @param api
	 * @param pid
	 * @param stateListner
	 */
	public OnlineFriendsProcess(Context context, VkontakteAPI api, int pid, ProcessManager.OnStateListner stateListner) {
		super(context, api, pid, stateListner);
	}
	
	@Override
	public void onProcess() {
		Log.d(TAG, "Starting...");
		Long[] onlineList;
		try {
			onlineList = mApi.getOnlineFriends();
			// The cache is updated before the database, so both receive the same array.
			VKCache.getInstance().setOnlineUsers(onlineList);
			ProfileAdapter.updateOnlineStatus(mContext, onlineList);
			Log.d(TAG, "online friends="+onlineList.length);
			Context appContext = mContext.getApplicationContext();
			// Listeners get the update only when the application context is VKMessagerApp.
			if (appContext instanceof VKMessagerApp) {
				((VKMessagerApp)appContext).notifyListeners(LongPollService.UPD_USR_ONLINE, 0L);
			}
		} catch (VkontakteException e) {
			Log.d(TAG, "Error="+e.getMessage());
			// An exception from getOnlineFriends leaves the cache and the database untouched and
			// reports its type.
			setResult(RESULT_FINISHED, new ResultInfo(e.getType(), e));
			return;
		}
		Log.d(TAG, "Finishing...");
	}
	
}
