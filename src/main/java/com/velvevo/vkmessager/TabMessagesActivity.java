/*
 * Shows the messenger's dialog list from a content-provider query of dialog rows of type 1 or 2,
 * newest first, and reuses the same list view for search. A background process task refreshes or
 * pages the dialogs, and every reload re-queries the cursor; a reload that arrives while the list
 * scrolls is deferred until scrolling stops. A background thread and the message search task fill
 * a shared concurrent map of profiles, which every adapter reads when it binds a row. Typing in
 * the header search box runs a dialog search, and the last row of that result list switches to a
 * paged message search.
 */
package com.velvevo.vkmessager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvevo.common.utils.DateHelper;
import com.velvevo.common.views.RefreshListView;
import com.velvevo.common.views.SearchWatcher;
import com.velvevo.common.views.TopSlidingDrawer;
import com.velvevo.vkmessager.api.VkontakteException;
import com.velvevo.vkmessager.api.data.Chat;
import com.velvevo.vkmessager.api.data.Message;
import com.velvevo.vkmessager.api.data.MessageStruct;
import com.velvevo.vkmessager.api.data.Profile;
import com.velvevo.vkmessager.api.engine.Process;
import com.velvevo.vkmessager.api.engine.ProcessManager;
import com.velvevo.vkmessager.database.DatabaseProvider;
import com.velvevo.vkmessager.database.MessageAdapter;
import com.velvevo.vkmessager.database.ProfileAdapter;
import com.velvevo.vkmessager.database.QProfileAdapter;
import com.velvevo.vkmessager.service.LongPollService;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registered for app updates only between onResume and onPause, so new or deleted messages and
 * online-status changes re-query the list while the tab is visible.
 */
public class TabMessagesActivity extends BaseProfileListActivity implements VKMessagerApp.UpdateListener {
	
	private static final String TAG = "TabMessagesActivity";
	
	private static final SparseIntArray sAttachMap = new SparseIntArray();
	
	static {
	    /* Audio. */
	    sAttachMap.put(3, R.string.msg_attach_audio);
	    /* Place. */
	    sAttachMap.put(9, R.string.msg_attach_place);
	    /* Video. */
	    sAttachMap.put(2, R.string.msg_attach_video);
	    /* Document. */
	    sAttachMap.put(10, R.string.msg_attach_doc);
	    /* Photo. */
	    sAttachMap.put(0, R.string.msg_attach_photo);
	  }
	
	/**
	 * The pull-down drawer starts a full refresh; it is disabled while a search adapter is shown
	 * and enabled again when the search text is cleared.
	 */
	private TopSlidingDrawer mSlidingDrawer;
	private EditText mSearchText;
	
	/**
	 * Page size for the message search request, and the number of user ids ProfilesLoaderTask puts
	 * into one IN(...) query.
	 */
	private static final int ONE_ITERATION_SIZE = 20;
	/**
	 * Passed to SearchWatcher with SearchFilter, as the delay that governs when the filter runs
	 * after the text changes.
	 */
	private static final int DELAY_TEXT_CHANGE = 400;
	
	private final VKCache mVKCache = VKCache.getInstance();
	
	private LayoutInflater mInflater;
	
	/**
	 * Request code that onActivityResult matches to handle a contact picked in
	 * PickContactActivity.
	 */
	public static final int REQUEST_PICK_USER = 110;
	
	/**
	 * Only one of these three adapters is on mListView at a time; SearchFilter and the search
	 * click listeners swap between them.
	 */
	private MessagesCursorAdapter mAdapter;
	private SearchDialogAdapter mSearchDialogAdapter;
	private SearchMessageAdapter mSearchMessageAdapter;
	
	/**
	 * A non-null task field means that task is running; the start methods skip while it is set,
	 * and each task clears it in onPostExecute.
	 */
	private SearchDialogLoaderTask mSearchDialogLoaderTask;
	private SearchMessageLoaderTask mSearchMessageLoaderTask;
	DialogsLoaderTask mDialogsLoaderTask;
	
	/**
	 * Set by attachments(): the attachment color for attachment and forward summaries, the message
	 * color otherwise, so recycled rows do not keep the wrong color.
	 */
	private int mTextMessageColor;
	private int mTextAttachColor;

	/**
	 * Set when a load returns code -8, and checked by getView so no further pages are requested.
	 */
	private boolean mEndOfList;
	/**
	 * Set after a failed load so paging stops; only a drawer refresh
	 * (startDialogsLoaderTask(false)) clears it.
	 */
	private boolean mLoadingError;
	/**
	 * Set when a reload arrives during a scroll; the idle-state listener in onCreate replays it.
	 */
	private boolean mDataChanged;
	
	/**
	 * The account's own profile, used for the avatar on outgoing rows. It is looked up lazily on
	 * the UI thread in the bind code and also in the loader's background thread.
	 */
	private ProfileAdapter mUserProfile;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
	   	Resources res = getResources();
    	
    	mTextMessageColor = res.getColor(R.color.MsgText);
    	mTextAttachColor = res.getColor(R.color.MsgAttachment);
		
		// Inherited loader; the search adapter asks it whether storage exists before loading
		// avatars.
		mFileLoader = mApp.getFileLoader();
		
	    setContentView(R.layout.tab_messages);
		
		mListView = (RefreshListView) findViewById(R.id.listview_handle_messages_tab);
		
		mInflater = getLayoutInflater();
		
