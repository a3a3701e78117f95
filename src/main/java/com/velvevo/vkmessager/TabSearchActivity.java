/*
 * Shows a tab that lists stored profiles of types 2 and 5 under section headings, and switches to
 * an online people search when the user types into the list header. onCreate builds the list and
 * loads the local cursor through onDataSetChanged. When the data is stale, it starts
 * MainLoaderTask, which runs the friend-requests process and then the suggestion process,
 * reloading the cursor after each. FilterRunnable, run through SearchWatcher, swaps the list to a
 * SearchAdapter and starts SearchLoaderTask, which fetches results in pages of 50. A non-null
 * mSearchAdapter marks search mode for the refresh, click and loader code, and the two task fields
 * stop a second run while one is active.
 */
package com.velvevo.vkmessager;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.velvevo.common.views.RefreshListView;
import com.velvevo.common.views.SearchWatcher;
import com.velvevo.common.views.TopSlidingDrawer;
import com.velvevo.vkmessager.api.VkontakteException;
import com.velvevo.vkmessager.api.data.IProfile;
import com.velvevo.vkmessager.api.data.Profile;
import com.velvevo.vkmessager.api.engine.Process.ResultInfo;
import com.velvevo.vkmessager.api.engine.ProcessManager;
import com.velvevo.vkmessager.database.DatabaseProvider;
import com.velvevo.vkmessager.database.ProfileAdapter;
import com.velvevo.vkmessager.database.QProfileAdapter;

import java.util.LinkedList;
import java.util.List;

public class TabSearchActivity extends BaseProfileListActivity {
	private static final String TAG = "TabSearchActivity";

	/**
	 * Request code for RequestActivity; only a RESULT_OK reply under this code reloads the local
	 * list.
	 */
	private static final int REQEST_CODE_DB_PROFILE = 1;
	/**
	 * Page size for one search request; a page of exactly this size means more results may exist.
	 */
	private static final int ONE_ITERATION_SIZE = 50;

	// widgets
	private EditText mSearchView;
	private TextView mHelpView;
	private TopSlidingDrawer mSlidingDrawer;

	// adapter
	private CommonAdapter mCommonAdapter;
	private SearchAdapter mSearchAdapter;

	// task
	private MainLoaderTask mMainLoaderTask;
	private SearchLoaderTask mSearchLoaderTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		// ui
		// set custom font to all views
		TextView titleView = (TextView) findViewById(R.id.act_search_title);
		setBoldTypeface(titleView);

		mSlidingDrawer = (TopSlidingDrawer) findViewById(R.id.act_search_sliding_drawer);
		mSlidingDrawer.setOnRefreshListener(new OnRefreshListener());

		// mListView must exist before onDataSetChanged attaches the adapter to it.
		mListView = (RefreshListView) mSlidingDrawer
				.findViewById(R.id.act_search_list);
		mListView.setOnItemClickListener(new OnItemClickListener());

		// list view item header
		View header = getLayoutInflater().inflate(R.layout.header_search_list,
				null);
		mSearchView = (EditText) header
				.findViewById(R.id.act_search_search_line);
		mHelpView = (TextView) header.findViewById(R.id.act_search_search_help);

		setNormalTypeface(mSearchView, mHelpView);
		setBoldTypeface((TextView) findViewById(R.id.act_search_title));

		Watcher watcher = new Watcher();
		mSearchView.addTextChangedListener(watcher);
		mSearchView.setOnTouchListener(watcher);

		// The header takes list position 0, so the click listener subtracts one from every
		// position. Older Android versions require headers to be added before setAdapter, which
		// onDataSetChanged calls next.
		mListView.addHeaderView(header);
		mListView.setItemsCanFocus(true);

		// main data
		onDataSetChanged();

		// hot start
		long time = mApp.getProcessManager().getLastProcessTimestamp(ProcessManager.PROCESS_SUGGESTION_PID);
		long currentTime = System.currentTimeMillis();

		boolean needUpdate = ((VKMessagerActivity) getParent())
				.getNeedChildUpdate();

