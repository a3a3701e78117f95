/*
 * Shows one list in three modes: friends, online friends and phone contacts. Each mode is chosen
 * by a filter button and loaded through a content provider query. Search text adds a LIKE
 * condition to that query, and the cursor is requeried whenever data changes. Pull-to-refresh and
 * a sync button start background loader tasks, one per mode. Each task's field is non-null only
 * while it runs, which stops double starts and lets setSlider keep the drawer's refresh indicator
 * matched to the visible mode. Both row adapters add alphabetical section headers through an
 * indexer that learns section boundaries as rows are bound.
 */
package com.velvevo.vkmessager;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.velvevo.common.views.ProgressBarVk;
import com.velvevo.common.views.RefreshListView;
import com.velvevo.common.views.SearchWatcher;
import com.velvevo.common.views.TopSlidingDrawer;
import com.velvevo.vkmessager.api.VkontakteException;
import com.velvevo.vkmessager.api.engine.Process.ResultInfo;
import com.velvevo.vkmessager.api.engine.ProcessManager;
import com.velvevo.vkmessager.database.ContactAdapter;
import com.velvevo.vkmessager.database.DatabaseProvider;
import com.velvevo.vkmessager.database.QProfileAdapter;

import java.util.Collections;
import java.util.LinkedList;

public class TabContactsActivity extends BaseProfileListActivity {
  private static final String TAG = "TabContactsActivity";

  /**
   * Lets onActivityResult recognise a return from ContactActivity.
   */
  private static final int REQUEST_CODE_VIEW_CONTACT = 1;

  private static final String CONTACTS_SORT_ORDER = "contact_name ASC";
  /**
   * Profiles are ordered by rate before name, which FriendsAdapter relies on when it hides headers
   * for low-rate rows.
   */
  private static final String PROFILES_SORT_ORDER = "rate ASC,fullname ASC";

  /**
   * Replaced whole by setAdapter on each filter change, or given a new cursor by onDataSetChanged.
   * It is null if the provider query returned null.
   */
  private ResourceCursorAdapter mAdapter;
  private EditText mSearchView;

  /**
   * Shown in place of the drawer when the contacts mode has no rows. It also holds the sync
   * progress bar.
   */
  private View mSyncView;
  /**
   * The selected filter button, kept disabled while selected. Its id picks the query, the
   * item-click target and the refresh action. It is set from onCreate onward.
   */
  private View mFilter;
  /**
   * SQL LIKE fragment built from the search text, or null when the search field is empty.
   * createCursor appends it to mSelection.
   */
  private String mFilterCondition;

  /**
   * Query parts written by setAdapter and reread by createCursor, so every requery keeps the
   * current mode.
   */
  private Uri mUri;
  private String[] mProjection;
  private String mSelection;
  private String[] mSelectionArgs;
  private String mOrder;

  private TopSlidingDrawer mSlidingDrawer;

  private ProcessManager mProcessManager;

  /**
   * Each of these is non-null only while its task runs. The start methods check for null, and each
   * onPostExecute clears its own field.
   */
  private FriendLoaderTask mFriendLoaderTask;
  private OnlineFriendLoaderTask mOnlineFriendLoaderTask;
  private ContactSyncLoaderTask mContactSyncLoaderTask;

  private View.OnClickListener mOnClickFilterListener = new View.OnClickListener() {
    // Re-enables the old button and disables the new one so the selected mode can't be clicked
    // again, then rebuilds the adapter. onCreate calls this directly to select friends first.
    public void onClick(View v) {
      if (mFilter != null) {
        mFilter.setEnabled(true);
      }
      mFilter = v;
      mFilter.setEnabled(false);
      TabContactsActivity.this.setAdapter();
    }
  };

