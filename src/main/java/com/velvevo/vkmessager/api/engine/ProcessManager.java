/*
 * Keeps at most one running worker per process id and lets several caller threads share it.
 * startProcess either builds and starts the matching Process subclass, or registers the caller
 * with the one already in the map. Callers then call getProcessResult, which blocks inside
 * Process.getResult, and the entry is dropped once the process reports no listeners left. Each
 * Process uses the inner OnStateListner to save its finish time in default shared preferences and
 * to remove itself when its result went uncollected.
 */
package com.velvevo.vkmessager.api.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velvevo.vkmessager.api.VkontakteAPI;

import java.util.concurrent.ConcurrentHashMap;

public class ProcessManager {

	public static final int PROCESS_FRIENDS_PID = 1;
	public static final int PROCESS_CONTACT_SYNC_PID = 2;
	public static final int PROCESS_DIALOGS_PID = 3;
	public static final int PROCESS_DIALOGS_MORE_PID = 4;
	public static final int PROCESS_ONLINE_FRIENDS_PID = 5;
	public static final int PROCESS_FRIEND_REQUESTS_PID = 6;
	public static final int PROCESS_SUGGESTION_PID = 7;
	public static final int PROCESS_MESSAGES_PID = 8;
	public static final int PROCESS_MESSAGES_MORE_PID = 9;

	private Context mContext;
	private VkontakteAPI mApi;
	private SharedPreferences mPref;
	private OnStateListner mOnStateListner = new OnStateListner();
	/**
	 * Keyed by process id; while an entry exists, startProcess with that id joins the running
	 * thread instead of launching another.
	 */
	private ConcurrentHashMap<Integer, Process> mProcesses = new ConcurrentHashMap<Integer, Process>(10, 0.75f, 10);
	/**
	 * Prefix of the per-id finish timestamps; pid 3 is stored under "process_time_3".
	 */
	private static final String PREF_PROCESS_TIME = "process_time_";

	public ProcessManager(Context context, VkontakteAPI api) {
		mContext = context;
		mApi = api;
		mPref = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public void startProcess(int pid) {
		startProcess(pid, null);
	}

	/**
	 * Synchronized so two callers cannot both find no entry and start two threads for one id; the
	 * Process constructor registers the calling thread before start.
	 */
	public synchronized void startProcess(int pid, Object data) {
		Process process = mProcesses.get(pid);
		if (process == null) {
			switch (pid) {
			case PROCESS_FRIENDS_PID:
				process = new FriendProcess(mContext, mApi, pid,
						mOnStateListner);
				break;
			case PROCESS_CONTACT_SYNC_PID:
				process = new ContactSyncProcess(mContext, mApi, pid,
						mOnStateListner);
				break;
			case PROCESS_DIALOGS_PID:
				process = new DialogProcess(mContext, mApi, pid,
						mOnStateListner, DialogProcess.TYPE_CHECK_NEW);
				break;
			case PROCESS_DIALOGS_MORE_PID:
				process = new DialogProcess(mContext, mApi, pid,
						mOnStateListner, DialogProcess.TYPE_LOAD_MORE);
				break;
			case PROCESS_ONLINE_FRIENDS_PID:
				process = new OnlineFriendsProcess(mContext, mApi, pid,
						mOnStateListner);
				break;
			case PROCESS_FRIEND_REQUESTS_PID:
				process = new FriendRequestProcess(mContext, mApi, pid,
						mOnStateListner);
				break;
			case PROCESS_SUGGESTION_PID:
				process = new SuggestionProcess(mContext, mApi, pid,
						mOnStateListner);
				break;
			case PROCESS_MESSAGES_PID:
				process = new MessageHistoryProcess(mContext, mApi, pid,
						mOnStateListner, MessageHistoryProcess.TYPE_CHECK_NEW, data);
				break;
			case PROCESS_MESSAGES_MORE_PID:
				process = new MessageHistoryProcess(mContext, mApi, pid,
						mOnStateListner, MessageHistoryProcess.TYPE_LOAD_MORE, data);
				break;
			default:
				break;
			}
			// Stored inside the lock before start, so any later startProcess with this id
			// registers with this same instance.
			mProcesses.put(pid, process);
			process.start();
		} else {
			// If the process has already finished, register marks this thread finished, so its
			// getResult returns at once.
			process.register();
		}
	}
	
	/**
	 * Uses the same manager lock as startProcess, so a removal cannot interleave with creating a
	 * process for the same id.
	 */
	private synchronized void removeProcess(int pid) {
		mProcesses.remove(pid);
	}
	
	public long getLastProcessTimestamp(int pid) {
		// Returns 0 when this id has never finished or its timestamp was cleared.
		return mPref.getLong(PREF_PROCESS_TIME + pid, 0);
	}
	
	/**
	 * Only ids 1 to 7 are cleared; the timestamps of ids 8 and 9 stay.
	 */
	public void clearProcessTimestamp() {
		SharedPreferences.Editor editor = mPref.edit();
		editor.remove(PREF_PROCESS_TIME + PROCESS_FRIENDS_PID);
		editor.remove(PREF_PROCESS_TIME + PROCESS_CONTACT_SYNC_PID);
		editor.remove(PREF_PROCESS_TIME + PROCESS_DIALOGS_PID);
		editor.remove(PREF_PROCESS_TIME + PROCESS_DIALOGS_MORE_PID);
		editor.remove(PREF_PROCESS_TIME + PROCESS_ONLINE_FRIENDS_PID);
		editor.remove(PREF_PROCESS_TIME + PROCESS_FRIEND_REQUESTS_PID);
		editor.remove(PREF_PROCESS_TIME + PROCESS_SUGGESTION_PID);
		editor.commit();
	}

	/**
	 * @param pid must be started with startProcess first.
	 */
	public void stopProcess(int pid, boolean kill) {
		// With kill, the stop flag is set for onProcess to poll and the map is checked every 100
		// ms until isEndedProcess reports the end; without kill, only the calling thread stops
		// listening.
		Process process = mProcesses.get(pid);
		if (process != null) {
			if (kill) {
				process.register();
				process.stopProcess();
				while (!process.isEndedProcess()) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {}
					removeProcess(pid);
				}
			} else {
				process.deregister();
			}
		}
	}

	public int getProcessResult(int pid, Process.ResultInfo resultInfo) {
		int result;
		// A FINISHED result from a process with no listeners left flips it to PROCESS_REMOVED,
		// which wakes run so it skips onUnfinishedProcess.
		Process process = mProcesses.get(pid);
		if (process != null) {
			result = process.getResult(resultInfo);
			if (result == Process.RESULT_FINISHED) {
				if (process.isEndedProcess()) {
					removeProcess(pid);
				}
			}
		} else {
			// An unknown or already removed id counts as finished, so late callers never block.
			result = Process.RESULT_FINISHED;
		}
		return result;
	}
	
	public class OnStateListner {
		/**
		 * Called by run when no caller ended the process within its 5-second wait; dropping the
		 * entry makes the next startProcess create a fresh process.
		 */
		public void onUnfinishedProcess(int pid) {
			removeProcess(pid);
		}

		public void onProcessException(int pid, Exception e) {
			// Only printed; run still records the finish time and sets FINISHED afterwards.
			e.printStackTrace();
		}

		public void onFinished(int pid) {
			// Written on every finish, including after an exception; commit writes synchronously.
			mPref.edit()
					.putLong(PREF_PROCESS_TIME + pid, System.currentTimeMillis())
					.commit();
		}
	}
}
