/*
 * Shows and edits a multi-user chat whose id comes from the launching intent. A background load
 * fetches the chat, then fills the title field and copies the members into the list adapter.
 * Renaming, adding and removing members each run as a background task that calls the API and, on
 * success, sets a shared modified flag. The adapter refreshes the count header and the edit rights
 * whenever members change. Leaving by back or by tapping the top area rewrites the stored message
 * row for the chat with the new title, member count and up to six member ids, but only when that
 * flag is set, and then sets an OK result.
 */
package com.velvevo.vkmessager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvevo.common.views.ProgressBarVk;
import com.velvevo.common.views.RefreshListView;
import com.velvevo.vkmessager.api.VkontakteException;
import com.velvevo.vkmessager.api.data.Chat;
import com.velvevo.vkmessager.api.data.IProfile;
import com.velvevo.vkmessager.api.data.Profile;
import com.velvevo.vkmessager.database.MessageAdapter;
import com.velvevo.vkmessager.database.ProfileAdapter;

import java.util.LinkedList;
import java.util.List;

/**
 * Relies on the base class for mListView, mFileLoader, getVkApi, onProcessResult, setAvatar and
 * the typeface and view cache helpers used below.
 */
public class ChatModifyActivity extends BaseProfileListActivity {
    private static final String TAG = "ChatUsersActivity";

    /**
     * Id of the stored message row that saveDatabase rewrites; it defaults to 0 when the caller
     * leaves it out.
     */
    public static final String EXTRA_MSG_ID = "com.velvevo.vkmessager.extra_msg_id";
    public static final String EXTRA_CHAT_ID = "com.velvevo.vkmessager.extra_chat_id";
    /**
     * Member count from the caller, shown in the header until the loaded member list replaces it.
     */
    public static final String EXTRA_USERS_COUNT = "com.velvevo.vkmessager.extra_users_count";

    private Button mBtnChatTitle;
    private Button mBtnAddUser;

    private LinearLayout mSaveTitleProgress;

    private TextView mAddUserTextView;
    private TextView mCountTitle;

    private ImageView mAddUserIcon;

    private ProgressBarVk mAddUserProg;

    private EditText mEdtChatTitle;

    private Chat mChat;

    private long mChatId;

    private long mMsgId;

    /**
     * Request code for the contact picker, matched again in onActivityResult.
     */
    public static final int REQUEST_PICK_USER = 110;

    /**
     * Set inside doInBackground after an API call returns without an exception, then read and
     * cleared by saveDatabase on the UI thread.
     */
    private boolean isChatModified;

    private ProfilesAdapter mProfileAdapter;

    /**
     * Stays false while mChat is null, as after a failed load, so a tap on add then tries to join
     * the chat instead of opening the picker.
     */
    private boolean canModify;

