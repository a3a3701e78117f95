/*
 * Fetches the pending friend requests and replaces the stored type-2 profiles with them.
 */
package com.velvevo.vkmessager.api.engine;

import android.content.Context;
import android.util.Log;

import com.velvevo.vkmessager.api.VkontakteAPI;
import com.velvevo.vkmessager.api.VkontakteException;
import com.velvevo.vkmessager.api.data.Profile;
import com.velvevo.vkmessager.database.ProfileAdapter;

import java.util.List;

/**
 * This process load friend requests to our database.
 */
public class FriendRequestProcess extends Process {
	
	/* DEBUG */
	private static final String TAG = "FriendRequestProcess";
	
	/**
	 * Process contructor.
	 * 
	 * @param context
	 * @param api
	 * @param pid
	 * @param stateListner
	 */
	public FriendRequestProcess(Context context, VkontakteAPI api, int pid, ProcessManager.OnStateListner stateListner) {
		super(context, api, pid, stateListner);
	}
	
	@Override
	public void onProcess() {
		Log.d(TAG, "Starting...");
		List<Profile> friendList = null;
		try {
			friendList = mApi.getRequests2();
		} catch (VkontakteException e) {
			Log.d(TAG, "Error="+e.getMessage());
			// Error type -6 is treated as an empty result: friendList stays null, and the stored
			// requests are still cleared below.
			if (e.getType() != -6) {
				setResult(RESULT_FINISHED, new ResultInfo(e.getType(), e));
				// Any other error returns before the delete, so the stored requests remain.
				return;
			}
		}
		// The delete always runs before any add, so an empty result leaves no requests stored.
		ProfileAdapter.deleteByType(mContext, 2);
		if (friendList == null || friendList.size() == 0) {
			Log.d(TAG, "Finishing... no friends");
		} else {
			ProfileAdapter.add(mContext, friendList, 2);
			Log.d(TAG, "Finishing...");
		}
	}
}
