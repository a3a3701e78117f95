/*
 * Lets the user pick one friend from the local profiles table and returns the friend's id as
 * EXTRA_PICKED_USER_ID with RESULT_OK, or RESULT_CANCELED when the top bar is tapped. The list
 * reads a cursor over profiles of type 3, minus any ids given in EXTRA_EXCLUDE_LIST, narrowed by
 * the search header's text once typing pauses. A background friends process refreshes the stored
 * data: each progress step only redraws the list, and its end rebuilds the cursor. Whenever the
 * cursor is replaced, the new one is installed before the old one is closed, and the adapter's
 * alphabet index is reset along with it.
 */
package com.velvevo.vkmessager;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.velvevo.common.views.RefreshListView;
import com.velvevo.vkmessager.api.VkontakteException;
import com.velvevo.vkmessager.api.engine.Process.ResultInfo;
import com.velvevo.vkmessager.api.engine.ProcessManager;
import com.velvevo.vkmessager.database.DatabaseProvider;
import com.velvevo.vkmessager.database.QProfileAdapter;

import java.util.Collections;
import java.util.LinkedList;

public class PickContactActivity extends BaseProfileListActivity {
	private static final String TAG = "PickContactActivity";
	/**
	 * Rows are grouped by rate first and then by name, and the letter sections in bindView depend
	 * on names arriving in sorted order.
	 */
	private static final String PROFILES_SORT_ORDER = "rate ASC,fullname ASC";
	public static final String EXTRA_PICKED_USER_ID = "com.velvevo.vkmessager.extra_picked_user_id";
	public static final String EXTRA_EXCLUDE_LIST = "com.velvevo.vkmessager.extra_exclude_list";
	private EditText mSearchView;

	private FriendLoaderTask mFriendLoaderTask;
	private ResourceCursorAdapter mAdapter;
	private Uri mUri;
	private String[] mProjection;
	private String mOrder;
	private String mSelection;
	private String[] mSelectionArgs;
	private String mFilterCondition;

