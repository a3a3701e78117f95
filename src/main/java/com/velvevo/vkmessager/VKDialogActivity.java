/*
 * Shows one conversation, either with a single user or a multi-user chat, as a list of messages
 * read from the local messages content provider and ordered by date. History pages are loaded by
 * starting a ProcessManager process from a background task and polling it. Long-poll updates
 * arrive through onUpdate, which posts cursor reloads and puts online and typing status in the
 * footer. Rows come from a pool of pre-inflated incoming and outgoing views rather than the list's
 * own recycling; images are decoded one at a time into a small bitmap cache, and audio attachments
 * play through the shared MusicManager. Tapped rows form a selection that can be deleted or
 * forwarded, the bottom bar sends text with photo, location and forwarded-message attachments
 * (uploading photos first), and unread incoming rows are marked read in batches once they are
 * bound.
 */
package com.velvevo.vkmessager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvevo.common.utils.DateHelper;
import com.velvevo.common.utils.FileLoader;
import com.velvevo.common.views.RefreshListView;
import com.velvevo.vkmessager.api.Captcha;
import com.velvevo.vkmessager.api.VkontakteAPI;
import com.velvevo.vkmessager.api.VkontakteException;
import com.velvevo.vkmessager.api.data.Attachment;
import com.velvevo.vkmessager.api.data.Audio;
import com.velvevo.vkmessager.api.data.Chat;
import com.velvevo.vkmessager.api.data.Document;
import com.velvevo.vkmessager.api.data.GEO;
import com.velvevo.vkmessager.api.data.IProfile;
import com.velvevo.vkmessager.api.data.MessageStruct;
import com.velvevo.vkmessager.api.data.Photo;
import com.velvevo.vkmessager.api.data.Profile;
import com.velvevo.vkmessager.api.data.Video;
import com.velvevo.vkmessager.api.engine.Process;
import com.velvevo.vkmessager.api.engine.Process.ResultInfo;
import com.velvevo.vkmessager.api.engine.ProcessManager;
import com.velvevo.vkmessager.database.DatabaseProvider;
import com.velvevo.vkmessager.database.MessageAdapter;
import com.velvevo.vkmessager.database.ProfileAdapter;
import com.velvevo.vkmessager.database.QProfileAdapter;
import com.velvevo.vkmessager.music.MusicManager;
import com.velvevo.vkmessager.service.LongPollService;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Fields and helpers such as mApp, mListView, mLoaderHandler, mOnScrollStateListner, mDensity,
 * mCaptcha, onProcessResult and the typeface setters are not declared in this class, so they come
 * from BaseProfileListActivity. The UpdateListener registration lasts from onResume to onPause.
 */
public class VKDialogActivity extends BaseProfileListActivity implements VKMessagerApp.UpdateListener {

    private static final String TAG = "VKDialogActivity";

    /**
     * Long id of the conversation. If it is missing (read as -1), onCreate cancels the activity
     * and finishes before any view work.
     */
    public static final String EXTRA_SOURCE_ID = "com.velvevo.vkmessager.extra_sourceId";
    /**
     * Int type, also required to be present. A value of 2 makes onCreate load the newest stored
     * message for that chat and switch mType to 4; any other value becomes 3.
     */
    public static final String EXTRA_TYPE = "com.velvevo.vkmessager.extra_type";
    /**
     * Comma separated message ids in the format converToString produces. When present, a forward
     * item is put in the attachment list and the ids go out with the next sent message.
     */
    public static final String EXTRA_FORWARD_MSGS = "com.velvevo.vkmessager.extra_forward_messages";

    /** Code of request for taking image from camera */
    private static final int REQUEST_CODE_TAKE_CAMERA_PHOTO = 2;

    /** Code of request for taking image from gallery*/
    private static final int REQUEST_CODE_TAKE_GALLERY_IMAGE = 1;

    /** Code of request for starting ChatModifyActivity */
    private static final int REQUEST_CODE_MODIFY_CHAT = 3;

    /**
     * Result of PickContactActivity; the picked user id opens a new dialog that carries the
     * selected message ids for forwarding.
     */
    private static final int REQUEST_CODE_FORWARD_CONTACT = 5;

    /**
     * Delay in milliseconds between refreshes of an audio row's progress bar while its track is
     * current.
     */
    private static final int MESSAGE_AUDIO_TIME = 200;

    /** Max number of attachments */
    private static final int MAX_ATTACHMENT_SIZE = 10;

    /**
     * Used both for picking a new location and for showing an existing one through showLocation.
     * Either way, a result that holds both coordinate extras becomes a geo attachment.
     */
    private static final int REQUEST_CODE_GET_MAP = 4;

    /**
     * Upper bound on bitmaps kept in mDrawingCacheMap; saveDrawingCacheBitmap evicts the oldest
     * once the count goes past it.
     */
    private static final int MAX_LENGTH_MSGS = 50;

    /**
     * Upper bound on mMessageCacheQueue. Going past it evicts the message under the oldest queued
     * id from mMessageCache.
     */
    private static final int MAX_QUEUE_LENGTH = 50;

    /** Const of types of views */
    private static final int VIEW_OUT = 0;

    /** Const of types of views */
    private static final int VIEW_IN = 1;

    /**
     * Column index of msgid, looked up from the first cursor seen and then reused. It is static,
     * so it assumes every messages cursor has the same column layout for the life of the process.
     */
    private static int sRowMessageIdIndex = -1;

    private static final String GOOGLE_MAPS_URL_END = "&sensor=false&language=ru";

    private static final String GOOGLE_MAPS_END = "&zoom=14&size=";

    /**
     * getUrlGeo joins these parts into a static map image request: the base, then latitude comma
     * longitude, then the zoom and size prefix, a size, and the fixed tail.
     */
    private static final String GOOGLE_MAPS_STATIC = "http://maps.googleapis.com/maps/api/staticmap?center=";

    /**
     * Size used when no width and height are given, as for location images inside message rows.
     */
    private static final String GOOGLE_MAPS_DEF_SIZE = "200x200";

    /**
     * Implicit intent action that opens the map screen, both for choosing a place and for viewing
     * one.
     */
    private static final String ACTION_MAP = "com.velvevo.vkmessager.MAP_ACTION";

    /** String resources for attachment counts (1, 2-4, 5 and more) <br>
     * Index is type attach 0-audio 1-video 2-photo 3-doc
     * */
    private static final int[][] sCountResIds = new int[][] {
        new int[] { R.string.msg_attach_audeo_1,
                R.string.msg_attach_audeo_2_4,
                R.string.msg_attach_audeo_5 },
        new int[] { R.string.msg_attach_video_1,
                R.string.msg_attach_video_2_4,
                R.string.msg_attach_video_5 },
        new int[] { R.string.msg_attach_photo_1,
                R.string.msg_attach_photo_2_4,
                R.string.msg_attach_photo_5 },
        new int[] { R.string.msg_attach_doc_1,
                R.string.msg_attach_doc_2_4,
                R.string.msg_attach_doc_5 }
    };

    /** SourceId - recipient of message */
    private long mSourceId;

    /**
     * Toggles the attachment menu. addAttachmentListView disables it once MAX_ATTACHMENT_SIZE
     * items are attached, and removal or clearing enables it again.
     */
    private View mAttachmentMenuButton;

    /** Type message part*/
    private int mType;
    private LayoutInflater mLayoutInflater;
    /**
     * Set only by initDialog. The onUpdate and ProfileLoader paths that touch it run only when
     * mType is 3.
     */
    ImageView mOnline;
    private TextView mFooterTextView;
    private View mFooterView;
    private View mHeader;
    private EditText mMessageView;
    private View mLayoutSelectedMsg;
    private View mTitleLayoutBack;
    /**
     * Ids sent with the next message; cleared by SendingMessageTask only after a send succeeds, so
     * a failed send keeps them.
     */
    private String mForwardMsgs;
    /**
     * Non-null while a send is running, so startSendMessageTask ignores further send taps until
     * onPostExecute resets it.
     */
    private SendingMessageTask mProcessLoaderTask;
    /**
     * Non-null while a mark-as-read batch thread is pending or running; markAsRead uses this to
     * decide whether to start a new thread.
     */
    private MarkAsReadThread mMarkAsReadThread;
    private LoadHistoryTask mTask;
    /**
     * Key handed to ProcessManager for history loads. It is built after the mType mapping, so it
     * carries 3 or 4.
     */
    private MessageAdapter.MessageId mBaseMessageId;
    /**
     * Newest stored message of the chat. It supplies the title, users count, chat id and active
     * user ids, so initChat and LoadHistoryTask need it whenever mType is 4.
     */
    private MessageAdapter mBaseMessage;
    private MessageCursorAdapter mAdapter;
    private Chat mChat;
    /**
     * Set when a reload is asked for during a scroll; the idle-scroll listener applies it later.
     */
    private boolean mDataChanged;
    private VKCache mVKCache;
    private View mFooterProgressView;
    private FileLoader mFileLoader;
    private MusicManager mMusicManager;
    private View mAttachmentMenuGEOButton;
    private View mAttachmentListCameraButtom;
    private View mAttachmentListGEOButtom;
    private View mAttachmentListGalleryButtom;
    private View mAttachmentMenuView;
    private LinearLayout mAttachmentListView;
    private View mAttachmentListLayout;
    /**
     * The geo point and uploaded photo ids of the current send are kept across a failed attempt. A
     * retry, such as after a captcha, then reuses them instead of uploading again.
     */
    private GEO mSendingGeoAttachment;
    private String mSendingPhotoAttachments;

    /**
     * Clears the typing notice. onUpdate posts it 5000 ms after each typing event.
     */
    private Runnable mClearStatus = new Runnable() {
        @Override
        public void run() {
            mFooterTextView.setText("");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mType may hold the raw intent value at this point; the mapping below must run before
        // init and the adapter, which read mType.
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        ViewConfiguration config = ViewConfiguration.get(this);
        int cacheSize = config.getScaledMaximumDrawingCacheSize();
        int distance =  config.getScaledMaximumFlingVelocity();
        int cacheFactor = cacheSize * distance / 240000;
        setContentView(R.layout.activity_dialog);

        mVKCache = VKCache.getInstance();
        mFileLoader = mApp.getFileLoader();
        mMusicManager = MusicManager.getInstance(this);
        mLayoutInflater = getLayoutInflater();
        // Created before any FileLoader call, because every image and avatar load reports back
        // through this handler.
        mLoaderHandler = new ImageHandler();

        Intent intent = getIntent();
        mSourceId = intent.getLongExtra(EXTRA_SOURCE_ID, -1);
        mType = intent.getIntExtra(EXTRA_TYPE, -1);
        mForwardMsgs = intent.getStringExtra(EXTRA_FORWARD_MSGS);
        // Both extras are required. The activity returns RESULT_CANCELED and stops here without
        // building the UI.
        if(mSourceId == -1 || mType == -1){
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // queryBaseMessage runs while mType still holds the raw value 2, because its query filters
        // on mType. For example, chat 7 opened with type 2 looks up rows with chatid 7 and type 2,
        // and only afterwards does mType become 4.
        if(mType == 2){
            queryBaseMessage();
            mType = 4;
        } else {
        	mType = 3;
        }
        mBaseMessageId = new MessageAdapter.MessageId(mType, mSourceId);

        mListView = (RefreshListView)findViewById(R.id.listview_dialog);
        // Each view that goes to the scrap heap triggers resetUView, which frees pool entries that
        // are no longer on screen.
        mListView.setRecyclerListener(new AbsListView.RecyclerListener() {

            @Override
            public void onMovedToScrapHeap(View view) {
                resetUView(view);
            }
        });
        // A reload postponed during a fling or drag is applied when scrolling stops.
        mOnScrollStateListner = new BaseOnScrollStateListner(){
            @Override
            public void onIdleState() {
                super.onIdleState();
                if(mDataChanged){
                    onDataSetChanged();
                }
            };
        };

        // A tappable header row. A tap loads more history when the adapter holds more than one
        // row, otherwise it reloads the first page.
        mHeader = mLayoutInflater.inflate(R.layout.item_progress, null);
        mHeader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startTask(mAdapter.getCount() > 1);
            }
        });
        mListView.addHeaderView(mHeader);
        showHeader();

