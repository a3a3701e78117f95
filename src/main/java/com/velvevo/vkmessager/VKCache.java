package com.velvevo.vkmessager;

import android.graphics.Bitmap;

import com.velvevo.vkmessager.api.data.IProfile;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process-wide cache of who is online and of profiles and avatars already loaded. Worker
 * threads write it while the lists read it.
 */
public class VKCache {

	private static final VKCache sInstance = new VKCache();

	/**
	 * Backed by a concurrent map, so a single add, remove or lookup needs no lock.
	 */
	private final Set<Long> mOnline = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
	private final ConcurrentHashMap<Long, ProfileItem> mProfiles = new ConcurrentHashMap<Long, ProfileItem>();

	public static class ProfileItem {
		/**
		 * Volatile, so the lists see values written by worker threads.
		 */
		private volatile IProfile mProfile;
		private volatile Bitmap mAvatar;

		public IProfile getProfile() {
			return mProfile;
		}

		public Bitmap getAvatar() {
			return mAvatar;
		}
	}

	public static VKCache getInstance() {
		return sInstance;
	}

	public void setOnlineUser(long uid) {
		mOnline.add(uid);
	}

	public void setOfflineUser(long uid) {
		mOnline.remove(uid);
	}

	/** Replaces the whole online set. */
	public synchronized void setOnlineUsers(Long[] uids) {
		mOnline.clear();
		mOnline.addAll(Arrays.asList(uids));
	}

	public boolean isOnline(long uid) {
		return mOnline.contains(uid);
	}

	/** @param type the profile's stored type */
	public void cacheProfile(IProfile profile, int type) {
		// Creates the entry when needed; an avatar already cached is kept.
		item(profile.getId()).mProfile = profile;
	}

	public void cacheAvatar(Long uid, Bitmap avatar) {
		item(uid).mAvatar = avatar;
	}

	public void clearAvatar(long uid) {
		// Unlike item, this never creates an entry for a user that is not cached.
		ProfileItem item = mProfiles.get(uid);
		if (item != null) {
			item.mAvatar = null;
		}
	}

	/** null for a user not cached. */
	public ProfileItem findProfile(long uid) {
		return mProfiles.get(uid);
	}

	private ProfileItem item(long uid) {
		ProfileItem item = mProfiles.get(uid);
		if (item == null) {
			// putIfAbsent followed by a second read makes two racing threads get the same item, so
			// neither write is lost.
			mProfiles.putIfAbsent(uid, new ProfileItem());
			item = mProfiles.get(uid);
		}
		return item;
	}
}