	private String mExcludeIdsList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_contact);
		final Intent intent = getIntent();
		if (intent != null) {

			if (intent.hasExtra(EXTRA_EXCLUDE_LIST)) {
				// The exclude list is an id list in text form. It is parsed by toIdList, which
				// keeps only numeric parts.
				mExcludeIdsList = intent.getStringExtra(EXTRA_EXCLUDE_LIST);
			}

		}

		mListView = (RefreshListView) findViewById(R.id.act_contacts_list);
		final View header = getLayoutInflater().inflate(R.layout.item_search, null);
		// The header takes list position 0, which is why the click handler subtracts one before
		// moving the cursor.
		mListView.addHeaderView(header);
		mSearchView = (EditText) header.findViewById(R.id.act_search);
		mSearchView.addTextChangedListener(mOnSearchFilter);
		mLoaderHandler = new BaseProfileListActivity.ImageHandler();
		mListView.setOnItemClickListener(mOnItemClickListener);
		final TextView title = (TextView) findViewById(R.id.pick_activity_title);
		setBoldTypeface(title);
		findViewById(R.id.pick_top_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		// The adapter is built from the rows already stored before the loader starts, so the list
		// shows existing friends while the process runs.
		setAdapter();
		startFriendLoaderTask();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A filter still waiting would open a cursor that nothing closes.
		mListView.removeCallbacks(mFilterRunnable);
		if (mAdapter != null) {
			try {
				// Any failure while closing is ignored, including a cursor that changeCursor has
				// already closed.
				mAdapter.getCursor().close();
			} catch (Exception e) {}
		}
	}

	private Runnable mFilterRunnable = new Runnable() {

		@Override
		public void run() {
			// Runs on the UI thread after the debounce delay, rebuilds the search condition from
			// the current text, and requeries.
			final String f = mSearchView.getText().toString();
			if (TextUtils.isEmpty(f)) {
				mFilterCondition = null;
			} else {
				final StringBuffer buf = new StringBuffer("searchname");
				// Lowercases the text and doubles any single quotes, because the condition is
				// inlined into the SQL rather than bound: typing It's gives searchname like
				// '%it''s%'.
				buf.append(" like '%").append(f.toLowerCase().replace("'", "''")).append("%'");
				mFilterCondition = buf.toString();
			}
			onDataSetChanged();
		}
	};

	private TextWatcher mOnSearchFilter = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			// Each edit cancels the pending filter and schedules a new one, so the query runs only
			// after typing has paused for 300 ms.
			mListView.removeCallbacks(mFilterRunnable);
			mListView.postDelayed(mFilterRunnable, 300);
		}
	};

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final Cursor cursor = mAdapter.getCursor();
			// The search header occupies list position 0
			cursor.moveToPosition(position - 1);
			final QProfileAdapter data = new QProfileAdapter(cursor);
			Log.e(TAG, "onItemClick " + position + " " + data.getId());
			final Intent intent = new Intent();
			intent.putExtra(EXTRA_PICKED_USER_ID, data.getId());
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	private void startFriendLoaderTask() {
		// Only one loader runs at a time. onPostExecute clears the field, which allows a later
		// start.
		if (mFriendLoaderTask == null) {
			mFriendLoaderTask = new FriendLoaderTask();
			mFriendLoaderTask.execute(ProcessManager.PROCESS_FRIENDS_PID);
		}
	}

	private void onDataSetChanged() {
		if (mAdapter != null) {
			Log.d(TAG, "[TASK] recreate cursor");
			final Cursor old = mAdapter.getCursor();
			// The new cursor is installed before the old one is closed, so the adapter never binds
			// from a closed cursor. CursorAdapter.changeCursor also closes the old cursor itself,
			// and the catch absorbs any error from the second close.
			mAdapter.changeCursor(createCursor());
			try {
				old.close();
			} catch (Exception e) {}
		} else {
			// When no adapter exists because an earlier query returned null, the whole adapter is
			// rebuilt instead.
			setAdapter();
		}
	}

	private void setAdapter() {
		mUri = DatabaseProvider.PROFILES_URI;
		mProjection = QProfileAdapter.PROJECTION;
		mSelection = "type=?";
		if (!TextUtils.isEmpty(mExcludeIdsList)) {
			// Only parts that parse as numbers reach this inlined clause. If nothing parses, no
			// exclusion is added.
			final String excludeIds = toIdList(mExcludeIdsList);
			if (excludeIds != null) {
				mSelection += " AND uid not in " + excludeIds;
			}
		}
		// The only bound argument is the type 3 for type=?, so the inlined search condition must
		// add no placeholders.
		mSelectionArgs = new String[] {
			Integer.toString(3)
		};

		mOrder = PROFILES_SORT_ORDER;
		// The previous adapter is kept so that its cursor can be closed once the list has the new
		// adapter.
		final ResourceCursorAdapter tempAdapter = mAdapter;
		final Cursor cursor = createCursor();
		if (cursor != null) {
			mAdapter = new FriendsAdapter(this, cursor);
		} else {
			// A null cursor leaves no adapter and an empty list. The next onDataSetChanged call
			// retries through setAdapter.
			mAdapter = null;
		}
		mListView.setAdapter(mAdapter);
		if (tempAdapter != null) {
			try {
				tempAdapter.getCursor().close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Strips parentheses, splits on commas and keeps each part that parses as a long, rebuilding
	 * them into a parenthesized list. For example, "(12, x,34)" becomes "(12,34)". Returns null
	 * when no part parses, as with "a,b" or an empty string.
	 */
	private static String toIdList(String ids) {
		final StringBuilder buf = new StringBuilder();
		for (String part : ids.replace("(", "").replace(")", "").split(",")) {
			try {
				final long id = Long.parseLong(part.trim());
				buf.append(buf.length() == 0 ? "(" : ",").append(id);
			} catch (NumberFormatException e) {}
		}
		return buf.length() == 0 ? null : buf.append(")").toString();
	}

	private class FriendLoaderTask extends ProcessLoaderTask {

		@Override
		protected void onProgressUpdate(ResultInfo... values) {
			// Only redraws with the current cursor. The reset index lets sections be worked out
			// again from the refreshed rows.
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPostExecute(ResultInfo result) {
			// Clearing the field lets startFriendLoaderTask run a new loader later.
			mFriendLoaderTask = null;

			if (!isFinishing()) {
				// A nonzero code marks a failure, with the exception in mData. The cursor is
				// rebuilt anyway, so any stored rows still show.
				if (result.mCode != 0) {
					onProcessResult((VkontakteException) result.mData);
				}
				onDataSetChanged();

			}
		}
	}

	/**
	 * Joins the fixed selection and the search condition with AND. If both are null, every row at
	 * mUri is returned, in mOrder.
	 */
	private Cursor createCursor() {
		if (mFilterCondition != null) {
			if (mSelection != null) {
				return getContentResolver().query(mUri, mProjection, mSelection + " AND " + mFilterCondition,
						mSelectionArgs, mOrder);
			}
			return getContentResolver().query(mUri, mProjection, mFilterCondition, mSelectionArgs, mOrder);
		} else {
			return getContentResolver().query(mUri, mProjection, mSelection, mSelectionArgs, mOrder);
		}
	}

	/**
	 * Replaces the alphabet index whenever the cursor or its data change, because the positions it
	 * recorded belong to the old rows.
	 */
	private abstract class AbstractCursorAdapter extends ResourceCursorAdapter {
		protected AlphabetIndexer mAlphabetIndexer;

		public AbstractCursorAdapter(Context context, int layout, Cursor cursor) {
			super(context, layout, cursor);
			mAlphabetIndexer = new AlphabetIndexer();
		}

		@Override
		public void changeCursor(Cursor cursor) {
			mAlphabetIndexer = new AlphabetIndexer();
			super.changeCursor(cursor);
		}

		@Override
		public void notifyDataSetChanged() {
			mAlphabetIndexer = new AlphabetIndexer();
			super.notifyDataSetChanged();
		}

		public void bindSectionView(TextView view, int pos, String name) {
			final String section = mAlphabetIndexer.getSectionByPossition(pos, name);
			if (section != null) {
				view.setText(section);
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}

		/**
		 * Learns where sections start lazily as rows are bound. It tracks the range of positions
		 * seen so far, plus two parallel lists holding each section's first letter and its start
		 * position in ascending order. Because names are assumed sorted, a new letter can only
		 * appear at either end of that range.
		 */
		private class AlphabetIndexer {
			private final static int UNDEFINED_POSITION = -1;
			private LinkedList<Integer> mPositons;
			private LinkedList<String> mSections;
			private int mFirstPosition;
			private int mLastPosition;

			public AlphabetIndexer() {
				mPositons = new LinkedList<Integer>();
				mSections = new LinkedList<String>();
				mFirstPosition = UNDEFINED_POSITION;
				mLastPosition = UNDEFINED_POSITION;
			}

			public String getSectionByPossition(int position, String name) {
				String letter = null;
				// Moving past the range appends a section only when the first letter changes.
				// Binding 0 Anna, 1 Alex, 2 Boris gives sections [A, B] at [0, 2], with headers A,
				// none and B.
				if (position > mLastPosition) {
					if (mLastPosition == UNDEFINED_POSITION) {
						mFirstPosition = position;
						mLastPosition = position;
					} else {
						mLastPosition = position;
						if (name.startsWith(mSections.getLast())) {
							return null;
						}
					}
					// The section key is the name's first character.
					letter = new String(name.substring(0, 1));
					mSections.addLast(letter);
					mPositons.addLast(mLastPosition);
				} else if (position < mFirstPosition) {
					mFirstPosition = position;
					if (name.startsWith(mSections.getFirst())) {
						mPositons.set(0, mFirstPosition);
					} else {
						mSections.addFirst(new String(name.substring(0, 1)));
						mPositons.addFirst(mFirstPosition);
						AbstractCursorAdapter.this.notifyDataSetChanged();
					}
					if (mFirstPosition == 0) {
						letter = mSections.getFirst();
					} else {
						letter = null;
					}
				} else {
					// Inside the known range, only a recorded section start gets a header. Index 0
					// is withheld until the range reaches position 0, since an earlier row may
					// share its letter.
					final Integer pos = Collections.binarySearch(mPositons, position);
					if (pos != null && pos >= 0 && pos <= mSections.size()
							&&
							!(pos == 0 && mFirstPosition != 0)) {
						letter = mSections.get(pos);
					} else {
						letter = null;
					}

				}
				return letter;
			}
		}
	}

	private class FriendsAdapter extends AbstractCursorAdapter {

		public FriendsAdapter(Context context, Cursor cursor) {
			super(context, R.layout.item_contact, cursor);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final QProfileAdapter data = new QProfileAdapter(cursor);
			final ViewCache cache = (ViewCache) view.getTag();
			cache.mName.setText(data.getFullName());
			if (data.isOnline()) {
				cache.mOnline.setVisibility(View.VISIBLE);
			} else {
				cache.mOnline.setVisibility(View.INVISIBLE);
			}

			// Rows with rate 6 or more get letter sections. Lower-rate rows are still fed to the
			// index under "@", which records their positions, and their header is then hidden.
			if (data.getRate() >= 6) {
				bindSectionView(cache.mSection, cursor.getPosition(), data.getFullName());
			} else {
				bindSectionView(cache.mSection, cursor.getPosition(), "@");
				cache.mSection.setVisibility(View.GONE);
			}

			// Avatars load only when the file loader reports storage is available. Otherwise the
			// icon keeps its current content.
			if (mFileLoader.hasStorage()) {
				setAvatar(cache.mIcon, data);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View convertView = super.newView(context, cursor, parent);
			return setContactViewCache(convertView);
		}
	}
}