        // The footer holds either the status text (typing, last seen) or a progress spinner; only
        // one is visible at a time.
        mFooterView =  mLayoutInflater.inflate(R.layout.item_status_text, null);
        mFooterView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
            }
        });
        mListView.addFooterView(mFooterView);
        showFooterTextView();

        mMessageView = (EditText)findViewById(R.id.edittext_dialog);
        
        // init must come after the type mapping and queryBaseMessage, because initChat reads
        // mBaseMessage for the title and users count.
        init();
        if(mForwardMsgs != null){
        	// The forward item has no tag, so the send task skips it when it collects photo uris.
        	// It still counts in mPhotoAttachments, which lets a message with only forwarded ids
        	// be sent.
        	addAttachmentListView(mLayoutInflater.inflate(R.layout.item_dialog_forward, null));
        }

        //Init empty adapter
        mListView.setAdapter(new DummyAdapter());
        hideHeader();
        showFooterProgressView();

        // Inflates the view pool on a worker thread, then posts the first adapter setup and the
        // first history load to the UI thread, in that order, because LoadHistoryTask calls
        // mAdapter.
        new CreateCacheThread().start();

        //Do not expand keyboard by default
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates are received only while the activity is in the foreground; onPause unregisters.
        mApp.registerUpdateListener(this);
    }

    @Override
    public void onUpdate(int type, long... longParams) {
        // Events that arrive before the first adapter exists are dropped. View changes are posted
        // to the footer view, because the caller's thread is not assumed to be the UI thread.
        if(mAdapter != null){
            switch (type) {
                case LongPollService.UPD_MSG_DELETE:
                case LongPollService.UPD_MSG_NEW:
                    startUpdateOnUIThread();
                    break;
                case LongPollService.UPD_MSG_CLR_FLAGS:
                    // When the second parameter equals 1, the message id in the first parameter is
                    // marked read in the local store and the list reloads; other flag changes are
                    // ignored.
                    if(longParams.length > 1 && longParams[1] == 1){
                        MessageAdapter.markAsRead(this, Long.toString(longParams[0]));
                        startUpdateOnUIThread();
                    }
                    break;
                case LongPollService.UPD_USR_ONLINE:
                    // The online event carries the user id negated, so it is compared as
                    // -longParams[0]. For example, an event value of -123 matches mSourceId 123
                    // and stores 123 as online.
                    if(mType == 3 && mSourceId == -longParams[0]){
                        mFooterTextView.post(new Runnable() {
                            @Override
                            public void run() {
                                mFooterTextView.setText("");
                                mOnline.setVisibility(View.VISIBLE);
                            }
                        });
                        mVKCache.setOnlineUser(-longParams[0]);
                    }
                    break;
                case LongPollService.UPD_USR_OFFLINE:
                    if(mType == 3 && mSourceId == -longParams[0]){
                        mFooterTextView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Going offline reloads the profile so the footer can show the
                                // last seen text.
                                new ProfileLoader().execute();
                                mOnline.setVisibility(View.GONE);
                            }
                        });
                        mVKCache.setOfflineUser(-longParams[0]);
                    }
                    break;
                case LongPollService.UPD_USR_DLG_PRINT:
                    // Unlike the online events, the typing event's id is compared as is.
                    if(mType == 3 && mSourceId == longParams[0]){
                        mFooterTextView.post(new Runnable() {
                            @Override
                            public void run() {
                                mFooterTextView.setText(R.string.dialog_user_typing);
                            }
                        });
                        // Removing the pending clear before posting a new one restarts the 5
                        // second window, so repeated typing events keep the notice shown.
                        mFooterTextView.removeCallbacks(mClearStatus);
                        mFooterTextView.postDelayed(mClearStatus, 5000);
                    }
                    break;
                case LongPollService.UPD_USR_CHT_PRINT:
                    // The chat id is known from the start (mSourceId), before mChat is fetched in
                    // LoadHistoryTask; a member not yet cached shows no typing text.
                    final VKCache.ProfileItem typing = mVKCache.findProfile(longParams[0]);
                    // The second parameter is the chat id and the first the typing member, whose
                    // first name precedes the typing text.
                    if(mType == 4 && mSourceId == longParams[1] && typing != null && typing.getProfile() != null){
                        final IProfile profile = typing.getProfile();
                        mFooterTextView.post(new Runnable() {
                            @Override
                            public void run() {
                                String text = profile.getFirstName() + getString(R.string.dialog_chat_typing);
                                mFooterTextView.setText(text);
                            }
                        });
                        mFooterTextView.removeCallbacks(mClearStatus);
                        mFooterTextView.postDelayed(mClearStatus, 5000);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mApp.unregisterUpdateListener(this);
    }

    private void queryBaseMessage(){
        // Refreshes the existing base message by its msgid. With none loaded yet, it takes the
        // newest row for this chat id and mType (date DESC, first row). A null or empty cursor
        // leaves mBaseMessage unchanged.
        Cursor cur;
        if(mBaseMessage != null){
            cur = getContentResolver().query(DatabaseProvider.MESSAGES_URI, null, "msgid=?",
                new String[] { String.valueOf(mBaseMessage.getId()) }, null);
        } else {
            cur = getContentResolver().query(DatabaseProvider.MESSAGES_URI, null, "chatid=? AND type=?",
                new String[] { String.valueOf(mSourceId), String.valueOf(mType) }, "date DESC");
        }
        if(cur != null && cur.moveToFirst()){
            mBaseMessage = new MessageAdapter(cur);
        }
        if(cur != null){
            cur.close();
        }
    }

    /**
     * Number of incoming and outgoing pairs inflated up front, so the pool starts with 8 views.
     */
    private static final int MAX_USED_VIEWS = 4;

    /**
     * Pool of row views. getUnusedView grows it whenever no free view of the requested type
     * exists.
     */
    private final List<UView> mUsedViews = new LinkedList<UView>();
    /**
     * Scratch list reused by resetUView to hold the list's current child views.
     */
    private final ArrayList<View> mListViews = new ArrayList<View>();

    private void initUsedViews(){
        //prepare pairs of views
        for (int i = 0; i < MAX_USED_VIEWS; i++) {
            //first for incoming messages
            mUsedViews.add(new UView(newView(VIEW_IN, mListView), VIEW_IN));
            //second for out message
            mUsedViews.add(new UView(newView(VIEW_OUT, mListView), VIEW_OUT));
        }
    }

    /**
     * Hands out a pool view of the wanted type. resetUView first marks as in use exactly the views
     * still attached to the list; the first free view of the type is taken, and if none is free a
     * new one is inflated and added to the pool.
     */
    private View getUnusedView(int type, int position){
        UView selView = null;
        resetUView(null);
        for (UView uview : mUsedViews) {
            if(type == uview.mViewType && uview.isFree()){
                selView = uview;
                break;
            }
        }
        final View view;
        if(selView != null){
            selView.lock();
            view = selView.mView;
        }else{
            UView newSelView = new UView(newView(type, mListView), type);
            newSelView.lock();
            mUsedViews.add(newSelView);
            view = newSelView.mView;
        }
        return view;
    }

    /**
     * Every pool entry is released, then relocked if it is currently a child of the list, so only
     * views off screen count as free. The argument plays no part in this.
     */
    private void resetUView(View view){
        final int count = mListView.getChildCount();
        mListViews.clear();
        for (int i = 0; i < count; i++) {
            mListViews.add(mListView.getChildAt(i));
        }
        for (UView uview : mUsedViews) {
            uview.mUsed = false;
            uview.mCleared = true;
            for (View viewItem : mListViews) {
                if(viewItem.equals(uview.mView)){
                    uview.lock();
                    break;
                }
            }
        }
    }

    /**
     * Builds the row view pool away from the UI thread before the first real adapter is set.
     */
    private class CreateCacheThread extends Thread {

        @Override
        public void run() {
            initUsedViews();
            mListView.post(new Runnable() {

                @Override
                public void run() {
                    onDataSetChanged();
                    startTask(false);
                }
            });
        }
    }

    /**
     * While the list scrolls, only mDataChanged is set. Otherwise the adapter gets a fresh cursor,
     * and the old one is closed after the swap so no bound row reads a closed cursor. The first
     * call creates the adapter and starts the single read-state check for outgoing messages.
     */
    private void onDataSetChanged(){
        if(mListView.isScrolling()){
            mDataChanged = true;
        } else {
            if(mAdapter != null){
                Cursor c = mAdapter.getCursor();
                Cursor cur = createCursor();
                mAdapter.changeCursor(cur);
                //close older cursor
                try {
                    c.close();
                } catch (Exception e) {
                    //NOP
                }
            } else {
                mAdapter = new MessageCursorAdapter(createCursor());
                mListView.setAdapter(mAdapter);
                new UpdateOutMessageReadStateThread().start();
            }
            mDataChanged = false;
        }
    }

    private Cursor createCursor() {
        // Sorted by date ascending, so the oldest message is at the top under the header and the
        // newest sits next to the footer.
        return getContentResolver().query(DatabaseProvider.MESSAGES_URI, null, "sourceid=? AND type=?",
            new String[] { String.valueOf(mSourceId), String.valueOf(mType) }, "date");
    }

    private void hideHeader(){
        // Collapses the header to zero height and empties it. The header stays attached, so
        // getHeaderViewsCount, which setSelection subtracts, does not change.
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) mHeader.getLayoutParams();
        if(params == null){
            params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        }
        params.height = 0;
        ((ViewGroup)mHeader).removeAllViews();
        mHeader.setLayoutParams(params);
    }

    private void showHeader(){
         // Rebuilds the header as a load-more row with its spinner hidden; showProgressLoading
         // shows the spinner afterwards.
         if(((ViewGroup)mHeader).getChildCount() > 0){
             ((ViewGroup)mHeader).removeAllViews();
         }
         View innerView = mLayoutInflater.inflate(R.layout.item_progress, null);
         innerView.setBackgroundColor(getResources().getColor(R.color.DialogBackground));
        ((ViewGroup)mHeader).addView(innerView);
        setBoldTypeface(((TextView)innerView.findViewById(R.id.item_progress_text)));
        innerView.findViewById(R.id.item_progress).setVisibility(View.GONE);

        AbsListView.LayoutParams params = (AbsListView.LayoutParams) mHeader.getLayoutParams();
        if(params == null){
            params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        }
        params.height = AbsListView.LayoutParams.WRAP_CONTENT;
        mHeader.setLayoutParams(params);
    }

    private void init() {
        // The title bar shows either a single profile or a chat; the attachment menu and the
        // attachment list both start hidden.
        mTitleLayoutBack = findViewById(R.id.layout_dialog_back_title);

        if(mType == 4){
            initChat();
        } else {
            initDialog();
        }

        // A row tap toggles that message in the selection; nothing opens from a tap.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelection(position);
            }
        });

        mAttachmentMenuView = findViewById(R.id.dialog_attach_actions_layout);
        mAttachmentMenuView.setVisibility(View.GONE);
        mAttachmentMenuGEOButton = mAttachmentMenuView.findViewById(R.id.act_dialog_attach_action_location);
        mAttachmentListLayout = findViewById(R.id.act_dialog_attach_scroll_layout);
        mAttachmentListLayout.setVisibility(View.GONE);
        mAttachmentMenuButton = findViewById(R.id.img_attach_dialog);
        mAttachmentMenuButton.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
                // The button's selected state mirrors the menu: selected means the menu is shown.
                boolean s =!v.isSelected();
                v.setSelected(s);
                showAttchmentMenu(s);
            }
        });
    }

    private void initDialog(){
        // The title is filled from the locally stored profile first, with a placeholder if none
        // exists, and then refreshed from the server by ProfileLoader.
        mTitleLayoutBack.findViewById(R.id.btn_dialog_title_discuss).setVisibility(View.GONE);
        ImageView avatar = (ImageView)mTitleLayoutBack.findViewById(R.id.img_dialog_ava_title);
        avatar.setVisibility(View.VISIBLE);
        TextView caption = (TextView)mTitleLayoutBack.findViewById(R.id.txt_name_dialog);
        mOnline = (ImageView)mTitleLayoutBack.findViewById(R.id.img_dialog_online_title);


        final QProfileAdapter profile = QProfileAdapter.find(this, mSourceId);
        if(profile != null){
            setAvatar(avatar, profile);
            caption.setText(profile.getFullName());
            mOnline.setVisibility(mVKCache.isOnline(profile.getId()) ? View.VISIBLE : View.GONE);
        } else {
            avatar.setImageResource(R.drawable.contact_no_photo);
            caption.setText("");
            mOnline.setVisibility(View.GONE);
        }
        setBoldTypeface(caption);
        new ProfileLoader().execute();
    }

    private void initChat(){
        // Requires mBaseMessage to be non-null; onCreate loads it before the type becomes 4. The
        // count button opens ChatModifyActivity, whose OK result refreshes the title and count.
        mTitleLayoutBack.findViewById(R.id.img_dialog_online_title).setVisibility(View.GONE);
        TextView caption = (TextView)mTitleLayoutBack.findViewById(R.id.txt_name_dialog);
        caption.setText(mBaseMessage.getTitle());
        Button btnDiscuss = (Button)mTitleLayoutBack.findViewById(R.id.btn_dialog_title_discuss);
        btnDiscuss.setText(String.valueOf(mBaseMessage.getChatUsersCount()));
        btnDiscuss.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intentChatUsers = new Intent(VKDialogActivity.this, ChatModifyActivity.class);
                intentChatUsers.putExtra(ChatModifyActivity.EXTRA_CHAT_ID, mBaseMessage.getChatId());
                intentChatUsers.putExtra(ChatModifyActivity.EXTRA_MSG_ID, mBaseMessage.getId());
                intentChatUsers.putExtra(ChatModifyActivity.EXTRA_USERS_COUNT, mBaseMessage.getChatUsersCount());
                startActivityForResult(intentChatUsers, REQUEST_CODE_MODIFY_CHAT);
            }
        });

        setBoldTypeface(caption, btnDiscuss);
    }

    private void initChatUsers(){
        // Caches every active member's profile and avatar. If any member is missing from the local
        // store, it starts the history task again and stops, because that task fetches the chat's
        // profiles.
        String[] users = mBaseMessage.getActiveIds().split(",");
        if(mBaseMessage.getChatUsersCount() == 0 || users == null){
            return;
        }

        for (String user : users) {
            if (!TextUtils.isEmpty(user)) {
                Long userId = Long.parseLong(user);
                QProfileAdapter profile = QProfileAdapter.find(this, userId);
                if (profile == null) {
                    startTask(false);
                    return;
                }
                // The Long user id as callback data sends the finished bitmap to the avatar branch
                // of ImageHandler, which stores it in VKCache.
                mFileLoader.loadFile(profile.getPhotoRec(), profile.getPhotoRecFileName(), mLoaderHandler, userId,
                    FileLoader.FLAG_RETURN_BITMAP | FileLoader.FLAG_CONVER_TO_PNG | FileLoader.FLAG_APPLY_FILTER);
                mVKCache.cacheProfile(profile, profile.getType());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code has its own branch; unknown codes go to the base class.
        if(requestCode == REQUEST_CODE_MODIFY_CHAT){
            if(resultCode == RESULT_OK){
                queryBaseMessage();
                TextView caption = (TextView)findViewById(R.id.txt_name_dialog);
                caption.setText(mBaseMessage.getTitle());
                Button btnDiscuss = (Button)findViewById(R.id.btn_dialog_title_discuss);
                btnDiscuss.setText(String.valueOf(mBaseMessage.getChatUsersCount()));
            }
        }else if(requestCode == REQUEST_CODE_TAKE_GALLERY_IMAGE
        	|| requestCode == REQUEST_CODE_TAKE_CAMERA_PHOTO) {
            if (resultCode == RESULT_OK) {
                // The camera result carries no data uri, so one is built from mCameraPhotoUri,
                // where takeCameraImage asked the photo to be written.
                processImageAttach(requestCode == REQUEST_CODE_TAKE_CAMERA_PHOTO
                    ? new Intent().setData(mCameraPhotoUri) : data);
            }
        }else if(requestCode == REQUEST_CODE_GET_MAP){
            if(resultCode == RESULT_OK){
                processGeoAttach(data);
            }
        } else if(requestCode == REQUEST_CODE_FORWARD_CONTACT){
            if(resultCode == RESULT_OK){
                final long forwardSourceId = data.getLongExtra(PickContactActivity.EXTRA_PICKED_USER_ID, -1); 
                if(forwardSourceId != -1){
                	// Forwarding opens a new dialog unless the picked user is this very dialog.
                	// For example, picking 123 from the dialog with user 123 (mType 3) does
                	// nothing, while picking 123 from a chat opens the dialog with 123.
                	if(forwardSourceId != mSourceId || mType != 3){
	                	Intent intent = new Intent(this, VKDialogActivity.class);
	                	intent.putExtra(VKDialogActivity.EXTRA_SOURCE_ID, forwardSourceId);
	                	intent.putExtra(VKDialogActivity.EXTRA_TYPE, 3);
	                	// The ids are turned into text before mSelected is replaced, so the new
	                	// activity receives a fixed snapshot of the selection.
	                	intent.putExtra(VKDialogActivity.EXTRA_FORWARD_MSGS, converToString(mSelected));
	                	mSelected = new ArrayList<Long>();
	                	startActivity(intent);
	                    clearSelection();
                	}
                }
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Ids of the selected messages. DeleteMessageTask takes the list and replaces it with a new
     * one instead of clearing it.
     */
    private ArrayList<Long>mSelected = new ArrayList<Long>();

    private void setSelection(int position) {
        // The selection bar is looked up once, on the first tap.
        if(mLayoutSelectedMsg == null){
            mLayoutSelectedMsg = findViewById(R.id.layout_selectedmsg_title);
            Button btn_cancel = (Button)mLayoutSelectedMsg.findViewById(R.id.btn_dialog_cancel);
            Button btn_resend = (Button)mLayoutSelectedMsg.findViewById(R.id.btn_dialog_resend);
            Button btn_delete = (Button)mLayoutSelectedMsg.findViewById(R.id.btn_dialog_delete);
            setBoldTypeface(btn_cancel, btn_resend, btn_delete);
        }

        Cursor cur;
        if(mAdapter != null
        && (cur = mAdapter.getCursor()) != null){
            try {
                // List positions include the header, so they are shifted to cursor rows. With one
                // header, position 3 reads cursor row 2.
                cur.moveToPosition(position - mListView.getHeaderViewsCount());
                MessageAdapter message = new MessageAdapter(cur, true);
                // A tap on a selected message removes it, and the last removal brings back the
                // title bar; a tap on an unselected one adds it and swaps in the selection bar.
                if(mSelected.remove(Long.valueOf(message.getId()))){
                    if(mSelected.isEmpty()){
                        mTitleLayoutBack.setVisibility(View.VISIBLE);
                        mLayoutSelectedMsg.setVisibility(View.GONE);
                    }
                } else {
                    mSelected.add(message.getId());
                    if(mLayoutSelectedMsg.getVisibility() == View.GONE){
                        mTitleLayoutBack.setVisibility(View.GONE);
                        mLayoutSelectedMsg.setVisibility(View.VISIBLE);
                    }
                }
                // Rebinds the visible rows so bindMessageView applies the new selected state.
                mListView.invalidateViews();
            } catch (Exception e) {
                //NOP
            }
        }
    }

    private void clearSelection() {
        // Relies on mLayoutSelectedMsg having been found by an earlier setSelection call; every
        // caller is reached from the selection bar.
        mSelected.clear();
        mListView.invalidateViews();
        mTitleLayoutBack.setVisibility(View.VISIBLE);
        mLayoutSelectedMsg.setVisibility(View.GONE);
    }

    /**
     * Disk decodes run one ImageAsyncTask at a time: mImageTask is the running one, and
     * mImageTasks holds the queue with the running task at its head.
     */
    private ImageAsyncTask mImageTask = null;
    private LinkedList<ImageAsyncTask> mImageTasks = new LinkedList<ImageAsyncTask>();
    /**
     * Bitmaps by file name. mPositionsDrawingCache records insertion order for eviction.
     */
    private final HashMap<String, Bitmap> mDrawingCacheMap = new HashMap<String, Bitmap>();
    private final LinkedList<String> mPositionsDrawingCache = new LinkedList<String>();

    /**
     * Sets an image on the view from the memory cache, the local file cache or starts its download.
     *
     * @return true if image set from mDrawingCacheMap or local cache, otherwise return false
     */
    protected boolean setImageOnView(final ImageView view,
        final String fileUrl, final String fileName, int position) {
        // The result is false only when a download had to be started; both the in-memory and the
        // on-disk paths return true.
        boolean result = true;

        final Drawable drawable = view.getDrawable();
        if (drawable != null) {
            // Detaches the old drawable from the view before another image replaces it.
            drawable.setCallback(null);
        }
        // Location views keep their GEO tag because their click handler reads it. Other views take
        // the file name as tag, and the loaders compare it to drop results meant for a view that
        // has since been rebound.
        if(!(view.getTag() instanceof GEO)){
            view.setTag(fileName);
        }
        final Bitmap bitmap = getDrawingCacheBitmap(fileName);
        if (bitmap != null
        && !bitmap.isRecycled()) {
            view.setImageBitmap(bitmap);
            view.destroyDrawingCache();
            view.buildDrawingCache(false);
        } else if (new File(this.mFileLoader.getCacheDirPath() + fileName).exists()) {
            view.setImageResource(R.drawable.contact_no_photo);
            addImageTask(view, fileName, position);
        } else {
            result = false;
            view.setImageResource(R.drawable.contact_no_photo);
            this.mFileLoader
                .loadFile(fileUrl, fileName, mLoaderHandler, view, FileLoader.FLAG_RETURN_BITMAP);
        }
        return result;
    }

    /**
     * Queues a disk decode. It starts at once only when no decode is running and the list is not
     * scrolling; otherwise it waits in the queue.
     */
    private void addImageTask(ImageView img, String filename, int position) {
        mImageTasks.add(new ImageAsyncTask(img, filename, position));
        if (mImageTask == null
        || mImageTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            if (mListView.isScrolling()) {
                return;
            }
            startImageTask();
        }
    }

    private void startImageTask() {
        // Runs the queue head. It stays in mImageTasks until its onPostExecute removes it and
        // starts the next.
        if (mImageTasks.isEmpty()) {
            return;
        }
        if ((mImageTask == null || mImageTask
            .getStatus().equals(AsyncTask.Status.FINISHED)) && !mListView.isScrolling()) {
            this.mImageTask = this.mImageTasks.getFirst();
            this.mImageTask.execute();
        }
    }

    private static final Bitmap.Config sBitmapConfig = Bitmap.Config.RGB_565;

    private void saveDrawingCacheBitmap(String fileName, Bitmap bitmap, int position) {
        // A null bitmap is never stored. Each call appends a name, so a file saved twice takes two
        // slots in the order list.
        if(bitmap != null){
            try {
                mDrawingCacheMap.put(fileName, bitmap);
                mPositionsDrawingCache.add(fileName);
                // The cache keeps file names in insertion order and drops the oldest bitmap once
                // more than MAX_LENGTH_MSGS (50) entries have been added.
                if(mPositionsDrawingCache.size() > MAX_LENGTH_MSGS){
                    mDrawingCacheMap.remove(mPositionsDrawingCache.poll());
                }
            } catch (Throwable thr) {
                thr.printStackTrace();
            }
        }
    }

    private Bitmap getDrawingCacheBitmap(String filename) {
        return this.mDrawingCacheMap.get(filename);
    }

    private void startTask(final boolean more) {
        // While a history load is running, the request is retried every second until it can start,
        // so two loads never overlap.
        if (mTask != null && !mTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            //retry later while the previous task is running
            mLoaderHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startTask(more);
                }
            }, 1000);
        } else {
            mTask = new LoadHistoryTask(more);
            mTask.execute();
        }
    }
    
    /**
     * Deletes the selected messages on the server and then from the local store; local rows go
     * only if the API call did not throw. A successful delete reloads the list and a failure is
     * reported through onProcessResult.
     */
    protected class DeleteMessageTask extends AsyncTask<Void, Void, VkontakteException> {

        private ArrayList<Long> mDeleteList; 

        @Override
        protected void onPreExecute() {
            // onPreExecute runs during execute(), on the caller's thread, so the task takes the
            // current selection before the caller's clearSelection empties the list, and later
            // taps go to a new list.
            mDeleteList = mSelected;
            mSelected = new ArrayList<Long>();
        }

        @Override
        protected void onPostExecute(VkontakteException result) {
            if(!isFinishing()){
                if(result != null){
                    onProcessResult(result);
                } else {
                    onDataSetChanged();
                }
            }
        }

        @Override
        protected VkontakteException doInBackground(Void... params) {
            VkontakteException e = null;
            try {
                final String messages = converToString(mDeleteList);
                mApp.getVkApi().deleteMessage(messages);
                // The ids are already comma joined, so they go straight into the IN clause; the
                // type limits the delete to this conversation's type.
                getContentResolver().delete(DatabaseProvider.MESSAGES_URI, "msgid IN(" + messages + ") AND type=?", new String[]{Integer.toString(mType)});
            } catch (VkontakteException ex) {
                e = ex;
            }
            return e;
        }
    }

    /**
     * Empty placeholder adapter that lets the header and footer be attached before the message
     * cursor exists.
     */
    private class DummyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    }

    /**
     * Decodes one cached image file, sized for its target view, and sets it only if the view still
     * shows the same file name.
     */
    private class ImageAsyncTask extends AsyncTask<ImageView, Void, Object> {

        private final ImageView mViewImage;

        private final String mFileName;

        private final int mPosition;

        public ImageAsyncTask(ImageView img, String filename, int position) {
            this.mViewImage = img;
            this.mFileName = filename;
            this.mPosition = position;
        }

        @Override
        protected Object doInBackground(ImageView... params) {
            Object decoded;
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size. The sample size is the file width divided
            // by the view width: an 800 px wide file in a 200 px view decodes at 4, and when the
            // view is not yet measured the full size is decoded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(VKDialogActivity.this.mFileLoader.getCacheDirPath() + this.mFileName,
                options);
            if(this.mViewImage.getMeasuredWidth() != 0){
                options.inSampleSize = options.outWidth / this.mViewImage.getMeasuredWidth();
            }
            options.inJustDecodeBounds = false;
            // RGB_565 stores 2 bytes per pixel instead of 4, without alpha.
            options.inPreferredConfig = sBitmapConfig;
            try {
                decoded = BitmapFactory
                    .decodeFile((VKDialogActivity.this.mFileLoader
                        .getCacheDirPath() + this.mFileName), options);
                if (decoded == null) {
                    decoded = Integer.valueOf(R.drawable.contact_no_photo);
                }
            } catch (Throwable thr) {
                thr.printStackTrace();
                onLowMemory();
                decoded = R.drawable.contact_no_photo;
            }
            return decoded;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The next queued decode starts before this result is applied.
            VKDialogActivity.this.mImageTask = null;
            VKDialogActivity.this.mImageTasks.remove(this);
            VKDialogActivity.this.startImageTask();
            // An Integer result means the decode failed or returned nothing, so the caches are
            // cleared again and the placeholder stays.
            if (result instanceof Integer) {
                onLowMemory();
                this.mViewImage.setImageResource(R.drawable.contact_no_photo);
            } else {
                Bitmap bitmap = (Bitmap) result;
                saveDrawingCacheBitmap(this.mFileName, bitmap, this.mPosition);
                // A bitmap for a view that was rebound to another file, or hidden, is only cached
                // and not shown.
                if(this.mViewImage.getTag().toString().equals(this.mFileName)
                    && this.mViewImage.getVisibility() == View.VISIBLE){
                    this.mViewImage.setImageBitmap(bitmap);
                    this.mViewImage.destroyDrawingCache();
                    this.mViewImage.buildDrawingCache(false);
                }
            }
        }
    }

    /**
     * Receives FileLoader results. mData is either the ImageView to fill or a Long user id whose
     * avatar goes into VKCache.
     */
    private class ImageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            System.out.println("!!!!!!!!!handleMessage#" + msg.what);

            if (msg.what == FileLoader.MESSAGE_LOAD_FINISHED
            || msg.what == FileLoader.MESSAGE_ALREADY_LOADED) {
                final FileLoader.FileItem item = (FileLoader.FileItem) msg.obj;
                if (item.mData instanceof ImageView) {
                    ImageView imageView = (ImageView)item.mData;
                    // Attachment previews in the bottom bar get the bitmap as background, the same
                    // way processImageAttach shows local photos.
                    if(mPhotoAttachments.contains(imageView.getParent())){
                        imageView.setBackgroundDrawable(new BitmapDrawable(item.mBitmap));
                    } else if (VKDialogActivity.this.mListView.isScrolling() && mFileLoader.isWorking()) {
                        if(item.mBitmap != null){
                            mDrawingCacheMap.put(((ImageView) item.mData)
                                .getTag().toString(), item.mBitmap);
                        }
                    } else {
                        final Drawable drawable = imageView.getDrawable();
                        if (drawable != null) {
                            drawable.setCallback(null);
                        }
                        if(item.mBitmap != null){
                            final String fileName = imageView.getTag().toString();
                            // A bitmap that no longer matches the view's tag is recycled at once,
                            // because the view now waits for another file.
                            if (item.mFileName.equals(fileName)) {
                                imageView.setImageBitmap(item.mBitmap);
                                imageView.invalidate();
                            } else {
                                item.mBitmap.recycle();
                            }
                        }
                    }
                } else if(item.mData instanceof Long){
                    // Avatar bitmaps keyed by user id, read by bindMessageView for incoming chat
                    // messages.
                    mVKCache.cacheAvatar((Long) item.mData, item.mBitmap);
                }
            }
        }
    }
    
    /**
     * Loads the first page or more history. In chat mode it first fetches the chat and its member
     * profiles once, then drives the ProcessManager process and refreshes the list on each
     * progress tick.
     */
    private class LoadHistoryTask extends AsyncTask<Void, Void, Object> {

        private final boolean mLoadMore;

        private Chat startChat;

        public LoadHistoryTask(boolean loadMore) {
            this.mLoadMore = loadMore;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Keeps the chat seen at start; onProgressUpdate compares it to detect that
            // doInBackground fetched the chat.
            startChat = mChat;
            mAdapter.notifyDataSetChanged();
            // The first load shows the footer spinner, while loading more shows the spinner in the
            // header.
            if(!mLoadMore){
                showFooterProgressView();
            } else {
                showProgressLoading();
            }
        }

        @Override
        protected void onProgressUpdate(Void[] values) {
            if (!isFinishing()) {
                mAdapter.notifyDataSetChanged();
            }
            // Runs on the UI thread once the chat has been fetched in the background, so member
            // avatars start loading without waiting for the history.
            if(startChat != mChat){
                startChat = mChat;
                initChatUsers();
            }
        }

        @Override
        protected Object doInBackground(Void... params) {
            Object response;
            try {
                // The chat is fetched only once per activity and only when the base message
                // reports members. A failure ends the task with that exception before any history
                // load.
                if (mType == 4
	                && mBaseMessage.getChatUsersCount() > 0
	                && mChat == null) {
                    mChat = getVkApi().getChat(mBaseMessage.getChatId());
                    final LinkedList<Profile> list = mChat.getProfiles();
                    ProfileAdapter.add(VKDialogActivity.this, list, 0);
                    for (Profile profile : list) {
                        mVKCache.cacheProfile(profile, 0);
                    }
                    publishProgress();
                }
            } catch (VkontakteException ve) {
                ve.printStackTrace();
                return ve;
            }
            ResultInfo info = new ResultInfo();
            response = info;
            final ProcessManager pm = mApp.getProcessManager();
            // The first page or more history is loaded. The result is polled until the process
            // finishes or until the activity does.
            final int pid = mLoadMore ? ProcessManager.PROCESS_MESSAGES_MORE_PID : ProcessManager.PROCESS_MESSAGES_PID;
            // The process id chooses between the first page and more history; both take the same
            // conversation key.
            pm.startProcess(pid, mBaseMessageId);
            //wait until the process is finished
            while(pm.getProcessResult(pid, info) != Process.RESULT_FINISHED
            && !isFinishing()){
                // Each pass notifies the adapter through onProgressUpdate, so rows stored while
                // the process runs appear before it finishes.
                publishProgress();
            }
            return response;
        }

        @Override
        protected void onPostExecute(Object result) {
            if(!isFinishing()){
                if (!mLoadMore) {
                    showFooterTextView();
                }
                if(result instanceof ResultInfo){
                    ResultInfo info = (ResultInfo) result;
                    // A code of -8 removes the load-more row. Any other code keeps it so the user
                    // can tap to retry, and a negative code that holds a VkontakteException is
                    // reported.
                    if (info.mCode == -8) {
                        hideHeader();
                    } else {
                        VKDialogActivity.this.showHeader();
                        if (info.mCode < 0 && info.mData instanceof VkontakteException) {
                            onProcessResult((VkontakteException) info.mData);
                        }
                    }
                }
                // A chat fetch failure leaves the header shown for a retry; otherwise the cursor
                // is reloaded and the visible rows redrawn.
                if (result instanceof VkontakteException) {
                    VKDialogActivity.this.showHeader();
                    onProcessResult((VkontakteException) result);
                } else {
                    onDataSetChanged();
                    mListView.invalidateViews();
                    mListView.invalidate();
                }
            }
        }
    }

    private void showProgressLoading(){
        // Turns the header into its loading state: spinner shown and loading text set.
        showHeader();
        mHeader.findViewById(R.id.item_progress).setVisibility(View.VISIBLE);
        ((TextView)mHeader.findViewById(R.id.item_progress_text)).setText(R.string.progress_data_loading);
    }

    /**
     * Views of one document slot, kept as the slot's tag so each bind needs no findViewById.
     */
    private class DocumentViewCache {
        ImageView icon;
        ImageView imgDocument;
        TextView titleDocument;
        TextView txtImageDocument;
        View rootLayout;
    }

    private DocumentViewCache initDocumentCache(View document){
        // The cache is created once per slot, on first use. initMsgCache prepares every slot when
        // the row is built, because it passes null counts to initAttachments.
        DocumentViewCache cache = (DocumentViewCache)document.getTag();
        if(cache == null){
            cache = new DocumentViewCache();
            document.setTag(cache);
            cache.icon = (ImageView) document.findViewById(R.id.document_icon_img);
            cache.titleDocument = (TextView) document.findViewById(R.id.document_name_txt);
            cache.imgDocument = (ImageView) document.findViewById(R.id.document_image);
            cache.txtImageDocument = (TextView) document.findViewById(R.id.document_image_name);
            cache.rootLayout = document;
            setNormalTypeface(cache.titleDocument, cache.txtImageDocument);
        }
        return cache;
    }
    
    /**
     * Views of one video slot, kept as its tag for initVideo.
     */
    private class VideoViewCache {
        Button btnPlay;
        ImageView preview;
    }

    private VideoViewCache initVideoCache(View video) {
        VideoViewCache cache = (VideoViewCache)video.getTag();
        if(cache == null){
            cache = new VideoViewCache();
            video.setTag(cache);
            cache.btnPlay = (Button) video.findViewById(R.id.btn_preview_video_play);
            cache.preview = (ImageView) video.findViewById(R.id.img_preview_video);
        }
        return cache;
    }

    /**
     * Views of one audio slot. prevRunnable is the progress poller of the track bound last and is
     * cancelled before the slot is bound to another track.
     */
    private class AudioViewCache {
        Button btnPlay;
        ProgressBar progress;
        TextView songCaption;
        TextView title;
        SeekBar seeker;
        Runnable prevRunnable;
    }

    private AudioViewCache initAudioCache(View audio){
        AudioViewCache cache = (AudioViewCache)audio.getTag();
        if(cache == null){
            cache = new AudioViewCache();
            audio.setTag(cache);
            cache.btnPlay = (Button) audio.findViewById(R.id.btn_playback_item);
            cache.progress = (ProgressBar) audio.findViewById(R.id.progressbar_audio_item);
            cache.songCaption = (TextView) audio.findViewById(R.id.txt_song_audio_item);
            cache.title = (TextView) audio.findViewById(R.id.txt_title_audio_item);
            // The seek bar and the progress bar resolve to the same widget id, so one bar both
            // shows playback and takes seek touches.
            cache.seeker = (SeekBar) audio.findViewById(R.id.progressbar_audio_item);
            setBoldTypeface(cache.title);
            setNormalTypeface(cache.songCaption);
        }
        return cache;
    }

    private void initAudioItem(View audio, Audio track){
        // A missing track hides the slot and leaves its listeners as they were.
        if(track == null){
        	if(audio != null){
        		audio.setVisibility(View.GONE);
        	}
            return;
        }
        // Songs are compared by value with MusicManager's playing song, so a row is recognised as
        // playing even after rebinding or on a recreated view.
        final MusicManager.Song song = new MusicManager.Song(track.getUri().toString(), track.getTitle(), track.getArtist());
        final AudioViewCache cache = initAudioCache(audio);
        cache.title.setText(song.getArtist());
        cache.songCaption.setText(song.getTitle());
        // Stops the poller of the previous track before this slot takes the new one.
        if(cache.prevRunnable != null){
            mLoaderHandler.removeCallbacks(cache.prevRunnable);
        }
        
        final Runnable runnableProgress = new Runnable() {
            @Override
            public void run() {
                // The poller keeps reposting every 200 ms only while this song is current, playing
                // or paused, and reports a non-negative position; any other state ends the loop.
                if(!isFinishing()
                && song.equals(mMusicManager.getPlayingSong())
                && (mMusicManager.isPlaying()
                    || mMusicManager.isPaused())){
                    cache.progress.setSecondaryProgress(mMusicManager.getBufferingUpdatePercent());
                    int percent = mMusicManager.getCurrentPositionPercent();
                    if (percent >= 0) {
                        cache.progress.setProgress(percent);
                        mLoaderHandler.postDelayed(this, MESSAGE_AUDIO_TIME);
                    }
                }
            }
        };
        cache.prevRunnable = runnableProgress;
        cache.btnPlay.setSelected(false);
        cache.btnPlay.setBackgroundResource(R.drawable.btn_audio_play);
        cache.btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap on the current song toggles pause and resume, or restarts it once
                // it has stopped. A tap on any other song resets the bar and starts it, and the
                // pause icon shows right away.
                if (v.isSelected() && song.equals(mMusicManager.getPlayingSong())){
                    if (mMusicManager.isPlaying()){
                        mMusicManager.pause();
                        v.setBackgroundResource(R.drawable.btn_audio_play);
                    } else if(mMusicManager.isPaused()){
                        mMusicManager.resume();
                        v.setBackgroundResource(R.drawable.btn_audio_pause);
                    } else {
                        setInterfaces();
                        mMusicManager.setPlayingSong(song);
                        v.setBackgroundResource(R.drawable.btn_audio_play);
                    }
                } else {
                    v.setBackgroundResource(R.drawable.btn_audio_pause);
                    cache.progress.setProgress(0);
                    cache.progress.setSecondaryProgress(0);
                    setInterfaces();
                    mMusicManager.setPlayingSong(song);
                }
            }

            private void setInterfaces() {
                // The listeners capture this slot's views, so only the slot that last started
                // playback gets prepare, buffering and error callbacks.
                mMusicManager.setInterfaces(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        cache.btnPlay.setSelected(true);
                        cache.btnPlay.setBackgroundResource(R.drawable.btn_audio_pause);
                        mLoaderHandler.postDelayed(runnableProgress, MESSAGE_AUDIO_TIME);
                    }
                }, new MediaPlayer.OnBufferingUpdateListener() {

                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        cache.progress.setSecondaryProgress(percent);
                    }
                },  new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // An error with both codes equal to -1 resets the slot silently; any other
                        // pair shows a toast naming the track.
                        if (what == -1 && extra == -1) {
                            cache.progress.setSecondaryProgress(0);
                            cache.progress.setProgress(0);
                            cache.btnPlay.setBackgroundResource(R.drawable.btn_audio_play);
                            VKDialogActivity.this.mLoaderHandler.removeCallbacks(runnableProgress);
                        } else {
                            Toast.makeText(VKDialogActivity.this, "Error playing " + song.getTitle(), Toast.LENGTH_SHORT).show();
                        }
                        return false;
                    }
                });
            }
        });
        cache.seeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only on the current song while it plays or is paused;
                // dragging another song's bar snaps it back to 0.
                if(fromUser){
                    if(!song.equals(mMusicManager.getPlayingSong())){
                        seekBar.setProgress(0);
                    } else if(mMusicManager.isPlaying()
                    || mMusicManager.isPaused()){
                        mMusicManager.moveToPosition(progress);
                    }
                }
            }
        });

        // When a row is rebound, the play state and both progress values are restored from
        // MusicManager for the current song, or reset for any other.
        if(song.equals(mMusicManager.getPlayingSong())){
            if(mMusicManager.isPlaying()){
                cache.btnPlay.setSelected(true);
                cache.btnPlay.setBackgroundResource(R.drawable.btn_audio_pause);
            } else {
                cache.btnPlay.setSelected(true);
                cache.btnPlay.setBackgroundResource(R.drawable.btn_audio_play);
            }
            cache.progress.setSecondaryProgress(mMusicManager.getBufferingUpdatePercent());
            cache.progress.setProgress(mMusicManager.getCurrentPositionPercent());
        } else {
            cache.btnPlay.setBackgroundResource(R.drawable.btn_audio_play);
            cache.progress.setSecondaryProgress(0);
            cache.progress.setProgress(0);
        }
    }
    
    private String getUrlGeo(GEO point){
        // Map image for a message row at the fixed 200x200 size.
        final StringBuilder buffer = new StringBuilder(1024);
        buffer.append(GOOGLE_MAPS_STATIC).append(point.mLatitude).append(",");
        buffer.append(point.mLongitude).append(GOOGLE_MAPS_END).append(GOOGLE_MAPS_DEF_SIZE);
        buffer.append(GOOGLE_MAPS_URL_END);
        return buffer.toString();
    }

    private String getUrlGeo(GEO point, int w ,int h){
        // Size given in dp and scaled by screen density. With mDensity 2.0, 87 by 88 becomes
        // 174x176 in the request.
        final StringBuilder buffer = new StringBuilder(1024);
        buffer.append(GOOGLE_MAPS_STATIC).append(point.mLatitude).append(",");
        buffer.append(point.mLongitude).append(GOOGLE_MAPS_END).append((int)(w * mDensity));
        buffer.append("x").append((int)(h * mDensity));
        buffer.append(GOOGLE_MAPS_URL_END);
        return buffer.toString();
    }

    /**
     * Views of one message row, stored as the row's tag by newView; mImageContact exists only on
     * incoming rows.
     */
    private static class MsgCache {
        TextView mTextMessage;
        TextView mDateCalendar;
        TextView mDateMessage;
        TextView mCountAttachments;
        View mForwarded;
        View mRootView;
        View mMainLayout;
        ImageView mImageContact;
        RelativeLayout mLayoutImages;
        LinearLayout mLayoutDocuments;
        LinearLayout mLayoutAudios;
        ImageView mGeo;
    }

    @Override
    public void onLowMemory() {
        // Drops all message and bitmap caches. ImageAsyncTask also calls it when a decode fails.
        super.onLowMemory();
        mMessageCache.clear();
        mMessageCacheQueue.clear();
        mDrawingCacheMap.clear();
        mPositionsDrawingCache.clear();
    }

    /**
     * Pool entry. It is free only when not used and cleared; lock sets both flags, and resetUView
     * resets them before relocking the views on screen.
     */
    private class UView {
        public final int mViewType;
        public final View mView;
        public boolean mUsed;
        public boolean mCleared = true;

        public UView(View view, int type) {
            mView = view;
            mViewType = type;
        }

        public boolean isFree() {
            return !mUsed && mCleared;
        }

        public void lock() {
            mUsed = true;
            mCleared = false;
        }
    }

    /**
     * Every lookup, hits included, appends its id, so an id can appear several times. Once the
     * queue passes 50, the message under the oldest queued id leaves the map even if it was used
     * again later, and the next lookup rebuilds it from the cursor.
     */
    private final LinkedList<Long> mMessageCacheQueue = new LinkedList<Long>();
    private final HashMap<Long, MessageAdapter> mMessageCache = new HashMap<Long, MessageAdapter>();

    private MessageAdapter getMessage(Cursor cursor){
        // The msgid column index is looked up once and cached statically.
        if(sRowMessageIdIndex < 0){
            sRowMessageIdIndex = cursor.getColumnIndex("msgid");
        }
        final long id = cursor.getInt(sRowMessageIdIndex);
        mMessageCacheQueue.add(id);
        if(mMessageCacheQueue.size() > MAX_QUEUE_LENGTH){
            mMessageCache.remove(mMessageCacheQueue.poll());
        }
        MessageAdapter message = mMessageCache.get(id);
        if(message == null){
            message = new MessageAdapter(cursor, true);
            // Attachments are parsed once when the message enters the cache, so repeated binds
            // reuse the parsed list.
            if(message.hasAttachments()){
                message.forceParseAttachments();
            }
            mMessageCache.put(id, message);
        }
        return message;
    }

    /**
     * Cursor-backed adapter whose getView builds every row itself from the view pool; the
     * CursorAdapter bind and new-view hooks are left empty.
     */
    private class MessageCursorAdapter extends CursorAdapter{

        public MessageCursorAdapter(Cursor c) {
            super(VKDialogActivity.this, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Two row layouts, outgoing and incoming, chosen per message by getItemViewType.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Moves the shared cursor; getView moves it back to its own position afterwards.
            Cursor cur = getCursor();
            cur.moveToPosition(position);
            final com.velvevo.vkmessager.api.data.Message msg = getMessage(cur);
            return msg.isOut() ? VIEW_OUT : VIEW_IN;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            System.currentTimeMillis();
            final int type = getItemViewType(position);
            final Cursor cursor = getCursor();
            cursor.moveToPosition(position);
            final MessageAdapter message = getMessage(cursor);
            boolean prevDate;
            // The day header is shown when this message falls on a different day from the row
            // above; the first row always gets it.
            if(position > 0){
                cursor.moveToPosition(position-1);
                MessageAdapter messagePrev = getMessage(cursor);
                prevDate = DateHelper.isPrevDay(messagePrev.getTimestamp(), message.getTimestamp());
            } else {
                prevDate = true;
            }
            // Binding an unread incoming message queues it for a batched mark-as-read.
            if(!message.isOut() && !message.isRead()){
                markAsRead(message.getId());
            }
            View view = getUnusedView(type, position);
            final MsgCache cache = (MsgCache) view.getTag();
            cache.mMainLayout.requestLayout();
            bindMessageView(view, message, prevDate, position);
            cache.mMainLayout.invalidate();
            if(message.isRead()){
                view.setBackgroundResource(R.color.message_item_bg_read);
            } else {
                view.setBackgroundResource(R.color.message_item_bg_unread);
            }
            return view;
        }

        public void bindMessageView(View view, MessageAdapter message, boolean prevDate, int positionView) {

            //############# add data to view #####################
            final MsgCache msgCache = (MsgCache) view.getTag();
            if(TextUtils.isEmpty(message.getMessage())){
            	msgCache.mTextMessage.setVisibility(View.GONE);
            } else {
	            msgCache.mTextMessage.setVisibility(View.VISIBLE);
	            // Message text is treated as HTML.
	            msgCache.mTextMessage.setText(Html.fromHtml(message.getMessage()));
            }
            if (mSelected.contains(message.getId())) {
                msgCache.mRootView.setSelected(true);
            } else {
                msgCache.mRootView.setSelected(false);
            }

            DateHelper.TimeStrings times = DateHelper.formatDate(VKDialogActivity.this, message.getTimestamp());
            // The calendar line shows only when the day changed and the formatter produced a full
            // date.
            if (prevDate && times.mFullString != null) {
                msgCache.mDateCalendar.setVisibility(View.VISIBLE);
                msgCache.mDateCalendar.setText(times.mFullString);
            } else {
                msgCache.mDateCalendar.setVisibility(View.GONE);
            }

            msgCache.mDateMessage.setText(times.mTimeString);

            // Avatars appear only for incoming chat messages; a member whose avatar is not cached
            // yet gets the placeholder.
            if (mType == 4 && !message.isOut()) {
                final VKCache.ProfileItem item = mVKCache.findProfile(message.getUserId());
                Bitmap bm = null;
                if(item != null){
                    bm = item.getAvatar();
                }
                if(bm != null){
                    msgCache.mImageContact.setImageBitmap(bm);
                }else{
                    msgCache.mImageContact.setImageResource(R.drawable.contact_no_photo);
                }
                msgCache.mImageContact.setVisibility(View.VISIBLE);
            } else if(msgCache.mImageContact != null){
                msgCache.mImageContact.setVisibility(View.GONE);
            }

            if(message.hasForwarded()){
            	msgCache.mForwarded.setVisibility(View.VISIBLE);
            	List<com.velvevo.vkmessager.api.data.Message> forwarded = message.getFwdMsgs();
            	// Only the first forwarded message is shown.
            	com.velvevo.vkmessager.api.data.Message first = forwarded.remove(0);
            	initForwarded(msgCache.mForwarded.findViewById(R.id.forwarded_mainlayout), first);
            }else{
            	msgCache.mForwarded.setVisibility(View.GONE);
            }

            //attachment
            long mask = message.getAttachmentsMask();

            //reset prev visibility
            msgCache.mLayoutImages.setVisibility(View.GONE);
            msgCache.mLayoutAudios.setVisibility(View.GONE);
            msgCache.mLayoutDocuments.setVisibility(View.GONE);
            msgCache.mGeo.setVisibility(View.GONE);
            final MessageAdapter.AttachmentCounts counts = new MessageAdapter.AttachmentCounts(mask);

            // The count text is hidden when there are no attachments or when all of them are
            // audio.
            if(counts.cntAll > 0
            && counts.cntAll != counts.cntAudio){
                msgCache.mCountAttachments.setVisibility(View.VISIBLE);
                msgCache.mCountAttachments.setText(getStringAttachments(VKDialogActivity.this, mask, counts));
            } else {
                msgCache.mCountAttachments.setVisibility(View.GONE);
            }

            if (mask != 0) {
                final ArrayList<Attachment> attachments = message.getListAttachments();
                int cntAudio = 0;
                int cntImages = 0;
                int cntDocument = 0;
        
                if(counts.cntGeo != 0){
                    msgCache.mGeo.setVisibility(View.VISIBLE);
                    // The location image keeps the GEO as its tag for the click handler, and the
                    // map file is cached under the GEO's text form.
                    final GEO geo = (GEO) attachments.get(counts.indexGeo).getObject();
                    msgCache.mGeo.setTag(geo);
                    setImageOnView(msgCache.mGeo, getUrlGeo(geo), geo.toString(), positionView);
                }

                //skip other attachments when there is only GEO
                if(counts.cntGeo != counts.cntAll){
                    View.OnClickListener imageClickListener = null;
                    Attachment attach;
                    if((counts.cntImage
                     + counts.cntVideo) > 0){
                        msgCache.mLayoutImages.setVisibility(View.VISIBLE);
                        if (counts.cntImage > 0){
                            int count = 0;
                            // Big photo URLs of all type 0 attachments, in order, for the gallery.
                            // A tap starts at the first URL containing the tapped view's tag,
                            // which is that photo's file name.
                            final String[] urls = new String[counts.cntImage];
                            for (Iterator<Attachment> iterator = attachments.iterator();
                            iterator.hasNext();) {
                                attach = iterator.next();
                                if(attach.getType() == 0){
                                    urls[count++] = ((Photo) attach.getObject()).getPhotoBig();
                                }
                            }
                            imageClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final Intent intent = new Intent(VKDialogActivity.this, PhotoGalleryActivity.class);
                                    String start = (String) v.getTag();
                                    for (String item : urls) {
                                        if(item.contains(start)){
                                            start = item;
                                            break;
                                        }
                                    }
                                    intent.putExtra(PhotoGalleryActivity.EXTRA_URL_START, start);
                                    intent.putExtra(PhotoGalleryActivity.EXTRA_URLS, urls);
                                    startActivity(intent);
                                }
                            };
                        }
                    }
                    if (counts.cntAudio > 0) {
                        msgCache.mLayoutAudios.setVisibility(View.VISIBLE);
                    }
                    if (counts.cntDocument > 0) {
                        msgCache.mLayoutDocuments.setVisibility(View.VISIBLE);
                    }
                    
                    // Hides the slots beyond this message's counts, so a reused row shows no
                    // attachments left over from its last message.
                    initAttachments(msgCache, counts);

                    for (Iterator<Attachment> iterator = attachments.iterator(); iterator.hasNext();) {
                        attach = iterator.next();
                        switch (attach.getType()) {
                          case 0:
                          {
                              // Photos and videos share the image slots, filled in attachment
                              // order through cntImages.
                              final ImageView viewImage = (ImageView)msgCache.mLayoutImages.getChildAt(cntImages);
                              final Photo photo = (Photo)attach.getObject();
                              setImageOnView(viewImage, photo.getPhotoBig(),
                                  Uri.parse(photo.getPhotoBig()).getLastPathSegment(), positionView);
                              viewImage.setVisibility(View.VISIBLE);
                              viewImage.setOnClickListener(imageClickListener);
                              cntImages++;
                          }
                          break;
                          case 2:
                              // Video previews open VKVideoActivity with the owner id and video id
                              // joined by an underscore.
                              final ImageView viewImage = (ImageView)msgCache.mLayoutImages.getChildAt(cntImages);
                              final Video video = (Video)attach.getObject();
                              setImageOnView(viewImage, video.mPreview,
                                  Uri.parse(video.mPreview).getLastPathSegment(), positionView);
                              viewImage.setVisibility(View.VISIBLE);
                              viewImage.setOnClickListener(new View.OnClickListener() {
                                  
                                  @Override
                                  public void onClick(View v) {
                                      Intent intent = new Intent(VKDialogActivity.this, VKVideoActivity.class);
                                      final String vid = video.mOwnerId + "_" + video.mVideoId;
                                      intent.putExtra(VKVideoActivity.EXTRA_VIDEO, vid);
                                      startActivity(intent);
                                  }
                              });
                              cntImages++;
                              break;
                          case 3: {
                              // Audio slots are filled in order; initAudioItem rebinds the slot's
                              // listeners to this track.
                              View viewAudio = msgCache.mLayoutAudios.getChildAt(cntAudio);
                              initAudioItem(viewAudio, (Audio) attach.getObject());
                              viewAudio.setVisibility(View.VISIBLE);
                              cntAudio++;
                          }
                          break;
                          case 10: {
                              // Documents fill the document slots in order.
                              View viewDoc = msgCache.mLayoutDocuments.getChildAt(cntDocument++);
                              initDocument(viewDoc, (Document) attach.getObject(), positionView);
                              viewDoc.setVisibility(View.VISIBLE);
                          }
                          break;
                          default:
                              break;
                        }
                    }
                }
            }
        }

        private void initForwarded(View forwardView, com.velvevo.vkmessager.api.data.Message message){
        	// Name and avatar come from the local profile store; an unknown author gets a blank
        	// name and the placeholder.
        	final ImageView image = (ImageView)forwardView.findViewById(R.id.avatar_forward_message);
        	final TextView tvName = (TextView)forwardView.findViewById(R.id.forwarded_contact_name_txt);
        	final QProfileAdapter profile = QProfileAdapter.find(VKDialogActivity.this, message.getUserId());
            if(profile != null){
            	tvName.setText(profile.getFullName());
                final String url = profile.getPhotoRec();
                final String fileName = Uri.parse(url).getLastPathSegment();
                setImageOnView(image, url, fileName, -message.hashCode());
            } else {
            	tvName.setText("");
                image.setImageResource(R.drawable.contact_no_photo);
            }
            final TextView tv = (TextView)forwardView.findViewById(R.id.forwarded_message_txt);
            tv.setText(message.getMessage());
        	final TextView tvDate = (TextView)forwardView.findViewById(R.id.forwarded_date_txt);
            tvDate.setText(DateHelper.getDateFullFormat(VKDialogActivity.this, message.getTimestamp()));

            setBoldTypeface(tvName);
            setNormalTypeface(tvDate, tv);

            forwardView.invalidate();
        }

        private void initVideo(View videoView, final Video video, int position) {
            // Uses the slot's VideoViewCache tag, which initVideoCache must have set earlier.
            VideoViewCache videoCache = (VideoViewCache) videoView.getTag();
            setImageOnView(videoCache.preview, video.mPreview,
                Uri.parse(video.mPreview).getLastPathSegment(), position);
            videoCache.btnPlay.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(VKDialogActivity.this, VKVideoActivity.class);
                    final String vid = video.mOwnerId + "_" + video.mVideoId;
                    intent.putExtra(VKVideoActivity.EXTRA_VIDEO, vid);
                    startActivity(intent);
                }
            });
        }

        private void initDocument(View documentView, Document doc, int posView) {
            // Image documents show an inline preview cached under the URL's last segment plus a
            // dot and the extension; other documents show the icon and title on the document
            // background.
            DocumentViewCache docCache = (DocumentViewCache) documentView.getTag();
            if (doc.isImage()) {
                docCache.rootLayout.setBackgroundColor(0);
                docCache.icon.setVisibility(View.GONE);
                docCache.titleDocument.setVisibility(View.GONE);
                docCache.imgDocument.setVisibility(View.VISIBLE);
                docCache.txtImageDocument.setVisibility(View.VISIBLE);
                docCache.txtImageDocument.setText(doc.getTitle());
                setImageOnView(docCache.imgDocument, doc.getUrl(),
                    Uri.parse(doc.getUrl()).getLastPathSegment() + "." + doc.getExtension(),
                    posView);
            } else {
                docCache.rootLayout.setBackgroundResource(R.drawable.document_background);
                docCache.icon.setVisibility(View.VISIBLE);
                docCache.titleDocument.setVisibility(View.VISIBLE);
                docCache.imgDocument.setVisibility(View.GONE);
                docCache.txtImageDocument.setVisibility(View.GONE);
                docCache.titleDocument.setText(doc.getTitle());
            }
        }
    } //adapter

    public static String getStringAttachments(Context context, long mask, MessageAdapter.AttachmentCounts counts){
        // Picks a string for one type when every attachment has that type, checked in the order
        // audio, video, photo, document, geo. Mixed sets use the general string with the count: 2
        // photos and 1 audio give cntAll 3 and the first form, while 6 mixed attachments take the
        // 5-and-more form.
        if(counts == null){
            counts = new MessageAdapter.AttachmentCounts(mask);
        }
        return counts.cntAll == counts.cntAudio ? getResId(context, counts.cntAll, 0)
            : counts.cntAll == counts.cntVideo ? getResId(context, counts.cntAll, 1)
            : counts.cntAll == counts.cntImage ? getResId(context, counts.cntAll, 2)
            : counts.cntAll == counts.cntDocument ? getResId(context, counts.cntAll, 3)
            : counts.cntAll == counts.cntGeo ? context.getString(R.string.msg_attach_place)
            : counts.cntAll < 5 ? context.getString(R.string.msg_attachments, counts.cntAll)
            : context.getString(R.string.msg_attachments_5, counts.cntAll);
    }

    /**
     * count 1 uses the singular string, 2 to 4 the second form, and 5 or more (and 0 or negative
     * values) the third form. The res index selects the row in sCountResIds: 0 audio, 1 video, 2
     * photo, 3 document.
     */
    private static String getResId(Context context, int count, int res){
        return count == 1 ? context.getString(sCountResIds[res][0])
            : count > 1 && count < 5 ? context.getString(sCountResIds[res][1], count)
            : context.getString(sCountResIds[res][2], count);
    }

    private void initAttachments(MsgCache cache, MessageAdapter.AttachmentCounts counts){
        // Slots from each type's count up to the last child are hidden, and audio and document
        // slots get their view caches on the way.
        final int maxAudios = cache.mLayoutAudios.getChildCount();
        final int maxDocs = cache.mLayoutDocuments.getChildCount();
        final int maxImages = cache.mLayoutImages.getChildCount();
        int stImages = 0;
        int stDocs = 0;
        int stAudios = 0; 

        if(counts != null){
            stAudios = counts.cntAudio;
            stDocs = counts.cntDocument;
            // Geo is counted with the image slots even though it is shown in its own view.
            stImages = counts.cntImage + counts.cntVideo + counts.cntGeo;
        }
                
        for (int i = maxAudios - 1; i >= stAudios; i--) {
            final View view = cache.mLayoutAudios.getChildAt(i);
            initAudioCache(view);
            view.setVisibility(View.GONE);
        }
        for (int i = maxDocs - 1; i >= stDocs; i--) {
            final View view = cache.mLayoutDocuments.getChildAt(i);
            initDocumentCache(view);
            view.setVisibility(View.GONE);
        }
        for (int i = maxImages - 1; i >= stImages; i--) {
            final View view = cache.mLayoutImages.getChildAt(i);
            view.setVisibility(View.GONE);
        }
    }

    private void initMsgCache(View msgLayout, MsgCache cache){
        // Looks up and stores every row view once, sets the fonts, and wires the location tap to
        // showLocation through the view's GEO tag.
        cache.mMainLayout = msgLayout.findViewById(R.id.message_main_layout);
        cache.mRootView = msgLayout.findViewById(R.id.layout_item_message);
        cache.mDateCalendar = (TextView)msgLayout.findViewById(R.id.date_message_calendar_txt);
        cache.mCountAttachments = (TextView)msgLayout.findViewById(R.id.attachments_message_count_txt);
        cache.mTextMessage = (TextView)msgLayout.findViewById(R.id.txt_message_item);
        cache.mDateMessage = (TextView)msgLayout.findViewById(R.id.txt_date_item_message);
        setBoldTypeface(cache.mDateCalendar);
        setNormalTypeface(cache.mTextMessage, cache.mDateMessage, cache.mCountAttachments);
        cache.mLayoutImages = (RelativeLayout)msgLayout.findViewById(R.id.image_attachments_message_layout_all);
        cache.mLayoutAudios = (LinearLayout)(msgLayout.findViewById(R.id.attachments_message_audio_all));
        cache.mLayoutDocuments = (LinearLayout)(msgLayout.findViewById(R.id.attachments_message_docs_all));
        cache.mForwarded = msgLayout.findViewById(R.id.forwarded_message);
        cache.mGeo = (ImageView) msgLayout.findViewById(R.id.location_attachment_message_geo);
        cache.mGeo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showLocation((GEO)v.getTag());
            }
        });
        // Null counts hide every attachment slot and create all audio and document caches.
        initAttachments(cache, null);
    }

    public View newView(int type, ViewGroup parent) {
        // Inflates a row of the given type and attaches its MsgCache. Incoming rows show the
        // avatar view for types 2 and 4; after onCreate, only type 4 can occur here.
        System.currentTimeMillis();
        View retView;
        MsgCache cache = new MsgCache();
        if (type == VIEW_IN) {
            retView = mLayoutInflater.inflate(R.layout.item_message_in, parent, false);
            cache.mImageContact = (ImageView)retView.findViewById(R.id.img_avatar_message_item);
            if(mType == 2 || mType == 4){
                cache.mImageContact.setVisibility(View.VISIBLE);
            } else {
                cache.mImageContact.setVisibility(View.GONE);
            }
        } else {
            retView = mLayoutInflater.inflate(R.layout.item_message_out, parent, false);
        }
        initMsgCache(retView, cache);
        retView.setTag(cache);
        return retView;
    }

    private void stopPlayingMusic(){
        // Playback stops when the user leaves the screen through back or when the activity is
        // destroyed.
        mMusicManager.stop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        stopPlayingMusic();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPlayingMusic();
        // Closes the adapter's last cursor; any error from this is ignored.
        if(mAdapter != null){
            try{
                mAdapter.getCursor().close();
            } catch (Exception e) {
                //NOP
            }
        }
        // Chat members' avatars are removed from the shared VKCache once the chat screen goes
        // away.
        if(mType == 4
        && mChat != null){
            LinkedList<Profile> list = mChat.getProfiles();
            if(list != null){
                for (Profile profile : list) {
                    mVKCache.clearAvatar(profile.getId());
                }
            }
        }
    }
    
    /**
     * Runs once when the adapter is first created. It collects outgoing messages still stored as
     * unread, fetches them by id from the server, stores the results and reloads the list, so read
     * marks on outgoing messages catch up.
     */
    private class UpdateOutMessageReadStateThread extends Thread{
        
        @Override
        public void run() {
            final LinkedList<Long> unreadOutMessageList = new LinkedList<Long>();
            final Cursor c = createCursor();
            try {
                // The scan stops early if the activity is finishing; the cursor is closed in any
                // case.
                while(!isFinishing() && c.moveToNext()){
                    final MessageAdapter message = new MessageAdapter(c, false);
                    if(message.isOut()
                    && !message.isRead()){
                        unreadOutMessageList.add(message.getId());
                    }
                }
            } finally {
                try {
                    c.close();
                } catch (Exception e) {
                    // NOP
                }
            }
            if(!isFinishing()
            && unreadOutMessageList.size() > 0){
                try {
                    // The ids go as one comma joined request. The list reload is posted before the
                    // profiles of the fetched messages are stored.
                    MessageStruct struct = mApp.getVkApi().getMessagesById(converToString(unreadOutMessageList), mType);
                    MessageAdapter.add(VKDialogActivity.this, struct.mMessageList);
                    startUpdateOnUIThread();
                    ProfileAdapter.add(VKDialogActivity.this, struct.mProfileList, 0);
                } catch (VkontakteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the text in the input box with the current attachments. The box is disabled while
     * sending, and on success the text, forwarded ids and attachments are cleared.
     */
    protected class SendingMessageTask extends AsyncTask<Void, Void, VkontakteException> {

        private String mMessage;

        @Override
        protected void onPreExecute() {
            // The text is read on the UI thread before the background step runs.
            mMessage = mMessageView.getText().toString();
            mMessageView.setEnabled(false);
            showFooterProgressView();
        }

        @Override
        protected void onPostExecute(VkontakteException result) {
            if(!isFinishing()){
                VKDialogActivity.this.showFooterTextView();
                VKDialogActivity.this.mProcessLoaderTask = null;
                mMessageView.setEnabled(true);
                if(result != null){
                    onProcessResult(result);
                } else {
	                mForwardMsgs = null;
	                mSendingPhotoAttachments = null;
	                mSendingGeoAttachment = null;
                    mMessageView.setText("");
                    clearAttachmentList();
                }
            }
        }

        @Override
        protected VkontakteException doInBackground(Void... params) {
            VkontakteException e = null;
            try {
                final VkontakteAPI api = mApp.getVkApi();
                // Uploads happen only when nothing is left from an earlier attempt. Every
                // attachment view tagged with a Uri is uploaded and its id joined with commas, and
                // a GEO-tagged view provides the location; views with other tags, such as the
                // forward item, are skipped.
                if(mSendingPhotoAttachments == null
                && mSendingGeoAttachment == null){
                    if(mPhotoAttachments.size() > 0){
                        final StringBuffer buffer = new StringBuffer();
                        Object data;
                        mSendingGeoAttachment = null;
                        for (int i = 0; i < mPhotoAttachments.size(); i++) {
                            data = mPhotoAttachments.get(i).getTag();
                            if(data instanceof Uri){
                                buffer.append(api.uploadMessagePhoto((Uri) data)).append(',');
                            } else if(data instanceof GEO){
                                mSendingGeoAttachment = (GEO) data;
                            }
                        }
                        // Removes the trailing comma; with no photos the text stays empty.
                        if(buffer.length() > 0){
                            buffer.deleteCharAt(buffer.length() - 1);
                        }
                        mSendingPhotoAttachments = buffer.toString();
                    } else {
	                	mSendingPhotoAttachments = null;
	                	mSendingGeoAttachment = null;
                    }
                }
                // The captcha is used for a single send attempt only.
                final Captcha captcha = mCaptcha;
                mCaptcha = null;
                api.sendMessage(mType, mSourceId, mMessage, mForwardMsgs, mSendingPhotoAttachments, mSendingGeoAttachment, captcha);
            }
            catch (VkontakteException ex) {
                e = ex;
            }
            return e;
        }
    }

    private void startUpdateOnUIThread(){
        // Reloads the cursor on the UI thread; safe to call from worker threads and callbacks.
        mListView.post(new Runnable() {
            @Override
            public void run() {
                onDataSetChanged();
            }
        });
    }

    /**
     * Drains mark-as-read requests in batches. Each pass swaps in a new empty list, sends the ids
     * it took, marks them locally and reloads, and it repeats while new ids came in during the
     * request.
     */
    private class MarkAsReadThread extends Thread{
        @Override
        public void run() {
            LinkedList<Long> markAsReadList = mMarkAsReadList;
            while(markAsReadList.size() > 0){
                mMarkAsReadList = new LinkedList<Long>();
                try {
                    final String mids = converToString(markAsReadList);
                    mApp.getVkApi().markAsReadMessages(mids);
                    MessageAdapter.markAsRead(VKDialogActivity.this, mids);
                    startUpdateOnUIThread();
                } catch (Exception e) {
                    //NONE
                }
                markAsReadList = mMarkAsReadList;
            }
            // Clearing the field lets the next markAsRead start a new thread.
            mMarkAsReadThread = null;
        }
    }

    private LinkedList<Long> mMarkAsReadList = new LinkedList<Long>();

    private void markAsRead(long messageId){
        // The first id starts a thread one second later, so ids from all rows bound in that second
        // go in one request.
        mMarkAsReadList.add(messageId);
        if(mMarkAsReadThread == null){
            mMarkAsReadThread = new MarkAsReadThread();
            mListView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mMarkAsReadThread.start();
                }
            }, 1000);
        }
    }

    /**
     * Fetches the dialog partner's profile. Offline shows a last seen line chosen by sex (1 uses
     * the female string, any other value the male one), online clears the footer and shows the
     * indicator.
     */
    private class ProfileLoader extends AsyncTask<Void, Void, VkontakteException> {
        Profile mProfile;

        @Override
        protected VkontakteException doInBackground(Void... params) {
            VkontakteException result = null;
            try {
                mProfile = mApp.getVkApi().getProfile(mSourceId);
            } catch (VkontakteException e) {
                result = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(VkontakteException result) {
            super.onPostExecute(result);
            if (result != null) {
                onProcessResult(result);
            } else {
                long last_seen = mProfile.getLastSeen();
                int sex = mProfile.getSex();
                if (mProfile.getOnline() == 0) {
                    String s = sex == 1 ? getString(R.string.dialog_user_offline_female) : getString(R.string.dialog_user_offline_male);
                    // Last seen arrives in seconds and is multiplied by 1000 for milliseconds.
                    mFooterTextView.setText(s + DateHelper.getFormatedDate(VKDialogActivity.this, last_seen * 1000));
                    mVKCache.setOfflineUser(mProfile.getId());
                    mOnline.setVisibility(View.GONE);
                } else {
                    mFooterTextView.setText("");
                    mVKCache.setOnlineUser(mProfile.getId());
                    mOnline.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    public void onApplySelectionAction(View v){
        // Handles the selection bar buttons, told apart by view id: delete, forward, and any other
        // button cancels the selection.
        int id = v.getId();
        if(id == R.id.btn_dialog_delete){
            // execute runs the task's onPreExecute at once, so the task takes the selection before
            // clearSelection empties it.
            new DeleteMessageTask().execute();
            clearSelection();
        } else if(id == R.id.btn_dialog_resend){
        	// The selection stays until the contact result arrives, because forwarding reads
        	// mSelected there.
        	startActivityForResult(new Intent(this, PickContactActivity.class), REQUEST_CODE_FORWARD_CONTACT);
        } else {
            clearSelection();
        }
    }

    /** Click handler of the attachment action buttons */
    public void onAddAttachment(View v) {
        // Menu buttons and the attachment list's own add buttons lead to the same three actions.
        int id = v.getId();
        if(id == R.id.act_dialog_attach_action_photo
        || id == R.id.act_dialog_attach_scroll_item_photo){
            takeCameraImage();
        } else if(id == R.id.act_dialog_attach_action_gallery
        || id == R.id.act_dialog_attach_scroll_item_gallery){
                takeGalleryImage();
        } else if(id == R.id.act_dialog_attach_action_location
        || id == R.id.act_dialog_attach_scroll_item_location){
            takeLocationImage();
        }
    }

    private void showAttchmentMenu(boolean show){
        // Changes visibility only when it differs, and keeps the attach button's selected state in
        // step.
        if(show){
            if(mAttachmentMenuView.getVisibility() != View.VISIBLE){
                mAttachmentMenuView.setVisibility(View.VISIBLE);
                mAttachmentMenuButton.setSelected(true);
            }
        }else if(mAttachmentMenuView.getVisibility() != View.GONE){
            mAttachmentMenuView.setVisibility(View.GONE);
            mAttachmentMenuButton.setSelected(false);
        }
    }

    private void takeCameraImage(){
        // The menu closes first; the chosen photo comes back through onActivityResult.
        showAttchmentMenu(false);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("android.intent.extra.widget", 1);
        // The camera writes the photo where it is told; without a place it hands back no uri.
        mCameraPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CODE_TAKE_CAMERA_PHOTO);
    }

    private Uri mCameraPhotoUri;

    private void takeGalleryImage(){
        // A chooser over any app that returns image content; the picked uri becomes an attachment.
        showAttchmentMenu(false);
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "gallery"), REQUEST_CODE_TAKE_GALLERY_IMAGE);
    }

    private void takeLocationImage(){
        showAttchmentMenu(false);
        Intent intent = new Intent(ACTION_MAP);
        startActivityForResult(intent, REQUEST_CODE_GET_MAP);
    }

    private void showLocation(GEO geo){
        // Opens the map centred on the given point; its result goes through the same branch as
        // picking a place.
        Intent intent = new Intent(ACTION_MAP);
        intent.putExtra(MapPlaceActivity.EXTRA_LOCATION_LATITUDE, geo.mLatitude);
        intent.putExtra(MapPlaceActivity.EXTRA_LOCATION_LONGITUDE, geo.mLongitude);
        startActivityForResult(intent, REQUEST_CODE_GET_MAP);
    }

    private void processGeoAttach(Intent data){
        // Both coordinates must be present. The GEO is built from text holding the longitude, a
        // space, then the latitude, and its map preview is downloaded at 87 by 88 dp and set by
        // ImageHandler once the image's parent is a known attachment view.
        if(data != null
        && data.hasExtra(MapPlaceActivity.EXTRA_LOCATION_LONGITUDE)
        && data.hasExtra(MapPlaceActivity.EXTRA_LOCATION_LATITUDE)){
            final GEO geo = new GEO(new StringBuilder()
            	.append(data.getDoubleExtra(MapPlaceActivity.EXTRA_LOCATION_LONGITUDE, 0))
                .append(" ")
                .append(data.getDoubleExtra(MapPlaceActivity.EXTRA_LOCATION_LATITUDE, 0)).toString());
            View v = mLayoutInflater.inflate(R.layout.item_dialog_attachment, null);
            v.setTag(geo);
            ImageView resource = (ImageView) v.findViewById(R.id.dialog_attach_resource);
            ImageView delete = (ImageView) v.findViewById(R.id.dialog_attach_delete);
            delete.setTag(v);
            delete.setOnClickListener(mOnAttachDeleteClickListener);
            resource.setTag(geo);
            mFileLoader.loadFile(getUrlGeo(geo, 87, 88),
                geo.toString(), mLoaderHandler, resource, FileLoader.FLAG_RETURN_BITMAP);
            addAttachmentListView(v);
        }
    }

    private void processImageAttach(Intent data) {
        // The photo is decoded and scaled to 87 by 88 dp. If the decode fails, nothing is
        // attached.
        if (data != null && data.getData() != null) {
            final Uri uri = data.getData();
            final View v = mLayoutInflater.inflate(R.layout.item_dialog_attachment, null);
            v.setTag(uri);
            final ImageView resource = (ImageView) v.findViewById(R.id.dialog_attach_resource);
            ImageView delete = (ImageView) v.findViewById(R.id.dialog_attach_delete);
            delete.setTag(v);
            delete.setOnClickListener(mOnAttachDeleteClickListener);
            final Bitmap bitmap = getBitmap(uri, (int)(87 * mDensity), (int)(88 * mDensity));
            if (bitmap != null) {
                resource.setBackgroundDrawable(new BitmapDrawable(bitmap));
                addAttachmentListView(v);
            }
        }
    }

    /**
     * Every attachment view, including geo and forward items, newest first. The send task reads
     * the tags of these views, and its size drives the attachment limit.
     */
    private LinkedList<View> mPhotoAttachments = new LinkedList<View>();

    /**
     * The delete icon's tag holds its attachment view. It is cleared so the icon no longer points
     * to the removed view.
     */
    private View.OnClickListener mOnAttachDeleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final View view = (View)v.getTag();
            v.setTag(null);
            removeAttachmentListView(view);
        }
    };

    private void addAttachmentListView(View v) {
        // The list and its add buttons are looked up on the first attachment.
        if (mAttachmentListView == null) {
            mAttachmentListView = (LinearLayout) mAttachmentListLayout
                    .findViewById(R.id.act_dialog_attach_scroll_items);
            mAttachmentListGEOButtom = mAttachmentListLayout.findViewById(R.id.act_dialog_attach_scroll_item_location);
            mAttachmentListCameraButtom = 
            mAttachmentListLayout.findViewById(R.id.act_dialog_attach_scroll_item_photo);
            mAttachmentListGalleryButtom = 
            mAttachmentListLayout.findViewById(R.id.act_dialog_attach_scroll_item_gallery);
        }
        // Only one location is allowed: adding one hides both location buttons until it is removed
        // or the list is cleared.
        if(v.getTag() instanceof GEO){
            mAttachmentListGEOButtom.setVisibility(View.GONE);
            mAttachmentMenuGEOButton.setVisibility(View.INVISIBLE);
        }
        mAttachmentListView.addView(v, 0);
        mPhotoAttachments.addFirst(v);
        if (mAttachmentListLayout.getVisibility() == View.GONE) {
            mAttachmentListLayout.setVisibility(View.VISIBLE);
        }
        // When the tenth item is added, every add button is hidden and the attach button disabled.
        if (mPhotoAttachments.size() == MAX_ATTACHMENT_SIZE) {
        	mAttachmentListGEOButtom.setVisibility(View.GONE);
            mAttachmentListCameraButtom.setVisibility(View.GONE);
            mAttachmentListGalleryButtom.setVisibility(View.GONE);
            mAttachmentMenuButton.setEnabled(false);
            mAttachmentMenuButton.setClickable(false);
        }
    }

    private void removeAttachmentListView(View v) {
        // Removing the location brings its buttons back.
        if(v.getTag() instanceof GEO){
        	mAttachmentListGEOButtom.setVisibility(View.VISIBLE);
            mAttachmentMenuGEOButton.setVisibility(View.VISIBLE);
        }
        mAttachmentListView.removeView(v);
        mPhotoAttachments.remove(v);
        if (mPhotoAttachments.size() == 0) {
            mAttachmentListLayout.setVisibility(View.GONE);
        }
        // When an item is removed below the limit, all add buttons come back, location only while no
        // geo point is attached (the menu's location button is hidden exactly then).
        if (mPhotoAttachments.size() < MAX_ATTACHMENT_SIZE) {
        	mAttachmentListGEOButtom.setVisibility(mAttachmentMenuGEOButton.getVisibility() == View.VISIBLE
        	    ? View.VISIBLE : View.GONE);
            mAttachmentListCameraButtom.setVisibility(View.VISIBLE);
            mAttachmentListGalleryButtom.setVisibility(View.VISIBLE);
            mAttachmentMenuButton.setEnabled(true);
            mAttachmentMenuButton.setClickable(true);
        }
    }

    private void clearAttachmentList() {
        // Removes every attachment view, the forward item included, and restores all buttons.
        // Nothing happens if no attachment was ever added.
        if (mAttachmentListView != null) {
            for (int i = 0; i < mPhotoAttachments.size(); i++) {
                mAttachmentListView.removeView(mPhotoAttachments.get(i));
            }
            mAttachmentMenuGEOButton.setVisibility(View.VISIBLE);
            mAttachmentListLayout.setVisibility(View.GONE);
            mPhotoAttachments.clear();
            mAttachmentListGEOButtom.setVisibility(View.VISIBLE);
            mAttachmentListCameraButtom.setVisibility(View.VISIBLE);
            mAttachmentListGalleryButtom.setVisibility(View.VISIBLE);
            mAttachmentMenuButton.setEnabled(true);
            mAttachmentMenuButton.setClickable(true);
        }
    }

    private Bitmap getBitmap(Uri uri, int w, int h) {
        // The whole image is decoded, scaled to exactly w by h without keeping its aspect ratio,
        // and the full-size bitmap recycled. Any failure returns null.
        Bitmap bmp = null;
        InputStream is = null;
        OutputStream os = null;
        Bitmap bitmap = null;
        try {
            is = getContentResolver().openInputStream(uri);
            bmp = BitmapFactory.decodeStream(is, null, null);
            bitmap = Bitmap.createScaledBitmap(bmp, w, h, false);
        } catch (Throwable t) {
        	t.printStackTrace();
        	System.out.println("Upload Error: " + t);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // NOP
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    // NOP
                }
            }
            if(bmp != null){
            	bmp.recycle();
            }
            System.gc();
        }
        return bitmap;
    }

    private void startSendMessageTask() {
        // A send already running makes further taps do nothing.
        if (mProcessLoaderTask == null) {
            mProcessLoaderTask = new SendingMessageTask();
            mProcessLoaderTask.execute();
        }
    }

    public void onSendMessage(View v){
        // Sends when there is text or at least one attachment view, so forwarded messages alone
        // can be sent.
        if(!TextUtils.isEmpty(mMessageView.getText())
        || mPhotoAttachments.size() != 0){
            startSendMessageTask();
        }
    }

    @Override
    public void onCaptchaEntred() {
        startSendMessageTask();
    }

    private String converToString(List<Long> data){
        // Joins ids with commas, for example 5, 7 and 9 give "5,7,9". An empty list gives an empty
        // string.
        final StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < data.size(); i++) {
            buffer.append(data.get(i)).append(',');
        }
        if(buffer.length() > 0){
            buffer.deleteCharAt(buffer.length() - 1);
        }
        return buffer.toString();
    }

    private void showFooterTextView() {
        // The footer text view is found and styled on first use; showing it hides the spinner.
        if (mFooterTextView == null) {
            mFooterTextView = (TextView) mFooterView.findViewById(R.id.item_dialog_status_text);
            setNormalTypeface(mFooterTextView);
            mFooterTextView.setClickable(false);
            mFooterTextView.setFocusable(false);
        }
        mFooterTextView.setVisibility(View.VISIBLE);
        if (mFooterProgressView != null) {
            mFooterProgressView.setVisibility(View.GONE);
        }
    }

    private void showFooterProgressView(){
        // The spinner view is found on first use; showing it hides the status text.
        if(mFooterProgressView == null){
            mFooterProgressView = mFooterView.findViewById(R.id.item_dialog_progress);
        }
        mFooterProgressView.setVisibility(View.VISIBLE);
        if(mFooterTextView != null){
            mFooterTextView.setVisibility(View.GONE);
        }
    }
}