		// Refresh when the parent tab asks for it, when the last run is older than 30 minutes, or
		// when there is nothing local to show.
		if (needUpdate || currentTime - time > Configuration.SUGGESTIONS_DATA_VALID_PERIOD
				|| mCommonAdapter.getCount() == 0) {
			Log.i(TAG, "Expired data " + time + "#" + currentTime);
			// Puts the drawer into its refreshing state; MainLoaderTask.onPreExecute then sees it
			// showing and does not trigger it a second time.
			mSlidingDrawer.performRefresh();
			startMainLoaderTask();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cursor belongs to the adapter, so it is closed here; any error on close is ignored
		// so teardown goes on.
		if (mCommonAdapter != null) {
			try {
				mCommonAdapter.getCursor().close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQEST_CODE_DB_PROFILE:
			if (resultCode == RESULT_OK) {
				onDataSetChanged();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// ============================
	// Custom methods
	// ============================

	private void onDataSetChanged() {
		// Sorting by type puts every type 2 row before every type 5 row, and CommonAdapter's
		// section headings depend on that order.
		Cursor cursor = getContentResolver().query(DatabaseProvider.PROFILES_URI,
				QProfileAdapter.PROJECTION,
				"type=2 OR type=5", null, "type ASC");
		if (mCommonAdapter != null) {
			// The old cursor is fetched before the swap so it can still be closed afterwards.
			Cursor oldCursor = mCommonAdapter.getCursor();
			mCommonAdapter.changeCursor(cursor);
			if (oldCursor != null) {
				try {
					oldCursor.close();
				} catch (Exception e) {
				}
			}
		} else {
			mCommonAdapter = new CommonAdapter(cursor);
			mListView.setAdapter(mCommonAdapter);
		}
	}

	private void startMainLoaderTask() {
		// Only one main load runs at a time; onPostExecute clears the field. The friend-requests
		// id passed here is run first, and the suggestion process follows it inside
		// doInBackground.
		if (mMainLoaderTask == null) {
			mMainLoaderTask = new MainLoaderTask();
			mMainLoaderTask.execute(ProcessManager.PROCESS_FRIEND_REQUESTS_PID);
		}
	}

	private void startSearchLoaderTask() {
		// A call made while a search is running is dropped, but SearchLoaderTask.onPostExecute
		// restarts the search if the text has changed meanwhile.
		if (mSearchLoaderTask == null) {
			mSearchLoaderTask = new SearchLoaderTask();
			mSearchLoaderTask.execute();
		}
	}

	// ============================
	// Inner class
	// ============================

	private class OnRefreshListener implements
			TopSlidingDrawer.OnRefreshListener {

		@Override
		public void onRefresh() {
			// In search mode there is nothing to refresh, so the drawer's refresh ends at once.
			if (mSearchAdapter != null) {
				mSlidingDrawer.onRefreshCompleted();
			} else {
				startMainLoaderTask();
			}
		}

	}

	private class Watcher extends SearchWatcher {

		public Watcher() {
			super(mSearchView, new FilterRunnable(), 1000);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// On the first edit, the search field is fixed at its current pixel height, so it does
			// not resize when the help text is removed.
			if (mHelpView.getVisibility() == View.VISIBLE) {
				ViewGroup.LayoutParams params = mSearchView.getLayoutParams();
				if (params != null) {
					params.height = mSearchView.getHeight();
					mSearchView.setLayoutParams(params);
				}
				mHelpView.setVisibility(View.GONE);
			}
		}

	}

	private class FilterRunnable implements Runnable {

		@Override
		public void run() {
			String line = mSearchView.getText().toString();
			if (TextUtils.isEmpty(line)) {
				// empty query: show the local list again
				mListView.setAdapter(mCommonAdapter);
				mHelpView.setVisibility(View.VISIBLE);
				// Setting this to null returns refresh, clicks and any pending SearchLoaderTask
				// result to local mode.
				mSearchAdapter = null;
				mSlidingDrawer.setDisable(false);
			} else {
				if (mSearchAdapter != null) {
					// Clearing the reused adapter makes the next SearchLoaderTask start at offset
					// 0 for the new query.
					mSearchAdapter.clear();
				} else {
					mSearchAdapter = new SearchAdapter(
							new LinkedList<Profile>());
					mListView.setAdapter(mSearchAdapter);
					if (mSlidingDrawer.isSlidingShow()) {
						mSlidingDrawer.onRefreshCompleted();
					}
					// Pull-to-refresh is disabled while search results are shown and enabled again
					// when the query is emptied.
					mSlidingDrawer.setDisable(true);
				}
				startSearchLoaderTask();
			}
			clearAvatarCache();
		}
	}

	private class MainLoaderTask extends ProcessLoaderTask {
		@Override
		protected void onPreExecute() {
			if (!mSlidingDrawer.isSlidingShow()) {
				mSlidingDrawer.performRefresh();
			}
		}

		@Override
		protected void onProgressUpdate(ResultInfo... infos) {
			// A non-zero code means the process failed, and the exception is carried in mData.
			if (infos[0].mCode != 0) {
				onProcessResult((VkontakteException) infos[0].mData);
			} else {
				onDataSetChanged();
			}
		}

		/**
		 * Runs the requested process and publishes its result so the list redraws part-way
		 * through. It then runs the suggestion process and hands that result to onPostExecute. That
		 * process is also the one whose timestamp onCreate checks for expiry.
		 */
		@Override
		protected ResultInfo doInBackground(Integer... params) {
			ResultInfo info = super.doInBackground(params);
			publishProgress(info);
			return super.doInBackground(ProcessManager.PROCESS_SUGGESTION_PID);
		}

		@Override
		protected void onPostExecute(ResultInfo info) {
			// Cleared before the isFinishing check, so the guard in startMainLoaderTask is reset
			// even while the activity closes.
			mMainLoaderTask = null;
			if (isFinishing())
				return;
			if (info.mCode != 0) {
				onProcessResult((VkontakteException) info.mData);
			}
			// The refresh ends and the list reloads even after an error, so whatever was stored is
			// still shown.
			mSlidingDrawer.onRefreshCompleted();
			onDataSetChanged();
		}
	}

	private class SearchLoaderTask extends
			AsyncTask<Void, Void, VkontakteException> {
		/**
		 * These are set in onPreExecute on the UI thread, so doInBackground never reads the
		 * EditText.
		 */
		private String mSearchLine;
		private int mOffset;
		private List<Profile> mFoundProfiles;

		@Override
		protected void onPreExecute() {
			// The offset is the number of people already shown, without the progress row, so "load
			// more" asks for the next page. A new query begins at 0 because FilterRunnable clears
			// the adapter first.
			mSearchLine = mSearchView.getText().toString();
			if (mSearchAdapter == null) {
				mOffset = 0;
			} else {
				mOffset = mSearchAdapter.mList.size();
			}
			// The spinner text reads "loading" when results are already listed and "searching"
			// otherwise; showProgress then appends the progress row.
			mSearchAdapter.setProgressMode(true);
			mSearchAdapter.showProgress(true);
		}

		@Override
		protected VkontakteException doInBackground(Void... params) {
			try {
				// When the call throws, mFoundProfiles stays null and the exception becomes the
				// task result.
				mFoundProfiles = mApp.getVkApi().getSearchProfiles(mSearchLine,
						mOffset, ONE_ITERATION_SIZE);
			} catch (VkontakteException e) {
				return e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(VkontakteException result) {
			if (isFinishing())
				return;
			mSearchLoaderTask = null;
			// The user has returned to local mode, so these results are dropped.
			if (mSearchAdapter == null) {
				return;
			}

			// The text is compared with the query this task used. Example: the user searches "an",
			// then types "ann" while it runs; the "an" results are discarded and a new task for
			// "ann" begins.
			String searchLine = mSearchView.getText().toString();
			if (TextUtils.isEmpty(searchLine)) {
				return;
			} else if (!mSearchLine.equals(searchLine)) {
				startSearchLoaderTask();
			} else {
				if (result != null) {
					onProcessResult(result);
				}

				// A full page, for example 50 of 50, keeps the row as a tap-to-load button. A
				// short page such as 37, or an empty one, removes it because nothing more is
				// expected.
				if (mFoundProfiles != null) {
					mSearchAdapter.add(mFoundProfiles);
					if (mFoundProfiles.size() > 0
							&& mFoundProfiles.size() == ONE_ITERATION_SIZE) {
						mSearchAdapter.setProgressMode(false);
					} else {
						mSearchAdapter.showProgress(false);
					}
				} else {
					// On failure, the error has already been reported, and the progress row is
					// removed.
					mSearchAdapter.showProgress(false);
				}
			}
		}
	}

	// ============================
	// Inner Adapter class
	// ============================

	private class CommonAdapter extends ResourceCursorAdapter {
		/**
		 * Row positions are tracked across bindView calls to decide where the "maybe friends"
		 * heading goes. changeCursor resets them to -1 because they refer to the old cursor.
		 */
		private int mSuggestionFirstPosition = -1;
		private int mLastFriendRequestPosition = -1;

		public CommonAdapter(Cursor cursor) {
			super(TabSearchActivity.this, R.layout.item_contact, cursor);
		}

		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			mSuggestionFirstPosition = -1;
			mLastFriendRequestPosition = -1;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			QProfileAdapter user = new QProfileAdapter(cursor);
			ViewCache cache = (ViewCache) view.getTag();

			cache.mName.setText(user.getFullName());

			if (user.isOnline()) {
				cache.mOnline.setVisibility(View.VISIBLE);
			} else {
				cache.mOnline.setVisibility(View.INVISIBLE);
			}

			// Row 0 always gets a heading that matches its type. Later rows are handled as in this
			// example with types 2,2,5,5: row 1 is type 2 and raises mLastFriendRequestPosition to
			// 1. Row 2 equals 1 + 1, so it becomes the first suggestion and gets the heading. Row
			// 3 does not match that position, so its heading is hidden.
			int pos = cursor.getPosition();
			if (pos == 0) {
				if (user.getType() == 2) {
					cache.mSection.setText(R.string.search_friend_requests);
					if (mLastFriendRequestPosition == -1) {
						mLastFriendRequestPosition = 0;
					}
				} else {
					cache.mSection.setText(R.string.search_maybe_friends);
					mSuggestionFirstPosition = 0;
				}
				cache.mSection.setVisibility(View.VISIBLE);
			} else {
				if (mSuggestionFirstPosition != -1) {
					if (mSuggestionFirstPosition == pos) {
						cache.mSection.setVisibility(View.VISIBLE);
						cache.mSection
								.setText(R.string.search_maybe_friends);
					} else {
						cache.mSection.setVisibility(View.GONE);
					}
				} else if (user.getType() == 2) {
					if (pos > mLastFriendRequestPosition) {
						mLastFriendRequestPosition = pos;
					}
					cache.mSection.setVisibility(View.GONE);
				} else if (pos == mLastFriendRequestPosition + 1) {
					mSuggestionFirstPosition = pos;
					cache.mSection.setText(R.string.search_maybe_friends);
					cache.mSection.setVisibility(View.VISIBLE);
				} else {
					cache.mSection.setVisibility(View.GONE);
				}
			}

			// Avatars are loaded only when the file loader reports that storage is available.
			if (!mFileLoader.hasStorage()) {
				return;
			}
			setAvatar(cache.mIcon, user);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// setContactViewCache attaches the ViewCache tag that bindView reads.
			return setContactViewCache(super.newView(context, cursor, parent));
		}
	}

	// search adapter
	private class SearchAdapter extends ArrayAdapter<Profile> {
		/**
		 * This is the same list object handed to ArrayAdapter, so edits made through mList change
		 * what super.getCount and getItem see.
		 */
		private LinkedList<Profile> mList;
		private LayoutInflater mLayoutInflater;

		/**
		 * A single progress view is inflated once and returned for the trailing row every time.
		 */
		private View mProgress;
		private TextView mProgressText;
		private View mProgressImage;
		private boolean mShowProgressBar;

		public SearchAdapter(LinkedList<Profile> objects) {
			// getView is overridden and never calls super, so the resource id passed here is not
			// used for inflation.
			super(TabSearchActivity.this, R.id.contact_name, objects);
			mList = objects;
			mLayoutInflater = getLayoutInflater();

			// add progress bar as last element
			mProgress = mLayoutInflater.inflate(R.layout.item_progress, null);

			mProgressImage = mProgress.findViewById(R.id.item_progress);
			mProgressText = (TextView) mProgress
					.findViewById(R.id.item_progress_text);
			setBoldTypeface(mProgressText);

			// Tapping the row loads the next page, and the offset comes from the current list
			// size.
			mProgress.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// load more
					startSearchLoaderTask();
				}
			});
		}

		@Override
		public void clear() {
			mList.clear();
			notifyDataSetChanged();
		}

		public void add(List<Profile> objects) {
			mList.addAll(mList.size(), objects);
			notifyDataSetChanged();
		}

		public void setProgressMode(boolean progressMode) {
			if (progressMode) {
				mProgressImage.setVisibility(View.VISIBLE);
				if (mList.size() > 0) {
					mProgressText.setText(R.string.progress_data_loading);
				} else {
					mProgressText.setText(R.string.progress_data_searching);
				}
			} else {
				mProgressImage.setVisibility(View.GONE);
				mProgressText.setText(R.string.progress_data_tab_to_loading);
			}
		}

		public void showProgress(boolean show) {
			mShowProgressBar = show;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// With 50 profiles and the progress row shown, this returns 51, and the row sits at
			// position 50.
			return mShowProgressBar ? super.getCount() + 1 : super.getCount();
		}

		@Override
		public int getItemViewType(int position) {
			// Type 1 is only the trailing progress row. Keeping two view types means a recycled
			// contact view is never handed to that slot, and the progress view is never handed to
			// a contact row.
			return mShowProgressBar && position == getCount() - 1 ? 1 : 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (getItemViewType(position) == 1) {
				return mProgress;
			}

			if (v == null) {
				v = newView();
			}
			IProfile user = getItem(position);
			ViewCache cache = (ViewCache) v.getTag();

			cache.mName.setText(user.getFullName());

			if (user.isOnline()) {
				cache.mOnline.setVisibility(View.VISIBLE);
			} else {
				cache.mOnline.setVisibility(View.INVISIBLE);
			}

			if (!mFileLoader.hasStorage()) {
				return v;
			}

			setAvatar(cache.mIcon, user);
			return v;
		}

		public View newView() {
			View view = mLayoutInflater.inflate(R.layout.item_contact, null);
			view = setContactViewCache(view);
			ViewCache cache = (ViewCache) view.getTag();
			// Search results have no section headings, so this is hidden once when the view is
			// created.
			cache.mSection.setVisibility(View.GONE);
			return view;
		}
	}

	private class OnItemClickListener implements
			android.widget.AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position - 1 skips the search header
			if (mSearchAdapter != null) {
				// The stored profile type decides the action. A profile not stored, or of type 5,
				// opens the request screen with type 5. Type 3 opens a dialog, and type 2 opens
				// the request screen with type 2.
				Profile user = mSearchAdapter.getItem(position - 1);
				ProfileAdapter dbUser = ProfileAdapter.find(
						TabSearchActivity.this, user.getId());
				if (dbUser == null || dbUser.getType() == 5) {
					startRequestActivity(user, 5);
				} else {
					if (dbUser.getType() == 3) {
						Intent intent = new Intent(TabSearchActivity.this,
								VKDialogActivity.class);
						intent.putExtra(VKDialogActivity.EXTRA_SOURCE_ID, dbUser.getId());
						intent.putExtra(VKDialogActivity.EXTRA_TYPE, 1);
						startActivity(intent);
					} else if (dbUser.getType() == 2) {
						startRequestActivity(user, 2);
					} else if (dbUser.getType() == 4) {
					}
				}
			} else {
				Cursor cursor = mCommonAdapter.getCursor();
				// Moves the cursor to the clicked row, minus the header, and opens the request
				// screen with that row's own type.
				cursor.moveToPosition(position - 1);
				QProfileAdapter user = new QProfileAdapter(cursor);
				startRequestActivity(user, user.getType());
			}
		}

		private void startRequestActivity(IProfile user, int type) {
			Intent intent = new Intent(TabSearchActivity.this,
					RequestActivity.class);
			intent.putExtra(RequestActivity.EXTRA_NAME, user.getFullName());
			intent.putExtra(RequestActivity.EXTRA_VK_ID, user.getId());
			intent.putExtra(RequestActivity.EXTRA_VK_PHOTO_URL, user.getPhotoMedRec());
			intent.putExtra(RequestActivity.EXTRA_VK_TYPE, type);
			// Started for a result so that a RESULT_OK reply reloads the local list in
			// onActivityResult.
			startActivityForResult(intent, REQEST_CODE_DB_PROFILE);
		}
	}
}
