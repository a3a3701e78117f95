/*
 * Fetches suggested profiles through the API and replaces the stored profiles of type 5 with them.
 * On API failure it finishes with the exception type as code and the exception as data, and
 * storage is not touched. The avatar entries read beforehand and the new list are handed to
 * CheckAvatarThread.
 */
package com.velvevo.vkmessager.api.engine;

import android.content.Context;
import android.util.Log;

import com.velvevo.vkmessager.api.VkontakteAPI;
import com.velvevo.vkmessager.api.VkontakteException;
import com.velvevo.vkmessager.api.data.Profile;
import com.velvevo.vkmessager.database.ProfileAdapter;

import java.util.HashMap;
import java.util.List;

public class SuggestionProcess extends FriendProcess {

	private static final String TAG = "SuggestionProcess";

	public SuggestionProcess(Context context, VkontakteAPI api, int pid,
			ProcessManager.OnStateListner stateListner) {
		super(context, api, pid, stateListner);
	}
	
	@Override
	public void onProcess() {
		Log.d(TAG, "Starting...");
		
		List<Profile> friends;
		try {
			friends = mApi.getSuggestion();
		} catch (VkontakteException e) {
 			Log.d(TAG, "Error=" + e.getMessage());
			// Finishes early with the error; on success, run's later setResult with null info
			// gives callers code 0 and null data.
			setResult(RESULT_FINISHED, new Process.ResultInfo(e.getType(), e));
			return;
		}
		
		// Old avatar rows are read before deleting type 5 rows, because the delete would lose
		// them; the avatar thread starts only when old rows existed.
		if (friends != null && friends.size() != 0) {
			Log.d(TAG, "Finishing... suggestion = " + friends.size());
			
			// get avatar database
			HashMap<Long, UrlContainer> databaseAvatars = getDatabaseAvatars("type=5");

			// clear database
			ProfileAdapter.deleteByType(mContext, 5);

			// add to database
			ProfileAdapter.add(mContext, friends, 5);
			
			// check avatar
			if (databaseAvatars != null && databaseAvatars.size() > 0) {
				new CheckAvatarThread(databaseAvatars, friends).start();
			}
		} else {
			// A null or empty reply still clears the stored suggestions.
			Log.d(TAG, "Finishing... no suggestion");
			
			// clear database
			ProfileAdapter.deleteByType(mContext, 5);
		}
	}
}
