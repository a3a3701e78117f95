package com.velvevo.vkmessager.api.engine;

import android.content.Context;

import com.velvevo.vkmessager.api.VkontakteAPI;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Worker thread that runs onProcess once and hands its result to every registered caller thread;
 * ProcessManager starts it once the subclass's constructor has finished.
 */
public abstract class Process extends Thread {
	private int mPId;
	protected VkontakteAPI mApi;
	protected Context mContext;
	/**
	 * mListeners: key: requester's Thread-id value: requester state: RESULT_WAIT(-1),
	 * RESULT_TRANSACTION_DONE(1) or RESULT_FINISHED(2)
	 */
	private ConcurrentHashMap<Long, Integer> mListners = new ConcurrentHashMap<Long, Integer>(2, 1.0f, 2);
	private ProcessManager.OnStateListner mOnStateListner;

	/** state of this object: WAIT(-1), TRANSACTION_DONE(1), FINISHED(2), PROCESS_REMOVED(3) */
	private static final int RESULT_WAIT = -1;
	public static final int RESULT_TRANSACTION_DONE = 1;
	public static final int RESULT_FINISHED = 2;
	private static final int RESULT_PROCESS_REMOVED = 3;
	private int mResult = RESULT_WAIT;
	private ResultInfo mResultInfo;
	
	protected boolean mStopFlag;

	public static class ResultInfo {
		public int mCode;
		public Object mData;
		
		public ResultInfo() {
			
		}

		protected ResultInfo(int code, Object data) {
			mCode = code;
			mData = data;
		}
	}

	/**
	 * @param pid Process ID
	 */
	public Process(Context context, VkontakteAPI api, int pid, ProcessManager.OnStateListner stateListner) {
		mContext = context;
		mApi = api;
		mPId = pid;
		mOnStateListner = stateListner;
		// Registers the creating thread before start, so that thread is already waiting when the
		// result arrives.
		register();
	}

	public synchronized void register() {
		// A thread that registers after the finish is marked finished at once, so getResult never
		// blocks for it; the lock keeps setResult from finishing in between.
		if (mResult != RESULT_FINISHED) {
			mListners.put(Thread.currentThread().getId(), RESULT_WAIT);
		} else {
			mListners.put(Thread.currentThread().getId(), RESULT_FINISHED);
		}
	}
	
	public void deregister() {
		mListners.remove(Thread.currentThread().getId());
	}
	
	@Override
	public void run() {
		try {
			onProcess();
		} catch (Exception e) {
			mOnStateListner.onProcessException(mPId, e);
		}
		
		mOnStateListner.onFinished(mPId);
		setResult(RESULT_FINISHED, null);
		
		// Gives callers up to 5 seconds to collect the result; if none removed the process by
		// then, the manager drops it through onUnfinishedProcess.
		synchronized (this) {
			try {
				this.wait(5000);
			} catch (Exception e) {}
		}
		if (mResult != RESULT_PROCESS_REMOVED) {
			mOnStateListner.onUnfinishedProcess(mPId);
		}
	}
	
	public abstract void onProcess();

	/**
	 * Once FINISHED is set, later results are ignored; WAIT and TRANSACTION_DONE can still be
	 * overwritten.
	 */
	protected void setResult(int result, ResultInfo resultInfo) {
		synchronized (this) {
			if (mResult < RESULT_FINISHED) {
				mResult = result;
				mResultInfo = resultInfo;
			} else {
				return;
			}
			// Every registered thread gets the new state, so each caller reads it once,
			// independent of the others.
			Enumeration<Long> keys = mListners.keys();
			Long tid;
			while (keys.hasMoreElements()) {
				tid = keys.nextElement();
				mListners.put(tid, mResult);
			}
			try {
				this.notifyAll();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * @param resultInfo
	 *            Pass-by-reference variable for getting result code and data
	 */
	public int getResult(ResultInfo resultInfo) {
		Long tid = Thread.currentThread().getId();
		// Resets this thread to WAIT, so a TRANSACTION_DONE is reported only once per caller; an
		// unregistered thread gets null and counts as finished.
		Integer result = mListners.put(tid, RESULT_WAIT);
		if (result == null) {
			result = RESULT_FINISHED;
		} else if (result == RESULT_WAIT) {
			synchronized (this) {
				result = mListners.get(tid);
				// Checked again under the lock, because setResult may have run between the put and
				// the synchronized block.
				if (result == RESULT_WAIT) {
					try {
						this.wait();
					} catch (Exception e) {
					}
				}
				result = mListners.get(tid);
			}
		}
		if (resultInfo != null && result != RESULT_WAIT) {
			synchronized (this) {
				if (mResultInfo != null) {
					resultInfo.mCode = mResultInfo.mCode;
					resultInfo.mData = mResultInfo.mData;
				} else {
					resultInfo.mCode = 0;
					resultInfo.mData = null;
				}
			}
		}
		if (result == RESULT_FINISHED) {
			// A finished caller leaves the map; when it is empty, isEndedProcess can retire the
			// process.
			mListners.remove(tid);
		}
		return result;
	}
	
	public synchronized boolean isEndedProcess() {
		// Ended only when no caller is left and the work is finished; flipping to PROCESS_REMOVED
		// also wakes run and stops it from reporting the process as unfinished.
		if (mListners.size() == 0 && mResult == RESULT_FINISHED) {
			mResult = RESULT_PROCESS_REMOVED;
			notifyAll();
			return true;
		}
		return false;
	}
	
	/**
	 * Only sets a flag; onProcess must poll mStopFlag for this to have any effect.
	 */
	public void stopProcess() {
		mStopFlag = true;
	}
}