  private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // position 0 is the search header
      if (mFilter.getId() == R.id.act_contacts_btn_contacts) {
        Cursor c = TabContactsActivity.this.mAdapter.getCursor();
        // The cursor row is one less than the list position; for example, tapping list position 3
        // reads cursor row 2.
        c.moveToPosition(position - 1);
        ContactAdapter contact = new ContactAdapter(c);

        Intent intent = new Intent(TabContactsActivity.this, ContactActivity.class);
        intent.putExtra(ContactActivity.EXTRA_NAME, contact.getContactName());
        intent.putExtra(ContactActivity.EXTRA_PHONE, contact.getPhone());
        intent.putExtra(ContactActivity.EXTRA_CONTACT_ID, contact.getContactId());
        intent.putExtra(ContactActivity.EXTRA_VK_ID, contact.getId());
        intent.putExtra(ContactActivity.EXTRA_VK_PHOTO_URL, contact.getPhotoMedRec());
        TabContactsActivity.this.startActivityForResult(intent, REQUEST_CODE_VIEW_CONTACT);
      } else {
        Cursor c = TabContactsActivity.this.mAdapter.getCursor();
        c.moveToPosition(position - 1);
        QProfileAdapter profile = new QProfileAdapter(c);
        Intent intent = new Intent(TabContactsActivity.this, VKDialogActivity.class);
        intent.putExtra(VKDialogActivity.EXTRA_SOURCE_ID, profile.getId());
        intent.putExtra(VKDialogActivity.EXTRA_TYPE, 1);
        TabContactsActivity.this.startActivity(intent);
      }
    }
  };

  /**
   * Pulling the drawer starts the loader for the visible mode. Contacts go through
   * onSyncButtonClick with a null button, so that task leaves the sync button and progress bar
   * alone. Any other id just closes the indicator.
   */
  private TopSlidingDrawer.OnRefreshListener mOnRefreshListener = new TopSlidingDrawer.OnRefreshListener() {
    @Override
    public void onRefresh() {
      int id = mFilter.getId();
      if (id == R.id.act_contacts_btn_friends) {
        startFriendLoaderTask();
      } else if (id == R.id.act_contacts_btn_contacts) {
        onSyncButtonClick(null);
      } else if (id == R.id.act_contacts_btn_online) {
        startOnlineFriendLoaderTask();
      } else {
        mSlidingDrawer.onRefreshCompleted();
      }
    }
  };

  /**
   * Process-wide cache that ContactsAdapter asks for the online state of contacts linked to a
   * profile.
   */
  private VKCache mVkCache = VKCache.getInstance();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_contacts);

    mSlidingDrawer = (TopSlidingDrawer) findViewById(R.id.act_contacts_sliding_drawer);
    mSlidingDrawer.setOnRefreshListener(mOnRefreshListener);
    mSyncView = findViewById(R.id.act_contacts_sync);

    mListView = (RefreshListView) mSlidingDrawer.findViewById(R.id.act_contacts_list);

    View searchLayout = getLayoutInflater().inflate(R.layout.item_search, null);
    // The header goes in before the first setAdapter call below, so list positions are offset by
    // one everywhere.
    mListView.addHeaderView(searchLayout);
    mSearchView = (EditText) searchLayout.findViewById(R.id.act_search);
    // SearchFilter reads this field's text and rebuilds the query from it.
    SearchWatcher.setWatcher(mSearchView, new SearchFilter(), 300);
    setNormalTypeface(mSearchView);

    Button btnFriends = (Button) findViewById(R.id.act_contacts_btn_friends);
    Button btnOnline = (Button) findViewById(R.id.act_contacts_btn_online);
    Button btnContacts = (Button) findViewById(R.id.act_contacts_btn_contacts);
    setBoldTypeface(btnFriends, btnOnline, btnContacts);
    btnFriends.setOnClickListener(mOnClickFilterListener);
    btnOnline.setOnClickListener(mOnClickFilterListener);
    btnContacts.setOnClickListener(mOnClickFilterListener);
    // Selects friends and builds the first adapter. This needs mSlidingDrawer, mSyncView and
    // mListView, which are all assigned above.
    mOnClickFilterListener.onClick(btnFriends);

    // Used below only for the friends freshness check.
    mProcessManager = mApp.getProcessManager();

    mListView.setOnItemClickListener(mOnItemClickListener);

    // Friends are reloaded when their process last ran more than 24 hours ago, or when the friends
    // list is empty. mAdapter is set by the onClick call above, so it must come before this check.
    // If createCursor returned null, mAdapter would be null here.
    if (System.currentTimeMillis() - mProcessManager.getLastProcessTimestamp(ProcessManager.PROCESS_FRIENDS_PID)
        > Configuration.FRIENDS_DATA_VALID_PERIOD
        || mAdapter.getCount() == 0) {
      startFriendLoaderTask();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Closes the last adapter's cursor. Any exception from the close is ignored.
    if (mAdapter != null) {
      try {
        mAdapter.getCursor().close();
      } catch (Exception e) {
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A deleted contact is dropped by requerying. Every other result goes to the superclass.
    if (requestCode == REQUEST_CODE_VIEW_CONTACT && resultCode == ContactActivity.RESULT_DELETED) {
      onDataSetChanged();
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Matches the drawer indicator to the task of the visible mode. If that task is running, the
   * indicator is shown and the method returns. Otherwise a shown indicator is closed. For example,
   * switching from friends while loading to online while idle closes it.
   */
  private void setSlider() {
    int id = mFilter.getId();
    if (id == R.id.act_contacts_btn_friends) {
      if (mFriendLoaderTask != null) {
        if (!mSlidingDrawer.isSlidingShow()) {
          mSlidingDrawer.performRefresh();
        }
        return;
      }
    } else if (id == R.id.act_contacts_btn_online) {
      if (mOnlineFriendLoaderTask != null) {
        if (!mSlidingDrawer.isSlidingShow()) {
          mSlidingDrawer.performRefresh();
        }
        return;
      }
    } else if (id == R.id.act_contacts_btn_contacts) {
      if (mContactSyncLoaderTask != null) {
        if (!mSlidingDrawer.isSlidingShow()) {
          mSlidingDrawer.performRefresh();
        }
        return;
      }
    }

    if (mSlidingDrawer.isSlidingShow()) {
      mSlidingDrawer.onRefreshCompleted();
    }
  }

  private void startFriendLoaderTask() {
    // Starts only when no friends task is running and passes the friends process id to it.
    if (mFriendLoaderTask == null) {
      mFriendLoaderTask = new FriendLoaderTask();
      mFriendLoaderTask.execute(ProcessManager.PROCESS_FRIENDS_PID);
    }
  }

  private void startOnlineFriendLoaderTask() {
    if (mOnlineFriendLoaderTask == null) {
      mOnlineFriendLoaderTask = new OnlineFriendLoaderTask();
      mOnlineFriendLoaderTask.execute(ProcessManager.PROCESS_ONLINE_FRIENDS_PID);
    }
  }

  /**
   * v is the sync button when it is passed in, or null from the refresh listener. The task uses
   * this to decide whether to drive the button and progress bar.
   */
  public void onSyncButtonClick(View v) {
    if (mContactSyncLoaderTask == null) {
      mContactSyncLoaderTask = new ContactSyncLoaderTask((Button) v);
      mContactSyncLoaderTask.execute(ProcessManager.PROCESS_CONTACT_SYNC_PID);
    }
  }

  /**
   * Requeries with the current parameters and gives the new cursor to the existing adapter, whose
   * changeCursor also resets the section indexer. The old cursor is closed after the swap, and
   * close errors are ignored. With no adapter yet, it falls back to setAdapter.
   */
  private void onDataSetChanged() {
    if (mAdapter != null) {
      Log.d(TAG, "[TASK] recreate cursor");
      Cursor c = mAdapter.getCursor();
      mAdapter.changeCursor(createCursor());
      try {
        c.close();
      } catch (Exception e) {
      }
    } else {
      setAdapter();
    }
  }

  /**
   * Builds a case-lowered LIKE condition on searchname, doubling single quotes as SQL string
   * literals require. For example, O'Neil becomes searchname like '%o''neil%'. The drawer's
   * refresh is disabled while a search is active.
   */
  private class SearchFilter implements Runnable {
    @Override
    public void run() {
      String text = mSearchView.getText().toString();
      if (TextUtils.isEmpty(text)) {
        mFilterCondition = null;
        mSlidingDrawer.setDisable(false);
      } else {
        mFilterCondition = new StringBuffer("searchname").append(" like '%")
            .append(text.toLowerCase().replace("'", "''")).append("%'").toString();
        mSlidingDrawer.setDisable(true);
      }
      onDataSetChanged();
    }
  }

  private void setAdapter() {
    // Brings the drawer back if an empty contacts list had replaced it with the sync view. The
    // check near the end may hide it again.
    if (mSlidingDrawer.getVisibility() == View.GONE) {
      mSyncView.setVisibility(View.GONE);
      mSlidingDrawer.setVisibility(View.VISIBLE);
    }
    int id = mFilter.getId();
    if (id == R.id.act_contacts_btn_friends) {
      mUri = DatabaseProvider.PROFILES_URI;
      mProjection = QProfileAdapter.PROJECTION;
      mSelection = "type=?";
      mSelectionArgs = new String[] { Integer.toString(3) };
      mOrder = PROFILES_SORT_ORDER;
    } else if (id == R.id.act_contacts_btn_online) {
      mUri = DatabaseProvider.PROFILES_URI;
      mProjection = QProfileAdapter.PROJECTION;
      // Same as the friends mode, limited further to rows with online=1.
      mSelection = "type=? AND online=1";
      mSelectionArgs = new String[] { Integer.toString(3) };
      mOrder = PROFILES_SORT_ORDER;
    } else if (id == R.id.act_contacts_btn_contacts) {
      mUri = DatabaseProvider.CONTACTS_URI;
      // Contacts use no projection or selection, so a search condition stands alone in
      // createCursor.
      mProjection = null;
      mSelection = null;
      mSelectionArgs = null;
      mOrder = CONTACTS_SORT_ORDER;
    }

    // Holds the old adapter so its cursor is closed only after the list has moved to the new
    // adapter.
    ResourceCursorAdapter tempAdapter = mAdapter;

    Cursor c = createCursor();
    if (c != null) {
      if (id == R.id.act_contacts_btn_contacts) {
        mAdapter = new ContactsAdapter(this, c);
      } else {
        mAdapter = new FriendsAdapter(this, c);
      }
    } else {
      mAdapter = null;
    }
    mListView.setAdapter(mAdapter);

    // For an empty or null contacts result, the sync view replaces the list. Otherwise the
    // indicator is matched to the mode's task.
    if (id == R.id.act_contacts_btn_contacts && (mAdapter == null || mAdapter.getCount() == 0)) {
      mSyncView.setVisibility(View.VISIBLE);
      mSlidingDrawer.setVisibility(View.GONE);
    } else {
      setSlider();
    }

    if (tempAdapter != null) {
      try {
        tempAdapter.getCursor().close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Joins the mode selection and the search fragment, for example "type=? AND searchname like
   * '%ann%'". The selection arguments stay the same because the fragment has no placeholders.
   */
  private Cursor createCursor() {
    if (mFilterCondition != null) {
      if (mSelection != null) {
        return getContentResolver().query(
            mUri, mProjection, mSelection + " AND " + mFilterCondition, mSelectionArgs, mOrder);
      } else {
        return getContentResolver().query(mUri, mProjection, mFilterCondition, mSelectionArgs,
            mOrder);
      }
    } else {
      return getContentResolver().query(mUri, mProjection, mSelection, mSelectionArgs, mOrder);
    }
  }

  /**
   * Opens the indicator before loading and refreshes the adapter on each progress update. On
   * finish it clears its field, stops if the activity is finishing, and reports failures. It
   * requeries in both profile modes, since both read the same profile rows.
   */
  private class FriendLoaderTask extends ProcessLoaderTask {
    @Override
    protected void onPreExecute() {
      if (!mSlidingDrawer.isSlidingShow()) {
        mSlidingDrawer.performRefresh();
      }
    }

    @Override
    protected void onProgressUpdate(ResultInfo... values) {
      if (mAdapter != null) {
        mAdapter.notifyDataSetChanged();
      }
    }

    @Override
    protected void onPostExecute(ResultInfo result) {
      mFriendLoaderTask = null;
      if (isFinishing()) {
        return;
      }
      // A non-zero code means failure, and mData then holds the VkontakteException.
      if (result.mCode != 0) {
        onProcessResult((VkontakteException) result.mData);
      }
      if (mFilter.getId() != R.id.act_contacts_btn_contacts) {
        mSlidingDrawer.onRefreshCompleted();
        onDataSetChanged();
      }
    }
  }

  private class OnlineFriendLoaderTask extends ProcessLoaderTask {
    /**
     * Completes the refresh and requeries only when the online mode is still shown.
     */
    @Override
    protected void onPostExecute(ResultInfo result) {
      mOnlineFriendLoaderTask = null;
      if (isFinishing()) {
        return;
      }
      if (result.mCode != 0) {
        onProcessResult((VkontakteException) result.mData);
      }
      if (mFilter.getId() == R.id.act_contacts_btn_online) {
        mSlidingDrawer.onRefreshCompleted();
        onDataSetChanged();
      }
    }
  }

  private class ContactSyncLoaderTask extends ProcessLoaderTask {
    private Button mButton;
    private ProgressBarVk mProgress;

    public ContactSyncLoaderTask(Button button) {
      mButton = button;
    }

    @Override
    protected void onPreExecute() {
      // Only a sync started from the button disables it and shows the sync view's progress bar. A
      // null button skips both here and on finish.
      if (mButton != null) {
        mButton.setEnabled(false);
        mProgress = (ProgressBarVk) mSyncView.findViewById(R.id.act_contacts_sync_progress);
        mProgress.setVisibility(View.VISIBLE);
      }
    }

    @Override
    protected void onPostExecute(ResultInfo result) {
      mContactSyncLoaderTask = null;
      if (isFinishing()) {
        return;
      }
      if (result.mCode != 0) {
        onProcessResult((VkontakteException) result.mData);
      }
      // The sync button comes back whichever filter is shown. After a button-started sync,
      // setAdapter runs again so the sync view can give way to the list once contacts exist.
      if (mButton != null) {
        mButton.setEnabled(true);
        mProgress.setVisibility(View.GONE);
      }
      if (mFilter.getId() == R.id.act_contacts_btn_contacts) {
        if (mButton != null) {
          setAdapter();
        } else {
          mSlidingDrawer.onRefreshCompleted();
          onDataSetChanged();
        }
      }
    }
  }

  /**
   * Base adapter that supplies section headers. changeCursor starts a fresh indexer because the
   * positions it learned belong to the old cursor's rows.
   */
  private abstract class AbstractCursorAdapter extends ResourceCursorAdapter {
    protected AlphabetIndexer mAlphabetIndexer = new AlphabetIndexer();

    public AbstractCursorAdapter(Context context, int layout, Cursor c) {
      super(context, layout, c);
    }

    @Override
    public void changeCursor(Cursor cursor) {
      mAlphabetIndexer = new AlphabetIndexer();
      super.changeCursor(cursor);
    }

    /**
     * Shows the header text when the indexer reports that this position starts a section, and
     * hides the header otherwise.
     */
    public void bindSectionView(TextView sectionView, int possition, String value) {
      String section = mAlphabetIndexer.getSectionByPossition(possition, value);
      if (section != null) {
        sectionView.setText(section);
        sectionView.setVisibility(View.VISIBLE);
      } else {
        sectionView.setVisibility(View.GONE);
      }
    }

    /**
     * Learns sections lazily from bound rows and assumes rows with the same first letter sit
     * together. mPositons holds the known section start positions in ascending order, mSections
     * holds their letters in parallel, and the first and last fields bound the range seen so far.
     */
    private class AlphabetIndexer {
      private static final int UNDEFINED_POSITION = -1;
      private LinkedList<Integer> mPositons = new LinkedList<Integer>();
      private LinkedList<String> mSections = new LinkedList<String>();
      private int mFirstPosition = UNDEFINED_POSITION;
      private int mLastPosition = UNDEFINED_POSITION;

      // if there will be too many sections, try to create binary tree.
      public String getSectionByPossition(int position, String value) {
        String result = null;
        // Binding past the seen range. For example, binding 0 "Anna" makes section A at 0 and
        // returns A. Binding 1 "Alex" returns null because it starts with A. Binding 2 "Boris"
        // adds B at 2. startsWith is case-sensitive.
        if (position > mLastPosition) {
          if (mLastPosition == UNDEFINED_POSITION) {
            mFirstPosition = position;
            mLastPosition = position;
          } else {
            mLastPosition = position;
            if (value.startsWith(mSections.getLast())) {
              return null;
            }
          }
          result = new String(value.substring(0, 1));
          mSections.addLast(result);
          mPositons.addLast(mLastPosition);
        } else if (position < mFirstPosition) {
          mFirstPosition = position;
          if (value.startsWith(mSections.getFirst())) {
            mPositons.set(0, mFirstPosition);
          } else {
            mSections.addFirst(new String(value.substring(0, 1)));
            mPositons.addFirst(mFirstPosition);
            if (!mListView.isScrolling()) {
              notifyDataSetChanged();
            }
          }
          result = mFirstPosition == 0 ? mSections.getFirst() : null;
        } else {
          // Inside the seen range. With starts [0,2] and letters [A,B], binding 2 finds index 1
          // and returns B, while binding 1 finds no match and returns null. Index 0 counts only if
          // the range begins at 0.
          Integer index = Collections.binarySearch(mPositons, Integer.valueOf(position));
          if (index != null && index.intValue() >= 0 && index.intValue() <= mSections.size()) {
            if (index.intValue() != 0 || mFirstPosition == 0) {
              result = mSections.get(index.intValue());
            }
          }
        }
        return result;
      }
    }
  }

  private class FriendsAdapter extends AbstractCursorAdapter {
    public FriendsAdapter(Context context, Cursor c) {
      super(context, R.layout.item_contact, c);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      // The base class's view cache is built once per new row view and read back from the tag in
      // bindView.
      return TabContactsActivity.this.setContactViewCache(super.newView(context, cursor, parent));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      QProfileAdapter profile = new QProfileAdapter(cursor);
      BaseProfileListActivity.ViewCache cache = (BaseProfileListActivity.ViewCache) view.getTag();
      cache.mName.setText(profile.getFullName());
      if (profile.isOnline()) {
        cache.mOnline.setVisibility(View.VISIBLE);
      } else {
        // INVISIBLE keeps the online icon's space, so names stay aligned.
        cache.mOnline.setVisibility(View.INVISIBLE);
      }
      // Only rates of 6 or more get a letter header. Lower rates sort first and all map to one "@"
      // section whose header is hidden right away.
      if (profile.getRate() >= 6) {
        bindSectionView(cache.mSection, cursor.getPosition(), profile.getFullName());
      } else {
        bindSectionView(cache.mSection, cursor.getPosition(), "@");
        cache.mSection.setVisibility(View.GONE);
      }
      // Avatars are set only when the file loader reports storage.
      if (mFileLoader.hasStorage()) {
        setAvatar(cache.mIcon, profile);
      }
    }
  }

  private class ContactsAdapter extends AbstractCursorAdapter {
    public ContactsAdapter(Context context, Cursor c) {
      super(context, R.layout.item_contact_sync, c);
    }

    /**
     * Builds this adapter's own view cache, which adds the contact-name field, and stores it in
     * the view's tag.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      View view = super.newView(context, cursor, parent);
      ViewCache cache = new ViewCache();
      cache.mSection = (TextView) view.findViewById(R.id.contact_section);
      cache.mIcon = (ImageView) view.findViewById(R.id.contact_icon);
      cache.mName = (TextView) view.findViewById(R.id.contact_name);
      cache.mContactName = (TextView) view.findViewById(R.id.contact_contact_name);
      cache.mOnline = (ImageView) view.findViewById(R.id.contact_online);
      setBoldTypeface(cache.mSection, cache.mContactName);
      view.setTag(cache);
      return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      ContactAdapter contact = new ContactAdapter(cursor);
      ViewCache cache = (ViewCache) view.getTag();
      cache.mContactName.setText(contact.getContactName());
      if (contact.getFullName() != null) {
        cache.mName.setText(contact.getFullName());
        cache.mName.setVisibility(View.VISIBLE);
      } else {
        cache.mName.setVisibility(View.GONE);
      }
      // An id of 0 is treated as a contact with no linked profile. It uses the stored photo bytes
      // or a placeholder, while linked contacts get their online state from VKCache and their
      // avatar from setAvatar.
      if (contact.getId() == 0) {
        cache.mOnline.setVisibility(View.INVISIBLE);
        byte[] photo = contact.getContactPhoto();
        if (photo != null) {
          cache.mIcon.setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length));
        } else {
          cache.mIcon.setImageResource(R.drawable.contact_no_photo);
        }
      } else {
        if (!mVkCache.isOnline(contact.getId())) {
          cache.mOnline.setVisibility(View.INVISIBLE);
        } else {
          cache.mOnline.setVisibility(View.VISIBLE);
        }
        TabContactsActivity.this.setAvatar(cache.mIcon, contact);
      }
      // Sections follow the contact name, which matches the contact_name sort order.
      bindSectionView(cache.mSection, cursor.getPosition(), contact.getContactName());
    }

    /**
     * Row holder kept in each view's tag to avoid repeated findViewById calls.
     */
    protected class ViewCache {
      public TextView mContactName;
      public TextView mName;
      public ImageView mIcon;
      public ImageView mOnline;
      public TextView mSection;
    }
  }
}
