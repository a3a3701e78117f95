/*
 * Loads the dialog list from the server in pages of MAX_TRANSACTION_COUNT and stores the messages
 * and profiles. The constructor's type argument chooses between two paths. checkNew fetches only
 * the first page. loadMore runs checkNew and then fetches the page that starts at the number of
 * stored dialogs. Both paths set the shared isEndOfList flag, which onProcess turns into a
 * finishing result.
 */
package com.velvevo.vkmessager.api.engine;

import android.content.Context;
import android.util.Log;

import com.velvevo.vkmessager.VKMessagerApp;
import com.velvevo.vkmessager.api.VkontakteAPI;
import com.velvevo.vkmessager.api.VkontakteException;
import com.velvevo.vkmessager.api.data.Message;
import com.velvevo.vkmessager.api.data.MessageStruct;
import com.velvevo.vkmessager.api.data.Profile;
import com.velvevo.vkmessager.api.utils.PreferenceHelper;
import com.velvevo.vkmessager.database.MessageAdapter;
import com.velvevo.vkmessager.database.ProfileAdapter;
import com.velvevo.vkmessager.service.LongPollService;

import java.util.List;

/**
 * This class loads dialogs from server
 */
public class DialogProcess extends Process {
	
	/* DEBUG */
	private static final String TAG = "DialogProcess";
	
    /**
     * Values passed as the constructor's type argument.
     */
    public static final int TYPE_CHECK_NEW = 1;
    public static final int TYPE_LOAD_MORE = 2;
    
    /**
     * Page size for every getDialogProfiles request.
     */
    public static final int MAX_TRANSACTION_COUNT = 10;
    
    /**
     * Stays TYPE_CHECK_NEW unless the constructor receives an Integer.
     */
    private int mLoadType = TYPE_CHECK_NEW;
    /**
     * Reset at the start of each run, so a previous run's end-of-list result is not repeated.
     */
    private boolean isEndOfList;
	
	/**
	 * Process constructor.
	 * 
	 * @param context 
	 * @param api
	 * @param pid
	 * @param stateListner
	 */
	public DialogProcess(Context context, VkontakteAPI api, int pid,
			ProcessManager.OnStateListner stateListner, Object type) {
		super(context, api, pid, stateListner);
		if (null != type && type instanceof Integer) {
			mLoadType = (Integer)type;
		}
	}
	
	@Override
	public void onProcess() {
		isEndOfList = false;
		try {
			// Any other type value fetches nothing and reports nothing.
			switch (mLoadType) {
			case TYPE_CHECK_NEW:
				checkNew();
				break;
			case TYPE_LOAD_MORE:
				loadMore();
				break;
			}
		} catch (VkontakteException e) {
			setResult(RESULT_FINISHED, new ResultInfo(e.getType(), e));
			// Returns so that an error run does not also send the end-of-list result.
			return;
		}
		if (isEndOfList) {
			// Result code -8 with no exception tells the listener that no further page exists.
			setResult(RESULT_FINISHED, new ResultInfo(-8, null));
		}
	}
	
	/**
	 * Add our dialogs into database.
	 * 
	 * @param messageList
	 * @param profileList
	 */
	private void initDatabase(List<Message> messageList, List<Profile> profileList) {
		// Profiles are stored and listeners notified only when there are messages to store.
		if (null == messageList || 0 == messageList.size())
			return;
		MessageAdapter.add(mContext, messageList);
		if (null != profileList && profileList.size() > 0) {
			// Profiles from dialog pages are stored with type 0.
			ProfileAdapter.add(mContext, profileList, 0);
		}
		Context appContext = mContext.getApplicationContext();
		// Listeners get UPD_MSG_NEW only when the application context is VKMessagerApp.
		if (appContext instanceof VKMessagerApp) {
			((VKMessagerApp)appContext).notifyListeners(LongPollService.UPD_MSG_NEW, 0L);
		}
	}
	
	/**
	 * This method downloads the latest dialogs, and if something
	 * changed deletes the stored dialogs.
	 * 
	 * @throws VkontakteException
	 */
	private int checkNew() throws VkontakteException {
		Log.d(TAG, "checkNew");
		int totalCount = 0;
		MessageStruct messageStruct = mApi.getDialogProfiles(0, MAX_TRANSACTION_COUNT);
		if (null != messageStruct && null != messageStruct.mMessageList && 0 != messageStruct.mMessageList.size()) {
			// A total of 10 or fewer means this first page already holds the whole list.
			if (messageStruct.mTotalCount <= MAX_TRANSACTION_COUNT) {
				isEndOfList = true;
			}
			long lastTimesramp = MessageAdapter.getLastDialogsTimestamp(mContext);
			long firstTimestamp = messageStruct.mMessageList.get(messageStruct.mMessageList.size()-1).getTimestamp();
			long prefTotalCount = PreferenceHelper.getDialogsTotalCount(mContext);
			// The stored dialogs (type 0) are dropped before the new page is added in two cases.
			// One is when the page's last element is newer than the stored timestamp, for example
			// 150 against 100. The other is when the saved total is larger than the server total.
			if (firstTimestamp > lastTimesramp || prefTotalCount > messageStruct.mTotalCount) {
				MessageAdapter.deleteByType(mContext, 0);
			}
			initDatabase(messageStruct.mMessageList, messageStruct.mProfileList);
			// An empty or missing page returns 0, which makes loadMore stop after checkNew.
			totalCount = messageStruct.mTotalCount;
		}
		return totalCount;
	}
	
	/**
	 * Load more messages.
	 */
	private void loadMore() throws VkontakteException {
		Log.d(TAG, "loadMore");
		// checkNew runs first so that any reset of stored dialogs happens before counting them.
		// With 10 dialogs stored, the next request starts at offset 10.
		if (checkNew() != 0) {
			int dbCount = MessageAdapter.getCount(mContext, 0);
			MessageStruct messageStruct = mApi.getDialogProfiles(dbCount, MAX_TRANSACTION_COUNT);
			if (null != messageStruct.mMessageList && !messageStruct.mMessageList.isEmpty()) {
				// A page shorter than 10 is the last one.
				if (messageStruct.mMessageList.size() < MAX_TRANSACTION_COUNT) {
					isEndOfList = true;
				}
				initDatabase(messageStruct.mMessageList, messageStruct.mProfileList);
			} else {
				isEndOfList = true;
			}
		}
	}
}