		// The search box is a list header, so every dialog row position is one higher than its
		// cursor position.
		final View search = mInflater.inflate(R.layout.item_search, null);
		mSearchText = (EditText) search.findViewById(R.id.act_search);
        
        setNormalTypeface(mSearchText);
        
        SearchWatcher.setWatcher(mSearchText, new SearchFilter(), DELAY_TEXT_CHANGE);
		
		// The header stays in place when SearchFilter swaps adapters, so the search adapters also
		// see positions shifted by one.
		mListView.addHeaderView(search);
		
		mSlidingDrawer = (TopSlidingDrawer) findViewById(R.id.drawer_messages_tab);
		mSlidingDrawer.setOnRefreshListener(new OnRefreshListener());
		
		mListView.setOnItemClickListener(mOnDialogItemClick);
		
		// When the list becomes idle, a reload that was deferred during the scroll is run.
		mOnScrollStateListner = new BaseOnScrollStateListner(){
			
	        @Override
	        public void onIdleState() {        	
	        	super.onIdleState();
				if (mDataChanged) {
					onDataSetChanged();
				}
	        }
			
		};
			
        TextView activityTitle = (TextView) findViewById(R.id.messages_title);
        setBoldTypeface(activityTitle);
		
		ImageView newMsgBtn = (ImageView) findViewById(R.id.messages_right_img);
        newMsgBtn.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				Intent pickFriendIntent = new Intent(TabMessagesActivity.this, PickContactActivity.class);
            	startActivityForResult(pickFriendIntent, REQUEST_PICK_USER);
			}
		});
		
		// mAdapter is still null here, so this creates the adapter through setAdapter, and the
		// count check below then sees the stored rows.
		onDataSetChanged();
		
		// Time since the last dialogs process ran. For example, a last run at time T and now T + X
		// gives X, and a refresh starts if X exceeds DIALOGS_DATA_VALID_PERIOD.
		long time = System.currentTimeMillis() - mApp.getProcessManager().getLastProcessTimestamp(ProcessManager.PROCESS_DIALOGS_PID);
		
		// The parent is cast to VKMessagerActivity, so this activity must be hosted inside one.
		boolean needUpdate = ((VKMessagerActivity) getParent()).getNeedChildUpdate();
		
		// The list also refreshes when the parent asks for it or when nothing is stored yet.
		if(needUpdate || time > Configuration.DIALOGS_DATA_VALID_PERIOD || mAdapter.getCount() == 0){
			// The drawer's refresh listener, set above, starts the dialogs loader in refresh mode.
			mSlidingDrawer.performRefresh();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == REQUEST_PICK_USER && resultCode == RESULT_OK){
			// A missing extra gives 0, and the check below then opens nothing.
			long userId = data.getLongExtra(PickContactActivity.EXTRA_PICKED_USER_ID, 0);

			if (userId > 0) {
				Intent intent = new Intent(TabMessagesActivity.this, VKDialogActivity.class);
				intent.putExtra(VKDialogActivity.EXTRA_SOURCE_ID, userId);
				// Type 1 is the same type the search click uses for a person.
				intent.putExtra(VKDialogActivity.EXTRA_TYPE, 1);
				startActivity(intent);
			}
	    }
	}
	
	/**
	 * Opens the dialog for the tapped row and passes the row's source id and type to
	 * VKDialogActivity.
	 */
	AdapterView.OnItemClickListener mOnDialogItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			Cursor cursor = mAdapter.getCursor();
			// The search header occupies the first list position.
			cursor.moveToPosition(position - 1);

			// Reads the row at the cursor position just moved to.
			MessageAdapter message = new MessageAdapter(cursor);

			Intent intent = new Intent(TabMessagesActivity.this, VKDialogActivity.class);

			long sourceId = message.getSourceId();
			int type = message.getType();
			// Rows stored without a source id fall back to another column: the chat id for type 2
			// and the user id otherwise. For example, source 0, type 2 and chat 7 open chat 7.
			if (sourceId == 0) {
				if (type != 2) {
					sourceId = message.getUserId();
				} else {
					sourceId = message.getChatId();
				}
			}
			intent.putExtra(VKDialogActivity.EXTRA_SOURCE_ID, sourceId);
			intent.putExtra(VKDialogActivity.EXTRA_TYPE, type);
			TabMessagesActivity.this.startActivity(intent);
		}
	};
	
	@Override
	public void onUpdate(int code, long... extras) {
		// Updates that arrive before the adapter exists are ignored.
		if (mAdapter != null) {
			if (code == LongPollService.UPD_MSG_NEW || code == LongPollService.UPD_MSG_DELETE
					|| code == LongPollService.UPD_USR_ONLINE || code == LongPollService.UPD_USR_OFFLINE) {
				// Posting runs the re-query on the list view's thread, where the adapter and
				// cursor are used.
				mListView.post(new Runnable() {

					@Override
					public void run() {
						onDataSetChanged();
					}
				});
			}
		}
	}
    
	/**
	 * Re-queries on every resume to pick up changes made while no listener was registered.
	 */
	protected void onResume() {
		super.onResume();
		((VKMessagerApp) getApplication()).registerUpdateListener(this);
		onDataSetChanged();
	}

	protected void onPause() {
		super.onPause();
		((VKMessagerApp) getApplication()).unregisterUpdateListener(this);
	}
	
	/**
	 * Closes the adapter's current cursor; any failure while closing is ignored.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (mAdapter != null) {
			try {
				mAdapter.getCursor().close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Re-queries the dialogs, unless the list is scrolling, in which case it only sets
	 * mDataChanged for the idle listener. Otherwise it swaps a fresh cursor into the adapter, or
	 * creates the adapter on the first call, and then starts ProfilesLoaderTask to cache the
	 * profiles for the rows.
	 */
	private void onDataSetChanged() {
		Log.d(TAG, "onDataSetChanged");
		if (mListView.isScrolling()) {
			Log.d(TAG, "mListView.isScrolling()");
			mDataChanged = true;
		} else {
			if (mAdapter != null) {
				Log.d(TAG, "Dialogs recreate cursor");
				Cursor c = mAdapter.getCursor();
				mAdapter.changeCursor(createCursor());
				try {
					c.close();
				} catch (Exception e) {}
			} else {
				setAdapter();
			}
			mDataChanged = false;
			// This second cursor belongs to the loader thread, which closes it in its finally
			// block.
			new ProfilesLoaderTask(createCursor()).start();
		}
	}
	
	private void setAdapter(){
		mAdapter = new MessagesCursorAdapter(this, createCursor());
		mListView.setAdapter(mAdapter);
	}
	
	/**
	 * Returns all columns of dialog rows of type 1 or 2, ordered by date with the newest first.
	 * The caller owns the returned cursor.
	 */
	private Cursor createCursor() {
		return getContentResolver().query(
				DatabaseProvider.DIALOGS_URI,
				null,
				"type=?"
						+ " OR " 
						+ "type=?",
				new String[] { 
					Integer.toString(1), 
					Integer.toString(2) 
				},
				"date DESC");
	}
	
	/**
	 * Replaces the row text with a summary when the message has attachments or forwarded messages.
	 * A non-zero mask uses the summary built by VKDialogActivity. Otherwise the number of
	 * forwarded messages picks the plural form: 1 uses msg_forward_1, 2 to 4 use msg_forward_2_4
	 * (for example "3"), and anything else uses msg_forward_5. Plain messages keep their text and
	 * only get the message color back.
	 */
	private void attachments(TextView text, long attachMask, Message message) {
	    if (attachMask != 0) {
	      MessageAdapter.AttachmentCounts atc = new MessageAdapter.AttachmentCounts(attachMask);
	      text.setText(VKDialogActivity.getStringAttachments(TabMessagesActivity.this, attachMask, atc));
	      text.setTextColor(mTextAttachColor);
	    } else {
	      if (message.hasForwarded()) {
	        int fwd_msgs_size = message.getFwdMsgs().size();
	        String s;
	        if (fwd_msgs_size == 1) {
	          s = getString(R.string.msg_forward_1);
	        } else if (fwd_msgs_size >= 2 && fwd_msgs_size < 5) {
	          s = getString(R.string.msg_forward_2_4, fwd_msgs_size);
	        } else {
	          s = getString(R.string.msg_forward_5, fwd_msgs_size);
	        }
	        text.setText(s);
	        text.setTextColor(mTextAttachColor);
	      } else {
	        text.setTextColor(mTextMessageColor);
	      }
	    }
	  }
	
	/**
	 * Holds the child views of item_tab_messages in the row's tag. Both the cursor adapter and the
	 * message search adapter use it, because both inflate that layout.
	 */
	private class MessageViewCache {
		
	    public ImageView mAvatar;
	    public ImageView mChatIcon;
	    public TextView mDate;
	    public TextView mName;
	    public ImageView mOnline;
	    public ImageView mSenderAvatar;
	    public TextView mMessageIn;
	    public TextView mMessageOut;
	  }
	
	/**
	 * Binds dialog rows from the cursor built by createCursor and requests the next page when the
	 * last rows are shown.
	 */
	private class MessagesCursorAdapter extends CursorAdapter {
		
		public MessagesCursorAdapter(Context context, Cursor cursor) {
			super(context, cursor);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int count = getCount();
			// Requests more when one of the last two rows is shown. For example, with 20 rows,
			// positions 18 and 19 trigger it. Repeated calls do nothing while a loader task runs.
			if(count > 0 && position > (count - 3)){
				if(!mEndOfList && !mLoadingError){
					startDialogsLoaderTask(true);
				}
			}
			return super.getView(position, convertView, parent);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			MessageViewCache cache = (MessageViewCache) view.getTag();

			final MessageAdapter message = new MessageAdapter(cursor, true);
			
			long id = message.getUserId();
			// A profile missing from the map shows a loading placeholder; ProfilesLoaderTask later
			// fills the map and redraws the list.
			QProfileAdapter user = mProfileMap.get(id);
			if(user != null){
				cache.mName.setText(user.getFullName());
				// The online dot is shown only for one-to-one rows, where the chat id is 0.
				if(mVKCache.isOnline(user.getId()) && message.getChatId() == 0){
					cache.mOnline.setVisibility(View.VISIBLE);
				} else {
					cache.mOnline.setVisibility(View.GONE);
				}
				setAvatar(cache.mAvatar, user);
			} else {
				cache.mName.setText(R.string.msg_profile_loading);
				cache.mOnline.setVisibility(View.GONE);
				cache.mAvatar.setImageResource(R.drawable.contact_no_photo);
			}
			cache.mDate.setText(DateHelper.getDialogsDate(TabMessagesActivity.this, message.getTimestamp()));
			
			// Runs after the profile branch, so for chat rows the chat title replaces the sender's
			// name.
			if(message.getChatId() > 0){
				cache.mName.setText(message.getTitle());
				cache.mChatIcon.setVisibility(View.VISIBLE);
			} else {
				cache.mChatIcon.setVisibility(View.GONE);
			}
			
			// Incoming rows color the whole row by read state. Outgoing rows always use the read
			// background and show read state on the text bubble. Each branch sets both text views'
			// visibility, so recycled rows stay consistent.
			if (!message.isOut()) {
				cache.mMessageIn.setVisibility(View.VISIBLE);
				cache.mMessageOut.setVisibility(View.GONE);
				cache.mMessageIn.setText(Html.fromHtml(message.getMessage()));
				if (message.isRead()) {
					view.setBackgroundResource(R.drawable.bg_read_message_item);
				} else {
					view.setBackgroundResource(R.drawable.bg_unread_message_item);
				}
				attachments(cache.mMessageIn, message.getAttachmentsMask(), message);
				cache.mSenderAvatar.setVisibility(View.GONE);
			} else {
				cache.mMessageIn.setVisibility(View.GONE);
				cache.mMessageOut.setVisibility(View.VISIBLE);
				cache.mMessageOut.setText(Html.fromHtml(message.getMessage()));
				view.setBackgroundResource(R.drawable.bg_read_message_item);
				if (message.isRead()) {
					cache.mMessageOut.setBackgroundResource(R.drawable.bg_read_out_message);
				} else {
					cache.mMessageOut.setBackgroundResource(R.drawable.bg_unread_out_message);
				}
				
				setNormalTypeface(cache.mDate, cache.mMessageIn, cache.mMessageOut);
				
				cache.mSenderAvatar.setVisibility(View.VISIBLE);
				
				// Stays null until the own profile is stored; the dialogs loader fetches and
				// stores it when it is missing.
				if(mUserProfile == null){
					mUserProfile = ProfileAdapter.find(TabMessagesActivity.this, mApp.getVkApi().getUserId());
				}
				
				if(mUserProfile != null){
					setAvatar(cache.mSenderAvatar, mUserProfile);
				} else {
					cache.mSenderAvatar.setImageResource(R.drawable.contact_no_photo);
				}
				attachments(cache.mMessageOut, message.getAttachmentsMask(), message);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.item_tab_messages, parent, false);

			MessageViewCache cache = new MessageViewCache();
			cache.mAvatar = (ImageView) view.findViewById(R.id.item_message_avatar);
			cache.mChatIcon = (ImageView) view.findViewById(R.id.item_message_chat_icon);
			cache.mDate = (TextView) view.findViewById(R.id.item_message_date);
			cache.mName = (TextView) view.findViewById(R.id.item_message_user_name);
			cache.mOnline = (ImageView) view.findViewById(R.id.item_message_user_online);
			cache.mSenderAvatar = (ImageView) view.findViewById(R.id.item_message_sender_avatar);
			cache.mMessageIn = (TextView) view.findViewById(R.id.item_message_message_text_in);
			cache.mMessageOut = (TextView) view.findViewById(R.id.item_message_message_text_out);
			
			setBoldTypeface(cache.mName);
			setNormalTypeface(cache.mDate, cache.mMessageIn, cache.mMessageOut);

			view.setTag(cache);

			return view;

		}

	}
	
	/**
	 * Only one dialog search runs at a time. A call made while one runs is dropped, but that task
	 * reruns itself in onPostExecute if the text changed.
	 */
	private void startSearchDialogLoaderTask(){
		if (mSearchDialogLoaderTask == null) {
			mSearchDialogLoaderTask = new SearchDialogLoaderTask();
			mSearchDialogLoaderTask.execute();
		}
	}
	
	/**
	 * Used both to start a message search and to page it. A request made while one is running is
	 * dropped.
	 */
	private void startSearchMessageLoaderTask(){
		Log.e(TAG, "startSearchMessageLoaderTask");
		if (mSearchMessageLoaderTask == null) {
			mSearchMessageLoaderTask = new SearchMessageLoaderTask();
			mSearchMessageLoaderTask.execute();
		}
	}
	
	private class SearchDialogLoaderTask extends AsyncTask<Void, Void, VkontakteException> {
		
		private String mSearchLine;
		private LinkedList<Object> mFoundDialogs;

		protected void onPreExecute() {
			// The text is captured on the UI thread, so the result can later be matched against
			// the current text.
			mSearchLine = mSearchText.getText().toString();
		}

		@Override
		protected VkontakteException doInBackground(Void... params) {
			VkontakteException exception = null;

			try {
				// The API error is returned rather than thrown, so onPostExecute can report it on
				// the UI thread.
				mFoundDialogs = mApp.getVkApi().getSearchDialogs(mSearchLine);
			} catch (VkontakteException e) {
				exception = e;
			}
			return exception;
		}

		protected void onPostExecute(VkontakteException exception) {
			// Cleared first so that a rerun below can store the new task.
			mSearchDialogLoaderTask = null;
			// A null adapter or empty text means the user left the search, so the results are
			// dropped.
			if (mSearchDialogAdapter != null) {
				String searchLine = mSearchText.getText().toString();
				if (!TextUtils.isEmpty(searchLine)) {
					// If the text changed while loading, the search reruns with the new text
					// instead of showing stale results.
					if (!mSearchLine.equals(searchLine)) {
						mSearchDialogLoaderTask = new SearchDialogLoaderTask();
						mSearchDialogLoaderTask.execute();
					} else {
						if (!isFinishing()) {
							if (exception != null) {
								onProcessResult(exception);
							}
							if (mFoundDialogs != null) {
								mSearchDialogAdapter.add(mFoundDialogs);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Lists the found Profile and Chat objects plus one extra last row, a single shared view that
	 * opens the message search. With 3 results, getCount returns 4 and position 3 is that row.
	 */
	private class SearchDialogAdapter extends ArrayAdapter<Object> {
		
		private LinkedList<Object> mList;
		private View mViewMsg;
		
		public SearchDialogAdapter(LinkedList<Object> objects) {
			super(TabMessagesActivity.this, R.id.contact_name, objects);
			// The same list is handed to ArrayAdapter, so super.getCount() follows the changes
			// made through mList.
			mList = objects;

			mViewMsg = mInflater.inflate(R.layout.item_progress, null);
			mViewMsg.setBackgroundResource(R.drawable.bg_read_message_item);

			TextView fullText = (TextView) mViewMsg.findViewById(R.id.item_progress_fulltext);
			fullText.setTextColor(getResources().getColorStateList(R.color.item_progress));
			fullText.setShadowLayer(0, 0, 0, 0);
			fullText.setVisibility(View.VISIBLE);
			fullText.setText(R.string.messages_search);
			setBoldTypeface(fullText);

			// Hides the progress part of the inflated layout, so the extra row shows only its
			// text.
			mViewMsg.findViewById(R.id.item_progress_layout).setVisibility(View.GONE);
		}

		public void clear() {
			mList.clear();
			notifyDataSetChanged();
		}

		public void add(List<Object> list) {
			mList.addAll(mList.size(), list);
			notifyDataSetChanged();
		}

		public int getCount() {
			return super.getCount() + 1;
		}

		public int getItemViewType(int position) {
			// Type 1 marks the extra last row, and type 0 marks result rows; getViewTypeCount
			// reports both types.
			return position == getCount() - 1 ? 1 : 0;
		}
		
		public int getViewTypeCount() {
			return 2;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (getItemViewType(position) == 1) {
				view = mViewMsg;
			} else {
				if (convertView == null) {
					convertView = newView();
				}
				BaseProfileListActivity.ViewCache cache = (BaseProfileListActivity.ViewCache) convertView.getTag();

				final Object object = mList.get(position);
				if (object instanceof Profile) {
					Profile profile = (Profile) object;
					cache.mName.setText(profile.getFullName());

					if (profile.isOnline()) {
						cache.mOnline.setVisibility(View.VISIBLE);
					} else {
						cache.mOnline.setVisibility(View.INVISIBLE);
					}

					// Avatars need file storage; without it, the row is returned with only its
					// name and online state set.
					if (!mFileLoader.hasStorage()) {
						return convertView;
					}
					setAvatar(cache.mIcon, profile);

				} else if (object instanceof Chat) {
					Chat chat = (Chat) object;
					cache.mName.setText(chat.getTitle());
					cache.mOnline.setVisibility(View.INVISIBLE);
					// Chat rows use a fixed group icon instead of an avatar.
					cache.mIcon.setImageResource(R.drawable.ic_chat_multi);
				}
				view = convertView;
			}
			return view;
		}
		
		public View newView() {
			 View view = setContactViewCache(mInflater.inflate(R.layout.item_contact, null));
			 BaseProfileListActivity.ViewCache cache = (BaseProfileListActivity.ViewCache) view.getTag();
			 // Hides the section header of the contact layout, which this list does not use.
			 cache.mSection.setVisibility(View.GONE);
			 return view;
		  }
		
	}
	
	/**
	 * Fetches one page of messages matching the search text and caches their senders' profiles in
	 * the database and in mProfileMap.
	 */
	private class SearchMessageLoaderTask extends AsyncTask<Void, Void, VkontakteException> {

		private LinkedList<Message> mFoundMessages;
		private String mSearchLine;
		private int mOffset;

		protected void onPreExecute() {
			mSearchLine = mSearchText.getText().toString();
			// The offset is the number of messages already loaded. For example, after 40 messages,
			// this requests 20 starting at 40.
			if(mSearchMessageAdapter == null){
				mOffset = 0;
			} else {
				mOffset = mSearchMessageAdapter.getCount(); 
			}
		}

		@Override
		protected VkontakteException doInBackground(Void... params) {
			VkontakteException exception = null;

			try {
				MessageStruct messageStruct = mApp.getVkApi().getSearchMessages(mSearchLine, mOffset, ONE_ITERATION_SIZE);
				mFoundMessages = (LinkedList<Message>) messageStruct.mMessageList;
				// Compares the total with the count before this page is appended. With a total of
				// 45, the page at offset 40 brings 5 messages, and only the next request, at
				// offset 45, sets the flag.
				if(mSearchMessageAdapter != null && messageStruct.mTotalCount <= mSearchMessageAdapter.getCount()){
					mSearchMessageAdapter.mEndOfSearchList = true;
				}
				if(messageStruct.mProfileList != null && !messageStruct.mProfileList.isEmpty()){
					// Stores the returned profiles, then reads each one back as a QProfileAdapter
					// into the map the rows bind from.
					ProfileAdapter.add(TabMessagesActivity.this, messageStruct.mProfileList, 0);
					for (Profile profile : messageStruct.mProfileList) {
						QProfileAdapter user = QProfileAdapter.find(TabMessagesActivity.this, profile.getId());
						if (user != null) {
							mProfileMap.put(user.getId(), user);
						}
					}
				}
			} catch (VkontakteException e) {
				exception = e;
			}
			return exception;
		}

		protected void onPostExecute(VkontakteException exception) {
			mSearchMessageLoaderTask = null;
			if(mSearchMessageAdapter != null){
				String searchLine = mSearchText.getText().toString();
				if (!TextUtils.isEmpty(searchLine)) {
					// Reruns with the new text instead of appending stale results.
					if (!mSearchLine.equals(searchLine)) {
						mSearchMessageLoaderTask = new SearchMessageLoaderTask();
						mSearchMessageLoaderTask.execute();
					} else {
						if (!isFinishing()) {
							if (exception != null) {
								onProcessResult(exception);
							}
							if (mFoundMessages != null) {
								mSearchMessageAdapter.add(mFoundMessages);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Thread that walks the dialog cursor in batches of user ids, queries the profiles table for
	 * each batch and puts every profile into mProfileMap. It closes its cursor in all cases and
	 * stops early when the activity is finishing.
	 */
	private class ProfilesLoaderTask extends Thread {
		
		private int mUserIdIndex;
		private Cursor mCursor;
		
		public ProfilesLoaderTask(Cursor cursor){
			this.mCursor = cursor;
			// The column index is read once here; getNextSelection reads it for each row.
			this.mUserIdIndex = cursor.getColumnIndex("userid");
		}
		
		@Override
		public void run(){
			Log.i(TAG,"[Begin] profile caching");
			String selection = null;
			try {
				do{
					selection = getNextSelection();
					if(selection == null) break;
					Cursor cursor = getContentResolver().query(
			        		DatabaseProvider.PROFILES_URI, 
			        		QProfileAdapter.PROJECTION, 
			        		selection, 
			        		null, 
			        		null);
					if(cursor != null){
						try{
							while(cursor.moveToNext()){
								QProfileAdapter user = new QProfileAdapter(cursor);
								mProfileMap.put(user.getId(), user);
							}
						} finally {
							try {
								cursor.close();
							} catch (Exception e) {}
						}
					}
					// Checked after each batch, so a finishing activity stops the walk; the
					// finally block still closes mCursor.
					if(isFinishing()){
						return;
					}
				} while(true);
			} finally {
				try{ 
					mCursor.close(); 
				} catch (Exception e) {}
			}
			Log.i(TAG,"[End] profile caching");
			// The rows bound before the names arrived are bound again with them.
			mListView.post(new Runnable() {
				public void run() {
					mListView.notifyDataSetChanged();
				}
			});
		}
		
		/* Builds an IN(...) selection for the next batch of user ids. */
		private String getNextSelection(){
			int count = 0;
			StringBuffer buff = new StringBuffer("uid")
				.append(" IN(");
			if(mCursor.isLast()) return null;
			while(count < ONE_ITERATION_SIZE && mCursor.moveToNext()){
				count++;
				buff.append(mCursor.getLong(mUserIdIndex)).append(',');
				if(isFinishing()) return null;
			}
			if(count == 0) return null;
			buff.setCharAt(buff.length() - 1, ')');
			return buff.toString();
		}
	}

	/**
	 * A drawer pull starts a full refresh, not a page load.
	 */
	private class OnRefreshListener implements TopSlidingDrawer.OnRefreshListener {

		@Override
		public void onRefresh() {
			startDialogsLoaderTask(false);
		}

	}
	
	/**
	 * A refresh clears mLoadingError so paging can resume; page loads leave it set. While a loader
	 * runs, a new request of either kind is dropped.
	 */
	private void startDialogsLoaderTask(boolean moreDialogs){
		Log.e(TAG, "startDialogsLoaderTask");
		if (!moreDialogs) {
			mLoadingError = false;
		}
		if (mDialogsLoaderTask == null){
			mDialogsLoaderTask = new DialogsLoaderTask(moreDialogs);
			// onCreate reads the last timestamp recorded for the refresh.
			mDialogsLoaderTask.execute(moreDialogs ? ProcessManager.PROCESS_DIALOGS_MORE_PID
					: ProcessManager.PROCESS_DIALOGS_PID);
		}
	}
	
	/**
	 * Runs the dialogs process for the id passed to execute, after making sure friends and the own
	 * profile are stored, then updates the paging flags and re-queries the list.
	 */
	private class DialogsLoaderTask extends ProcessLoaderTask {
		
		boolean mLoadMore;

		public DialogsLoaderTask(boolean loadMore) {
			mLoadMore = loadMore;
		}

		protected void onPreExecute() {
			// A refresh that the drawer did not start, such as one started elsewhere, still shows
			// the drawer.
			if (!mLoadMore && !mSlidingDrawer.isSlidingShow()) {
				mSlidingDrawer.performRefresh();
			}
		}

		@Override
		protected void onProgressUpdate(Process.ResultInfo... infos) {
			// Each progress report rebinds the rows, so data written during the process shows up.
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}

		protected Process.ResultInfo doInBackground(Integer... params) {
			final ProcessManager processManager = mApp.getProcessManager();
			// With at most one stored profile, loads the friends and polls until that process
			// finishes or the activity does.
			if (ProfileAdapter.getCount(TabMessagesActivity.this) <= 1) {
				processManager.startProcess(ProcessManager.PROCESS_FRIENDS_PID);
				Process.ResultInfo info = new Process.ResultInfo();
				do {
					int result = processManager.getProcessResult(ProcessManager.PROCESS_FRIENDS_PID, info);
					if (result == Process.RESULT_FINISHED) {
						break;
					}
				} while (!isFinishing());
			}
			// Tries the database first, then fetches the profile from the network, stores it and
			// reads it back. A failure is reported on the UI thread and leaves mUserProfile null.
			if(mUserProfile == null){
				long myUserId = mApp.getVkApi().getUserId();
				mUserProfile = ProfileAdapter.find(TabMessagesActivity.this, myUserId);
				if(mUserProfile == null){
					try {
						Profile profile = getVkApi().getProfile(myUserId);
						ProfileAdapter.add(TabMessagesActivity.this, profile, 4);
						mUserProfile = ProfileAdapter.find(TabMessagesActivity.this, myUserId);
					} catch (final VkontakteException e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							public void run() {
								onProcessResult(e);
							}
						});
					}
				}
			}
			// The base task performs the process work for the given id.
			return super.doInBackground(params);
		}

		protected void onPostExecute(Process.ResultInfo info) {
			// Cleared first, so the re-query below or a later scroll can start the next load.
			mDialogsLoaderTask = null;
			if (!isFinishing()) {
				// Code -8 ends paging. Any other non-zero code is shown as an error and stops
				// paging until the next refresh. Code 0 changes neither flag.
				if (info.mCode == -8) {
					mEndOfList = true;
				} else if (info.mCode != 0) {
					onProcessResult((VkontakteException) info.mData);
					mLoadingError = true;
				}
				// Only a refresh opened the drawer, so only a refresh closes it.
				if (!mLoadMore) {
					mSlidingDrawer.onRefreshCompleted();
				}
				onDataSetChanged();
			}
		}
	}
	
	/**
	 * Applies the current search text. Empty text restores the dialog adapter, its click listener
	 * and the drawer, and drops the search adapter so pending results are discarded. Otherwise it
	 * shows an emptied dialog search adapter, disables the drawer and starts the search.
	 */
	private class SearchFilter implements Runnable {

		public void run() {
			String s = mSearchText.getText().toString();
			if (TextUtils.isEmpty(s)) {
				mListView.setAdapter(mAdapter);
				mListView.invalidate();
				mListView.setOnItemClickListener(mOnDialogItemClick);
				mSearchDialogAdapter = null;
				mSlidingDrawer.setDisable(false);
			} else {
				if (mSearchDialogAdapter != null) {
					mSearchDialogAdapter.clear();
				} else {
					mSearchDialogAdapter = new SearchDialogAdapter(new LinkedList<Object>());
				}
				mListView.setAdapter(mSearchDialogAdapter);
				mSlidingDrawer.setDisable(true);
				mListView.setOnItemClickListener(mOnSearchDialogItemClick);
				startSearchDialogLoaderTask();
			}
			// Runs on every switch between the dialog list and search results.
			clearAvatarCache();
		}
	}
	
	/**
	 * Positions include the search header. With 2 results the wrapped count is 4: results sit at 1
	 * and 2, and the last position, 3, opens the message search.
	 */
	AdapterView.OnItemClickListener mOnSearchDialogItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			
			if (position == adapter.getCount() - 1) {
				if (mSearchMessageAdapter != null) {
					// Existing results are cleared, which also resets the end flag, so the message
					// search starts again from offset 0.
					mSearchMessageAdapter.clear();
				} else {
					mSearchMessageAdapter = new SearchMessageAdapter(new LinkedList<Message>());
				}
				mSlidingDrawer.setDisable(true);
				mListView.setAdapter(mSearchMessageAdapter);
				mListView.setOnItemClickListener(mOnSearchMessageItemClick);
				startSearchMessageLoaderTask();
			} else {
				Intent intent = new Intent(TabMessagesActivity.this, VKDialogActivity.class);

				long sourceId = 0;
				Object object = mSearchDialogAdapter.mList.get(position - 1);
				int type = 0;
				if (object instanceof Profile) {
					Profile profile = (Profile) object;
					type = 1;
					sourceId = profile.getId();
				} else if (object instanceof Chat) {
					Chat chat = (Chat) object;
					type = 2;
					sourceId = chat.getChatId();
				}

				// Objects that are neither a Profile nor a Chat leave the id at 0, and nothing
				// opens.
				if (sourceId > 0) {
					intent.putExtra(VKDialogActivity.EXTRA_SOURCE_ID, sourceId);
					intent.putExtra(VKDialogActivity.EXTRA_TYPE, type);
					TabMessagesActivity.this.startActivity(intent);
				}
			}
		}
	};
	
	/**
	 * Pages message search results and binds them with the same row layout as the dialog list.
	 */
	private class SearchMessageAdapter extends ArrayAdapter<Message> {
		
		private LinkedList<Message> mList;
		/**
		 * Set by the loader thread when the total is reached; clear() resets it.
		 */
		private boolean mEndOfSearchList;

		public SearchMessageAdapter(LinkedList<Message> objects) {
			super(TabMessagesActivity.this, 0, objects);
			this.mList = objects;
		}

		public void clear() {
			mList.clear();
			mEndOfSearchList = false;
			notifyDataSetChanged();
		}

		public void add(List<Message> list) {
			mList.addAll(mList.size(), list);
			notifyDataSetChanged();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Loading the next page starts when the last row is bound. For example, with 20
			// messages, position 19 triggers it. The first page comes from the click that opens
			// this adapter.
			if (position > (getCount() - 2) && !mEndOfSearchList) {
				TabMessagesActivity.this.startSearchMessageLoaderTask();
			}
			View view = convertView;
			if (view == null) {
				view = newView();
			}
			MessageViewCache cache = (MessageViewCache) view.getTag();

			final Message message = mList.get(position);

			long id = message.getUserId();
			QProfileAdapter user = mProfileMap.get(id);
			if (user != null) {
				cache.mName.setText(user.getFullName());
				if (mVKCache.isOnline(user.getId()) && message.getChatId() == 0) {
					cache.mOnline.setVisibility(View.VISIBLE);
				} else {
					cache.mOnline.setVisibility(View.GONE);
				}
				setAvatar(cache.mAvatar, user);
			} else {
				cache.mName.setText(R.string.msg_profile_loading);
				cache.mOnline.setVisibility(View.GONE);
				cache.mAvatar.setImageResource(R.drawable.contact_no_photo);
			}
			cache.mDate.setText(DateHelper.getDialogsDate(TabMessagesActivity.this, message.getTimestamp()));

			if (message.getChatId() > 0) {
				cache.mName.setText(message.getTitle());
				cache.mChatIcon.setVisibility(View.VISIBLE);
			} else {
				cache.mChatIcon.setVisibility(View.GONE);
			}

			if (!message.isOut()) {
				cache.mMessageIn.setVisibility(View.VISIBLE);
				cache.mMessageOut.setVisibility(View.GONE);
				cache.mMessageIn.setText(Html.fromHtml(message.getMessage()));
				if (message.isRead()) {
					view.setBackgroundResource(R.drawable.bg_read_message_item);
				} else {
					view.setBackgroundResource(R.drawable.bg_unread_message_item);
				}
				// These messages come from the API, not a cursor, so the mask is computed from the
				// Message itself.
				attachments(cache.mMessageIn, MessageAdapter.getAttachMask(message), message);
				cache.mSenderAvatar.setVisibility(View.GONE);
			} else {
				cache.mMessageIn.setVisibility(View.GONE);
				cache.mMessageOut.setVisibility(View.VISIBLE);
				cache.mMessageOut.setText(Html.fromHtml(message.getMessage()));
				view.setBackgroundResource(R.drawable.bg_read_message_item);
				
				if (message.isRead()) {
					cache.mMessageOut.setBackgroundResource(R.drawable.bg_read_out_message);
				} else {
					cache.mMessageOut.setBackgroundResource(R.drawable.bg_unread_out_message);
				}
				
				cache.mSenderAvatar.setVisibility(View.VISIBLE);
				
				if(mUserProfile == null){
					mUserProfile = ProfileAdapter.find(TabMessagesActivity.this, mApp.getVkApi().getUserId());
				}
				
				if(mUserProfile != null){
					setAvatar(cache.mSenderAvatar, mUserProfile);
				} else {
					cache.mSenderAvatar.setImageResource(R.drawable.contact_no_photo);
				}
				attachments(cache.mMessageOut, MessageAdapter.getAttachMask(message), message);
			}
			
			return view;
		}

		public View newView() {
			View view = mInflater.inflate(R.layout.item_tab_messages, null);

			MessageViewCache cache = new MessageViewCache();
			cache.mAvatar = (ImageView) view.findViewById(R.id.item_message_avatar);
			cache.mChatIcon = (ImageView) view.findViewById(R.id.item_message_chat_icon);
			cache.mDate = (TextView) view.findViewById(R.id.item_message_date);
			cache.mName = (TextView) view.findViewById(R.id.item_message_user_name);
			cache.mOnline = (ImageView) view.findViewById(R.id.item_message_user_online);
			cache.mSenderAvatar = (ImageView) view.findViewById(R.id.item_message_sender_avatar);
			cache.mMessageIn = (TextView) view.findViewById(R.id.item_message_message_text_in);
			cache.mMessageOut = (TextView) view.findViewById(R.id.item_message_message_text_out);
			
			setBoldTypeface(cache.mName);
			setNormalTypeface(cache.mDate, cache.mMessageIn, cache.mMessageOut);

			view.setTag(cache);
			return view;
		}
	}
	
	AdapterView.OnItemClickListener mOnSearchMessageItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			
			// Subtracts one because the search header takes the first position.
			final Message message = mSearchMessageAdapter.mList.get(position - 1);
			Log.e(TAG, "mOnSearchMessageItemClick " + message.getUserId()+" "+message.getMessage());
			Intent intent = new Intent(TabMessagesActivity.this, SingleMessageActivity.class);
			intent.putExtra(SingleMessageActivity.EXTRA_USER_ID, message.getUserId());
			intent.putExtra(SingleMessageActivity.EXTRA_MSG_DATE, message.getTimestamp());
			intent.putExtra(SingleMessageActivity.EXTRA_MSG_TEXT, message.getMessage());
			TabMessagesActivity.this.startActivity(intent);
		}
	};
	
	/**
	 * Profiles keyed by user id. It is written from ProfilesLoaderTask and the message search
	 * background work and read on the UI thread by the adapters, hence the concurrent map.
	 */
	private final ConcurrentHashMap<Long, QProfileAdapter> mProfileMap = new ConcurrentHashMap<Long, QProfileAdapter>();
	
}
