/*
 * Loads one conversation's message history in pages of MAX_TRANSACTION_COUNT, using the same
 * checkNew and loadMore scheme as the dialog list. The conversation is named by the
 * MessageAdapter.MessageId passed to the constructor. Its mType and mSourceId go to
 * getMessagesHistory and select the stored rows to reset and count. checkNew and loadMore read
 * mBaseMessage's fields, so the process needs that argument.
 */
package com.velvevo.vkmessager.api.engine;

import android.content.Context;
import android.util.Log;

import com.velvevo.vkmessager.api.VkontakteAPI;
import com.velvevo.vkmessager.api.VkontakteException;
import com.velvevo.vkmessager.api.data.Message;
import com.velvevo.vkmessager.api.data.MessageStruct;
import com.velvevo.vkmessager.api.data.Profile;
import com.velvevo.vkmessager.database.MessageAdapter;
import com.velvevo.vkmessager.database.ProfileAdapter;

import java.util.List;

public class MessageHistoryProcess extends Process {
	
	/* DEBUG */
	private static final String TAG = "DialogProcess";
	
    public static final int TYPE_CHECK_NEW = 1;
    public static final int TYPE_LOAD_MORE = 2;
    
    public static final int MAX_TRANSACTION_COUNT = 10;
    
    private int mLoadType = TYPE_CHECK_NEW;
    private boolean isEndOfList;
    
    /**
     * Names the conversation through mType and mSourceId, and is set only from the constructor.
     */
    private MessageAdapter.MessageId mBaseMessage;
	
	/**
	 * Process contructor.
	 * 
	 * @param context 
	 * @param api
	 * @param pid
	 * @param stateListner
	 */
	public MessageHistoryProcess(Context context, VkontakteAPI api, int pid,
			ProcessManager.OnStateListner stateListner, Object type, Object messageOrId) {
		super(context, api, pid, stateListner);
		if (null != type && type instanceof Integer) {
			mLoadType = (Integer)type;
		}
		// Any other argument leaves mBaseMessage null.
		if (messageOrId != null && messageOrId instanceof MessageAdapter.MessageId) {
			mBaseMessage = (MessageAdapter.MessageId)messageOrId;
		}
	}
	
	@Override
	public void onProcess() {
		isEndOfList = false;
		try {
			switch (mLoadType) {
			case TYPE_CHECK_NEW:
				checkNew();
				break;
			case TYPE_LOAD_MORE:
				loadMore();
				break;
			}
		} catch (VkontakteException e) {
			// Returns so that an error run does not also send the end-of-list result.
			setResult(RESULT_FINISHED, new ResultInfo(e.getType(), e));
			return;
		}
		if (isEndOfList) {
			// Result code -8 with no exception tells the listener that no older page exists.
			setResult(RESULT_FINISHED, new ResultInfo(-8, null));
		}
	}
	
	/**
	 * Add our messages into database.
	 * 
	 * @param messageList
	 * @param profileList
	 */
	private void initDatabase(List<Message> messageList, List<Profile> profileList) {
		if (null == messageList || 0 == messageList.size())
			return;
		MessageAdapter.add(mContext, messageList);
		if (null != profileList && profileList.size() > 0) {
			// Sender profiles are stored with type 0, the same type the dialog list uses.
			ProfileAdapter.add(mContext, profileList, 0);
		}
	}
	
	/**
	 * This method downloads the latest message history, and if something
	 * changed deletes the stored messages of this source.
	 * 
	 * @throws VkontakteException
	 */
	private int checkNew() throws VkontakteException {
		Log.d(TAG, "checkNew");
		int totalCount = 0;
		MessageStruct messageStruct = mApi.getMessagesHistory(mBaseMessage.mType, mBaseMessage.mSourceId, 0, MAX_TRANSACTION_COUNT);
		// End of list is flagged from the total alone, even when the page itself is empty.
		if (messageStruct != null && messageStruct.mTotalCount <= MAX_TRANSACTION_COUNT) {
			isEndOfList = true;
		}
		if (null != messageStruct && null != messageStruct.mMessageList && 0 != messageStruct.mMessageList.size()) {
			long lastTimesramp = MessageAdapter.getLastDialogsTimestamp(mContext);
			long firstTimestamp = messageStruct.mMessageList.get(messageStruct.mMessageList.size()-1).getTimestamp();
			// The page's last element is compared with MessageAdapter.getLastDialogsTimestamp.
			// Only this conversation's stored messages are deleted, and no total-count check is
			// made here.
			if (firstTimestamp > lastTimesramp) {
				MessageAdapter.deleteByTypeSource(mContext, mBaseMessage.mType, mBaseMessage.mSourceId);
			}
			initDatabase(messageStruct.mMessageList, messageStruct.mProfileList);
			totalCount = messageStruct.mTotalCount;
		}
		// Returns 0 for a missing or empty page, so loadMore fetches nothing more.
		return totalCount;
	}
	
	/**
	 * Load more messages.
	 */
	private void loadMore() throws VkontakteException {
		Log.d(TAG, "loadMore");
		if (checkNew() != 0) {
			// The offset is the number of messages stored for this conversation. With 20 stored,
			// the request asks for 10 starting at 20.
			int dbCount = MessageAdapter.getCountBySource(mContext, mBaseMessage.mType, mBaseMessage.mSourceId);
			MessageStruct messageStruct = mApi.getMessagesHistory(mBaseMessage.mType, mBaseMessage.mSourceId, dbCount, MAX_TRANSACTION_COUNT);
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