    /**
     * Non-null while a rename is running; onPostExecute clears it, and onSaveTitle starts no
     * second rename until then.
     */
    private SaveChatTitletTask mSaveChatTitletTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Intent intent = getIntent();
        if (intent != null) {
            mMsgId = intent.getLongExtra(EXTRA_MSG_ID, 0);
            mChatId = intent.getLongExtra(EXTRA_CHAT_ID, 0);
            int chatCount = intent.getIntExtra(EXTRA_USERS_COUNT, 0);
            // A missing or non-positive chat id closes the activity before any view is bound.
            if (mChatId < 1) {
                finish();
                return;
            }

            mListView = (RefreshListView) findViewById(R.id.chat_users_list);
            mCountTitle = (TextView) findViewById(R.id.chat_activity_title);
            mEdtChatTitle = (EditText) findViewById(R.id.chat_edit_title);
            mBtnChatTitle = (Button) findViewById(R.id.chat_save_title);
            mBtnAddUser = (Button) findViewById(R.id.chat_add_user);
            mAddUserTextView = (TextView) findViewById(R.id.chat_add_user_text);
            mAddUserProg = (ProgressBarVk) findViewById(R.id.chat_add_user_progress);
            mAddUserIcon = (ImageView) findViewById(R.id.chat_add_user_icon);
            mSaveTitleProgress = (LinearLayout) findViewById(R.id.chat_save_title_progress);

            // Tapping the top area saves pending changes and closes, the same as back.
            findViewById(R.id.chat_top_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveDatabase();
                    finish();
                }
            });

            TextView saveTiteTextView = (TextView) findViewById(R.id.chat_save_title_text);

            setBoldTypeface(mCountTitle, mBtnChatTitle, mBtnAddUser, saveTiteTextView, mAddUserTextView);
            setNormalTypeface(mEdtChatTitle);

            // The adapter owns this empty list; member lists from the chat are copied into it, not
            // shared.
            mProfileAdapter = new ProfilesAdapter(new LinkedList<Profile>());
            mListView.setAdapter(mProfileAdapter);

            mEdtChatTitle.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // An empty title disables saving, and typing any text enables the button
                    // again.
                    mBtnChatTitle.setEnabled(s.length() > 0);
                }
            });

            // mChat is still null here, so the checkCanModify call inside leaves the controls as
            // the layout set them.
            setUsersCount(chatCount);

            LoadChatTask loadChatTask = new LoadChatTask();
            loadChatTask.execute();

            // Keeps the keyboard hidden on open even though the title field is on screen.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    @Override
    public void onBackPressed() {
        // Runs before super, because super finishes the activity and the OK result must be set
        // first for the caller to receive it.
        saveDatabase();
        super.onBackPressed();
    }

    private void saveDatabase() {
        if (isChatModified) {
            Log.e(TAG, "saveDatabase ");
            // When the chat or the stored row is missing, nothing is written and the flag stays
            // set for the next exit.
            MessageAdapter message = MessageAdapter.getMessage(this, mMsgId, 2);
            if (mChat == null || message == null) {
                return;
            }
            StringBuffer activeIds = new StringBuffer("");
            LinkedList<Profile> profiles = mChat.getProfiles();
            if (profiles != null) {
                int activeCount = 0;
                long myId = getVkApi().getUserId();
                if (!profiles.isEmpty()) {
                    // at most 6 other members are stored as active ids
                    for (Profile profile : profiles) {
                        if (profile.getId() == myId) {
                            continue;
                        }
                        // For members 5, 7 and 9 with the current user as 7, this builds "5,9,"
                        // and the trailing comma is cut below, leaving "5,9".
                        activeIds.append(profile.getId() + ",");
                        if (++activeCount >= 6) {
                            break;
                        }
                    }
                    if (activeIds.length() > 0) {
                        activeIds.deleteCharAt(activeIds.length() - 1);
                    }
                }
                message.setActiveIds(activeIds.toString());
                // Unlike the id list, this count includes the current user, so the example above
                // stores 3.
                message.setChatUsersCount(profiles.size());
            }
            message.setTitle(mChat.getTitle());
            MessageAdapter.add(this, message);
            // Cleared so that a second exit path, such as a top tap after back, does not write the
            // row again.
            isChatModified = false;
            setResult(RESULT_OK);
            Log.e(TAG, " MessageAdapter.add");
        }
    }

    /**
     * The number picks one of three plural string forms by its last digits: 1, 21, 31 ...; 2 to 4,
     * 22 to 24 ...; or the rest, 0 and 11 to 14 included.
     */
    private void setUsersCount(int count) {
        String countTitle = count + " ";
        // 21 takes the first form, but 11 and 111 fall through, since their remainder mod 100 is
        // 11.
        if (count % 10 == 1 && count % 100 != 11) {
            countTitle += getString(R.string.chat_user_count1);
        } else if (count % 10 >= 2 && count % 10 <= 4 && (count % 100 < 12 || count % 100 > 14)) {
            countTitle += getString(R.string.chat_user_count2);
        } else {
            countTitle += getString(R.string.chat_user_count3);
        }
        mCountTitle.setText(countTitle);

        // Every member change passes through here via the adapter, so edit rights are rechecked at
        // the same time.
        checkCanModify();
    }

    /**
     * Editing is allowed only when the current user is among the loaded members, checked anew on
     * each change of the member list.
     */
    private void checkCanModify() {
        if (mChat == null || mChat.getProfiles() == null) {
            return;
        }
        LinkedList<Profile> profiles = mChat.getProfiles();
        long myId = getVkApi().getUserId();
        // Reset before the scan, so removing yourself takes the rights away.
        canModify = false;
        for (Profile profile : profiles) {
            if (profile.getId() == myId) {
                canModify = true;
                break;
            }
        }
        if (!canModify) {
            mEdtChatTitle.setEnabled(false);
            mBtnChatTitle.setEnabled(false);
            mBtnAddUser.setEnabled(false);
            mAddUserTextView.setEnabled(false);
            // Delete buttons disappear on the next redraw, which the adapter's add methods trigger
            // right after this call.
            mProfileAdapter.isRemoveBlocked = true;
        } else {
            mEdtChatTitle.setEnabled(true);
            mBtnChatTitle.setEnabled(true);
            mBtnAddUser.setEnabled(true);
            mAddUserTextView.setEnabled(true);
            mProfileAdapter.isRemoveBlocked = false;
        }
    }

    public void onSaveTitle(View v) {
        if (mChat == null) {
            return;
        }
        // TextUtils.equals compares character content, so an unchanged title sends no request.
        if (TextUtils.equals(mChat.getTitle(), mEdtChatTitle.getText())) {
            return;
        }
        // Taps made while a save is running are ignored.
        if (mSaveChatTitletTask == null) {
            mSaveChatTitletTask = new SaveChatTitletTask();
            mSaveChatTitletTask.execute();
        }
    }

    private class SaveChatTitletTask extends AsyncTask<Void, Void, VkontakteException> {
        private String mOldTitle;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The title is set on mChat before the request, and restored if the request fails.
            mOldTitle = mChat.getTitle();
            mChat.setTitle(mEdtChatTitle.getText().toString());
            mSaveTitleProgress.setVisibility(View.VISIBLE);
            // The button text is emptied while the progress view shows in its place.
            mBtnChatTitle.setText("");
        }

        @Override
        protected VkontakteException doInBackground(Void... params) {
            try {
                // Sends the whole chat object, which already carries the new title.
                getVkApi().editChat(mChat);
                isChatModified = true;
            } catch (VkontakteException e) {
                e.printStackTrace();
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(VkontakteException result) {
            super.onPostExecute(result);
            mSaveTitleProgress.setVisibility(View.GONE);
            mBtnChatTitle.setText(R.string.chat_change_title);
            mSaveChatTitletTask = null;
            if (result != null) {
                // Only the chat object is rolled back; the edit field keeps the text the user
                // typed.
                mChat.setTitle(mOldTitle);
                onProcessResult(result);
            }
        }
    }

    public void onAddChatUser(View view) {
        // not a member: add the current user, otherwise pick a contact to add
        if (!canModify) {
            // Joins the chat by adding the current user's own id.
            AddChatUserTask addChatUserTask = new AddChatUserTask(getVkApi().getUserId());
            addChatUserTask.execute();
            return;
        }
        Intent pickFriendIntent = new Intent(this, PickContactActivity.class);
        if (mChat != null && mChat.getProfiles() != null) {
            // This builds a bracketed id list such as "(5,7)" so the picker can leave out current
            // members. With no members, deleting the last char removes the "(" itself.
            StringBuffer userIdsList = new StringBuffer("(");
            for (Profile profile : mChat.getProfiles()) {
                userIdsList.append(profile.getId() + ",");
            }
            // With members 5 and 7 the buffer goes from "(5,7," to "(5,7" here, and the next line
            // makes "(5,7)".
            userIdsList.deleteCharAt(userIdsList.length() - 1);
            userIdsList.append(")");

            // If the chat is not loaded, no exclude list is sent.
            pickFriendIntent.putExtra(PickContactActivity.EXTRA_EXCLUDE_LIST, userIdsList.toString());
        }
        startActivityForResult(pickFriendIntent, REQUEST_PICK_USER);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_USER && resultCode == RESULT_OK && mChat != null) {
            // A missing extra reads as 0, and any id below 1 is ignored.
            long pickedUid = data.getLongExtra(PickContactActivity.EXTRA_PICKED_USER_ID, 0);
            if (pickedUid < 1) {
                return;
            }
            // Picking someone who is already a member sends no request.
            for (Profile profile : mChat.getProfiles()) {
                if (profile.getId() == pickedUid) {
                    return;
                }
            }
            AddChatUserTask addChatUserTask = new AddChatUserTask(pickedUid);
            addChatUserTask.execute();
        }
    }

    private class AddChatUserTask extends AsyncTask<Void, Void, VkontakteException> {
        private long mUserId;

        public AddChatUserTask(long uid) {

            mUserId = uid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mBtnAddUser.setEnabled(false);
            mAddUserTextView.setText(R.string.chat_adding_user);
            mAddUserProg.setVisibility(View.VISIBLE);
            mAddUserIcon.setVisibility(View.GONE);
        }

        @Override
        protected VkontakteException doInBackground(Void... params) {
            try {
                // A non-positive id makes no call and no change; onPostExecute then hands on a
                // null result.
                if (mUserId > 0) {
                    getVkApi().addChatUser(mChatId, mUserId);
                    isChatModified = true;
                }
            } catch (VkontakteException e) {
                e.printStackTrace();
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(VkontakteException result) {
            super.onPostExecute(result);
            mBtnAddUser.setEnabled(true);
            mAddUserTextView.setText(R.string.chat_add_user);
            mAddUserProg.setVisibility(View.GONE);
            mAddUserIcon.setVisibility(View.VISIBLE);

            // A failed call, or an id that was never sent, leaves the member list unchanged.
            if (result != null || mUserId < 1) {
                onProcessResult(result);
            } else if (mChat == null) {
                // A chat that did not load, as one the user had left, is loaded again once joined.
                new LoadChatTask().execute();
            } else {
                // The new member's profile is looked up locally by id. It is added to both the
                // chat's list and the adapter's own copy, and the adapter's add recounts and
                // rechecks edit rights.
                ProfileAdapter profile = ProfileAdapter.find(ChatModifyActivity.this, mUserId);

                mChat.getProfiles().add(profile);
                mProfileAdapter.add(profile);
            }
        }
    }

    private class LoadChatTask extends AsyncTask<Void, Void, VkontakteException> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Until the chat is known, a tap on add could not tell joining from adding a member.
            mBtnAddUser.setEnabled(false);
            // Switches the adapter's progress view to its loading state, and the next line appends
            // it as the last row.
            mProfileAdapter.setProgressMode(true);
            mProfileAdapter.showProgress(true);
        }

        @Override
        protected VkontakteException doInBackground(Void... params) {
            try {
                // Written on the worker thread and read in onPostExecute on the UI thread once the
                // task completes.
                mChat = getVkApi().getChat(mChatId);
            } catch (VkontakteException e) {
                e.printStackTrace();
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(VkontakteException result) {
            super.onPostExecute(result);
            mProfileAdapter.setProgressMode(false);
            mProfileAdapter.showProgress(false);
            // Re-enabled even after a failure, where mChat stays null and a tap then tries to
            // join.
            mBtnAddUser.setEnabled(true);
            if (result != null) {
                onProcessResult(result);
            } else if (mChat != null) {
                // Setting the text fires afterTextChanged, and the cursor is then moved to the end
                // of the title.
                mEdtChatTitle.setText(mChat.getTitle());
                mEdtChatTitle.setSelection(mEdtChatTitle.getText().length());
                mBtnChatTitle.setEnabled(true);
                LinkedList<Profile> profiles = mChat.getProfiles();
                if (profiles != null) {
                    // Sets the header to the loaded count and runs checkCanModify, this time with
                    // mChat set.
                    mProfileAdapter.add(profiles);
                }
            }
        }
    }

    /**
     * Lists member rows plus, while loading, one trailing progress row of a second view type.
     */
    private class ProfilesAdapter extends ArrayAdapter<Profile> {

        private LinkedList<Profile> mList;

        private LayoutInflater mLayoutInflater;

        private View mProgress;

        private TextView mProgressText;

        private View mProgressImage;

        private boolean mShowProgressBar;

        private boolean isRemoveBlocked;

        public ProfilesAdapter(LinkedList<Profile> objects) {
            super(ChatModifyActivity.this, R.id.contact_name, objects);

            mList = objects;
            mLayoutInflater = getLayoutInflater();

            // A single progress view is inflated once and returned as the last row each time it is
            // shown.
            mProgress = mLayoutInflater.inflate(R.layout.item_progress, null);
            mProgressImage = mProgress.findViewById(R.id.item_progress);

            mProgressText = (TextView) mProgress.findViewById(R.id.item_progress_text);

            setBoldTypeface(mProgressText);
        }

        @Override
        public void clear() {
            mList.clear();
            notifyDataSetChanged();
        }

        public void add(List<Profile> objects) {
            // The header shows the size of the list passed in, which equals the total when mList
            // was empty, as on first load or after replace.
            mList.addAll(mList.size(), objects);
            setUsersCount(objects.size());
            notifyDataSetChanged();
        }

        @Override
        public void add(Profile profile) {
            mList.add(profile);
            // Here the count comes from the whole backing list after the append.
            setUsersCount(mList.size());
            notifyDataSetChanged();
        }

        /**
         * Rebuilds from the chat's member list after a removal, recounting and rechecking rights
         * through add.
         */
        public void replace(List<Profile> objects) {
            mList.clear();
            add(objects);
        }

        public void setProgressMode(boolean progress) {
            if (progress) {
                mProgressImage.setVisibility(View.VISIBLE);
                mProgressText.setText(R.string.progress_data_loading);
            } else {
                mProgress.setVisibility(View.GONE);
            }
        }

        public void showProgress(boolean show) {
            mShowProgressBar = show;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // With 3 members and progress on there are 4 rows, and index 3 is the progress row.
            return mShowProgressBar ? super.getCount() + 1 : super.getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return (mShowProgressBar && (position == getCount() - 1)) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep the shared progress view from coming back as convertView for a
            // member row.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            if (getItemViewType(position) == 1) {
                return mProgress;
            }

            if (convertView == null) {
                view = newView();
            } else {
                view = convertView;
            }

            IProfile profile = getItem(position);
            // The tag is the ViewCache set up by setContactViewCache in newView, and recycled
            // views still carry it.
            ViewCache cache = (ViewCache) view.getTag();

            cache.mName.setText(profile.getFullName());

            if (profile.isOnline()) {
                cache.mOnline.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the indicator's space, so names stay aligned across rows.
                cache.mOnline.setVisibility(View.INVISIBLE);
            }
            if (isRemoveBlocked) {
                cache.mDelete.setVisibility(View.GONE);
            } else {
                cache.mDelete.setVisibility(View.VISIBLE);
                // The member id travels on the delete button for mRemoveUserClick. The tag and
                // listener are set on every bind because rows are recycled.
                cache.mDelete.setTag(Long.valueOf(profile.getId()));
                cache.mDelete.setOnClickListener(mRemoveUserClick);
            }
            // Without storage no avatar is set, and a recycled row's icon keeps whatever image it
            // last showed.
            if (!mFileLoader.hasStorage()) {
                return view;
            }
            setAvatar(cache.mIcon, profile);
            return view;
        }

        public View newView() {
            View view = setContactViewCache(mLayoutInflater.inflate(R.layout.item_contact, null));
            ((ViewCache) view.getTag()).mSection.setVisibility(View.GONE);

            return view;
        }
    }

    private class RemoveChatUserTask extends AsyncTask<Void, Void, VkontakteException> {
        private ProgressBarVk mProgressBar;

        private long mUserId;

        /**
         * The progress bar is the row's delete button itself, which animates while the request
         * runs.
         */
        public RemoveChatUserTask(ProgressBarVk progressBar, long uid) {
            mProgressBar = progressBar;
            mUserId = uid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setBackgroundResource(R.drawable.progress_grey);
            mProgressBar.startProgressAnimation();
        }

        @Override
        protected VkontakteException doInBackground(Void... params) {
            try {
                if (mUserId > 0) {
                    getVkApi().removeChatUser(mChatId, mUserId);
                    isChatModified = true;
                }
            } catch (VkontakteException e) {
                e.printStackTrace();
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(VkontakteException result) {
            super.onPostExecute(result);
            // The delete icon comes back whether the request failed or not.
            mProgressBar.setBackgroundResource(R.drawable.ic_delete_user);

            if (result != null || mUserId < 1) {
                onProcessResult(result);
            } else {
                Profile removeProfile = null;
                LinkedList<Profile> profiles = mChat.getProfiles();
                // No break, so if an id appears twice the last matching profile is the one
                // removed.
                for (Profile profile : profiles) {
                    if (profile.getId() == mUserId) {
                        removeProfile = profile;
                    }
                }
                if (removeProfile != null) {
                    profiles.remove(removeProfile);
                    // Removing the current user this way turns editing off, since replace ends in
                    // checkCanModify.
                    mProfileAdapter.replace(profiles);
                }
            }
        }
    }

    /**
     * Shared by every row's delete button; it reads the Long id tag and asks for confirmation
     * before starting the removal.
     */
    private View.OnClickListener mRemoveUserClick = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            Object tag = view.getTag();
            if (tag instanceof Long) {
                final long uid = (Long) view.getTag();
                AlertDialog.Builder builder = new AlertDialog.Builder(ChatModifyActivity.this);
                builder.setTitle(R.string.chat_remove_user_title);
                builder.setMessage(R.string.chat_remove_user_msg);
                builder.setPositiveButton(R.string.chat_remove_user_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The clicked delete view is cast to ProgressBarVk, so it doubles as the
                        // spinner for this request.
                        RemoveChatUserTask removeChatUserTask = new RemoveChatUserTask((ProgressBarVk) view, uid);
                        removeChatUserTask.execute();
                    }
                });
                builder.setNegativeButton(R.string.chat_remove_user_no, null);
                builder.create().show();
            }
        }
    };

}
