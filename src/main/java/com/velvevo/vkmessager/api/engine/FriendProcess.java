/*
 * Downloads the friend list and puts the online friends' ids into VKCache. It ranks the first
 * friends and replaces the stored type-3 profiles with the new list, writing in chunks of 1000.
 * The stored avatar urls and file names are read before the delete and handed with the new list to
 * CheckAvatarThread. That thread runs after onProcess returns and removes cached avatar files
 * whose file name changed.
 */
package com.velvevo.vkmessager.api.engine;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.velvevo.common.utils.FileLoader;
import com.velvevo.vkmessager.VKCache;
import com.velvevo.vkmessager.api.VkontakteAPI;
import com.velvevo.vkmessager.api.VkontakteException;
import com.velvevo.vkmessager.api.data.Profile;
import com.velvevo.vkmessager.database.DatabaseProvider;
import com.velvevo.vkmessager.database.ProfileAdapter;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class loads friends from server
 */
public class FriendProcess extends Process {
	
	/* DEBUG */
	private static final String TAG = "FriendProcess";
	
	/**
	 * Lists shorter than this are written in one ProfileAdapter.add call.
	 */
	private static final int DATABASE_ADD_FRIEND_ITERATION_SIZE = 1000;
	
	/**
	 * Process constructor.
	 * 
	 * @param context 
	 * @param api
	 * @param pid
	 * @param stateListner
	 */
	public FriendProcess(Context context, VkontakteAPI api, int pid, ProcessManager.OnStateListner stateListner) {
		super(context, api, pid, stateListner);
	}
	
	@Override
	public void onProcess() {
		Log.d(TAG, "Starting...");
		List<Profile> friendList;
		try {
			friendList = mApi.getFriends();
		} catch (VkontakteException e) {
			Log.d(TAG, "Error="+e.getMessage());
			// A failed request returns before the delete, so the stored friends remain.
			setResult(RESULT_FINISHED, new ResultInfo(e.getType(), e));
			return;
		}
		if (friendList == null || friendList.size() == 0) {
			Log.d(TAG, "Finishing... no friends");
			// An empty server list clears all stored friends.
			ProfileAdapter.deleteByType(mContext, 3);
			return;
		}
		int count = 0;
		LinkedList<Long> onlineList = new LinkedList<Long>();
		Profile profile;
		long uid;
		for (Iterator<Profile> iterator = friendList.iterator();
				iterator.hasNext(); ) {
			profile = iterator.next();
			uid = profile.getId();
			if (profile.isOnline())
				onlineList.add(uid);
			// The first six friends get rates 1 to 6 in list order, and every later friend gets 6.
			if (count < 6)
				profile.setRate(++count);
			else
				profile.setRate(6);
		}
		Long[] onlineArray = onlineList.toArray(new Long[onlineList.size()]);
		VKCache.getInstance().setOnlineUsers(onlineArray);
		Log.d(TAG, "Finishing... friends = "+friendList.size()+" online="+onlineArray.length);
		
		/* Remember the stored avatars to detect changed ones later */
		HashMap<Long, UrlContainer> avatars = getDatabaseAvatars("type=3");
		
		// Deleting before adding replaces the whole type-3 set rather than merging with it.
		ProfileAdapter.deleteByType(mContext, 3);
		// For 2500 friends iterationCount is 2, so chunks of 1000, 1000 and 500 are written.
		// RESULT_TRANSACTION_DONE follows the first two chunks but not the final one.
		int iterationCount = friendList.size() / DATABASE_ADD_FRIEND_ITERATION_SIZE;
		if (0 == iterationCount) {
			ProfileAdapter.add(mContext, friendList, 3);
		} else {
			int i = 0;
			Iterator<Profile> iterator = friendList.iterator();
			List<Profile> temp = new LinkedList<Profile>();
			while (iterator.hasNext()) {
				for (i = 0; i < DATABASE_ADD_FRIEND_ITERATION_SIZE; ++i) {
					if (iterator.hasNext()) {
						temp.add(iterator.next());
					} else {
						break;
					}
				}
				ProfileAdapter.add(mContext, temp, 3);
				// A fresh list holds the next chunk, so earlier profiles are not added again.
				temp = new LinkedList<Profile>();
				if (iterationCount != 0)
					setResult(RESULT_TRANSACTION_DONE, null);
				iterationCount--;
			}
		}
		
		// avatars is null when nothing was stored, so no thread starts on a first load.
		if (avatars != null && avatars.size() > 0) {
			new CheckAvatarThread(avatars, friendList).start();
		}
	}
	
	/**
	 * Read avatar urls and file names of our profiles from database.
	 * 
	 * @param selection
	 * @return
	 */
	protected HashMap<Long, UrlContainer> getDatabaseAvatars(String selection) {
		// Returns null, not an empty map, when the query yields no cursor or no rows.
		HashMap<Long, UrlContainer> avatars = null;
		Cursor cursor = mContext.getContentResolver().query(
				DatabaseProvider.PROFILES_URI,
				new String[] { "uid", /* 0 */
						"photo_rec", /* 1 */
						"photo_rec_fn", /* 2 */
						"photo_medium", /* 3 */
						"photo_medium_fn", /* 4 */
				},
				selection,
				null, null);
		if (null != cursor) {
			try {
				if (cursor.getCount() != 0) {
					// The capacity equals the row count and the load factor is 1, so filling the
					// map never resizes it.
					avatars = new HashMap<Long, UrlContainer>(
							cursor.getCount(), 1f);
					long uid;
					while (cursor.moveToNext()) {
						uid = cursor.getLong(0);
						avatars.put(uid, new UrlContainer(cursor
								.getString(1), cursor.getString(2), cursor
								.getString(3), cursor.getString(4)));
					}
				}
			} finally {
				if (null != cursor)
					try {
						cursor.close();
					} catch (Exception e) {
					}
			}
		}
		return avatars;
	}
	
	/**
	 * Container for url and filename for medium and rec avatar.
	 *
	 */
	protected class UrlContainer {
		
		/**
		 * The stored avatar urls and file names, which CheckAvatarThread reads directly.
		 */
		String mRecUrl, mRecFN, mMedUrl, mMedFN;
		
		UrlContainer(String recUrl, String recFN, String medUrl, String medFN) {
			mRecUrl = recUrl;
			mRecFN = recFN;
			mMedUrl = medUrl;
			mMedFN = medFN;
		}
		
	}
	
	/**
	 * Check if something was changed, if yes than delete avatar from cache.
	 *
	 */
	protected class CheckAvatarThread extends Thread {
		
		/**
		 * The thread reads the same friend list that onProcess stored, after onProcess has
		 * returned.
		 */
		private HashMap<Long, UrlContainer> mAvatars;
		private List<Profile> mFriends;
		
		public CheckAvatarThread(HashMap<Long, UrlContainer> avatars, List<Profile> friends) {
			mAvatars = avatars;
			mFriends = friends;
		}

		@Override
		public void run() {
			File cacheDir = FileLoader.getCacheDir(mContext);
			Profile profile;
			VKCache cache = VKCache.getInstance();
			UrlContainer urls;
			for (Iterator<Profile> iterator = mFriends.iterator(); iterator.hasNext();) {
				profile = iterator.next();
				urls = mAvatars.get(profile.getId());
				// Acts only when an old rec file name was stored and differs from the profile's
				// new one.
				if (urls != null && !TextUtils.isEmpty(urls.mRecFN) && !urls.mRecFN.equals(profile.getPhotoRecFileName())) {
					Log.i(TAG, "Changed avatar for #"+profile.getId()+" from "+urls.mRecFN+" to "+profile.getPhotoRecFileName());
					// Each delete has its own try. A null name makes the File constructor throw,
					// and the remaining deletes still run.
					try {
						(new File(cacheDir, urls.mRecFN)).delete();
					} catch (Exception e) {
					}
					try {
						(new File(cacheDir, urls.mMedFN)).delete();
					} catch (Exception e) {
					}
					// Also removes files named after the old urls through
					// FileLoader.getFileNameByUrl.
					try {
						(new File(cacheDir, FileLoader.getFileNameByUrl(urls.mRecUrl))).delete();
					} catch (Exception e) {
					}
					try {
						(new File(cacheDir, FileLoader.getFileNameByUrl(urls.mMedUrl))).delete();
					} catch (Exception e) {
					}
					// Drops the in-memory avatar for this user as well, not just the files.
					cache.clearAvatar(profile.getId());
				}
			}
		}
		
	}
	
}
