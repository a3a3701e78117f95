/*
 * Exercises the conversation screen VKDialogActivity and the screens it starts. The tests cover
 * history loading and paging, sending text and attachments, selection with delete and forward,
 * incoming messages and typing notices, opening attachments, the place picker, and the chat member
 * screen. open signs in through openProgram(true) and builds the activity for a source id and
 * type. Most tests then wait with showsEventually for a known message before acting. Server-side
 * effects are checked by reading back through mApp.getVkApi(), and where sending is involved each
 * polling pass also calls runServices. Where the timing of background loads matters, the AsyncTask
 * executor is replaced by a queue that the test runs by hand.
 */
package com.velvevo.vkmessager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvevo.common.views.ImageViewTouch;
import com.velvevo.common.views.InfiniteGallery;
import com.velvevo.vkmessager.api.data.GEO;
import com.velvevo.vkmessager.api.data.Message;
import com.velvevo.vkmessager.api.data.Profile;
import com.velvevo.vkmessager.music.MusicManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class VKDialogActivityTest extends AppTest {

	/**
	 * Both fields are set by open; tests that build the activity themselves set them directly.
	 */
	private VKDialogActivity mDialog;
	private ListView mList;

	/** Signs in, lets the program load its dialogs and services, and opens a conversation. */
	private void open(long sourceId, int type) throws Exception {
		openProgram(true);
		Intent intent = new Intent(mApp, VKDialogActivity.class).putExtra(VKDialogActivity.EXTRA_SOURCE_ID, sourceId)
				.putExtra(VKDialogActivity.EXTRA_TYPE, type);
		mDialog = Robolectric.buildActivity(VKDialogActivity.class, intent).setup().get();
		mList = (ListView) mDialog.findViewById(R.id.listview_dialog);
	}

	/**
	 * Counts only message rows: the wrapped adapter leaves out the header that loads older
	 * messages.
	 */
	private int messages() {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) mList.getAdapter();
		return adapter.getWrappedAdapter().getCount();
	}

	@Test
	public void userHistoryAndTheHeaderLoadsOlderMessages() throws Exception {
		open(2, 1);
		showsEventually(mDialog, mList, "Hi Anna");
		// The first page holds 10 messages, and clicking the header at position 0 must raise the
		// count to 16.
		assertEquals(10, messages());
		assertTrue(shows(mDialog.findViewById(R.id.layout_dialog_back_title), "Anna Smirnova"));
		((HeaderViewListAdapter) mList.getAdapter()).getView(0, null, mList).performClick();
		waitFor(() -> {
			drawFrame(mDialog);
			return messages() == 16;
		});
	}

	@Test
	public void aFingerReachesTheHeaderOfOlderMessages() throws Exception {
		open(2, 1);
		showsEventually(mDialog, mList, "Hi Anna");
		long time = SystemClock.uptimeMillis();
		float x = mList.getWidth() / 2f;
		// Presses at y=10 and then moves in 30-pixel steps every 50 ms, from 40 up to 1990, which
		// is 66 moves, before lifting. The 500 ms idle then lets any fling settle, and the first
		// visible position must be 0, the header.
		mList.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 40; y <= 2000; y += 30) {
			time += 50;
			mList.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		mList.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, 2000, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		drawFrame(mDialog);
		assertEquals(0, mList.getFirstVisiblePosition());
	}

	@Test
	public void chatHistory() throws Exception {
		open(1, 2);
		showsEventually(mDialog, mList, "Who is driving?");
		assertTrue(shows(mDialog.findViewById(R.id.layout_dialog_back_title), "Weekend trip"));
		// The discuss button shows 4, the same member count that getChat(1).getProfiles() gives in
		// the chat screen tests before anyone is added.
		assertEquals("4", ((TextView) mDialog.findViewById(R.id.btn_dialog_title_discuss)).getText().toString());
	}

	@Test
	public void sentTextIsShown() throws Exception {
		open(2, 1);
		showsEventually(mDialog, mList, "Hi Anna");
		((EditText) mDialog.findViewById(R.id.edittext_dialog)).setText("How are you?");
		mDialog.findViewById(R.id.btn_send_dialog).performClick();
		showsEventually(mDialog, mList, "How are you?");
		// A successful send also clears the input field.
		assertEquals("", ((EditText) mDialog.findViewById(R.id.edittext_dialog)).getText().toString());
	}

	@Test
	public void galleryAndCameraPhotosAndPickedPlaceReachTheServer() throws Exception {
		open(2, 1);
		showsEventually(mDialog, mList, "Hi Anna");
		mDialog.findViewById(R.id.act_dialog_attach_action_gallery).performClick();
		// Gallery result: a 20x20 PNG written to a temporary file, returned as a file URI in the
		// result data.
		Intent gallery = shadowOf(mDialog).getNextStartedActivityForResult().intent;
		File image = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(mDialog).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

		// the camera writes where it is told and hands back no data
		mDialog.findViewById(R.id.act_dialog_attach_action_photo).performClick();
		Intent camera = shadowOf(mDialog).getNextStartedActivityForResult().intent;
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera hands back no data, so the screen must read the URI it put in EXTRA_OUTPUT;
		// the resolver serves that URI from the same PNG. The IOException is wrapped because the
		// supplier cannot throw checked exceptions.
		shadowOf(mApp.getContentResolver()).registerInputStreamSupplier(photo, () -> {
			try {
				return new FileInputStream(image);
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		});
		shadowOf(mDialog).receiveResult(camera, Activity.RESULT_OK, null);

		mDialog.findViewById(R.id.act_dialog_attach_action_location).performClick();
		Intent pick = shadowOf(mDialog).getNextStartedActivityForResult().intent;
		// A copy of the picker intent; the original is still needed to deliver the result back to
		// the conversation.
		MapPlaceActivity map = Robolectric.buildActivity(MapPlaceActivity.class, new Intent(pick)).setup().get();
		View mapView = map.findViewById(R.id.mapView);
		// A tap at (10, 10) on the map chooses a place before the choice is confirmed.
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		map.findViewById(R.id.location_selected_btn).performClick();
		Intent place = shadowOf(map).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		shadowOf(mDialog).receiveResult(pick, Activity.RESULT_OK, place);

		mDialog.findViewById(R.id.btn_send_dialog).performClick();
		waitFor(() -> {
			runServices();
			// Reads the newest message of the conversation back from the server and waits until it
			// holds three attachments.
			Message sent = mApp.getVkApi().getMessagesHistory(3, 2, 0, 1).mMessageList.get(0);
			return sent.getListAttachments() != null && sent.getListAttachments().size() == 3;
		});
		Message sent = mApp.getVkApi().getMessagesHistory(3, 2, 0, 1).mMessageList.get(0);
		// Both photos come back as type 0 attachments, and the third holds a GEO with the
		// coordinates the picker returned.
		assertEquals(0, sent.getListAttachments().get(0).getType());
		assertEquals(0, sent.getListAttachments().get(1).getType());
		GEO geo = (GEO) sent.getListAttachments().get(2).getObject();
		assertEquals(place.getDoubleExtra("latitude", 0), geo.mLatitude, 1e-6);
		assertEquals(place.getDoubleExtra("longitude", 0), geo.mLongitude, 1e-6);
		assertTrue(geo.mLatitude != 59.934989);
	}

	@Test
	public void thePlacePickerClosedByItsBackReturnsNoPlace() throws Exception {
		// Built with no intent; its back button must finish it with RESULT_CANCELED.
		MapPlaceActivity map = Robolectric.buildActivity(MapPlaceActivity.class).setup().get();
		map.findViewById(R.id.layout_map_back).performClick();
		assertTrue(map.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(map).getResultCode());
	}

	@Test
	public void typingInAChatShowsItsMemberOnceKnown() throws Exception {
		openProgram(true);
		LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
		// Installed before the screen is built, so its first loads wait in the queue and the chat
		// stays unfetched while the first notice arrives.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		Intent intent = new Intent(mApp, VKDialogActivity.class).putExtra(VKDialogActivity.EXTRA_SOURCE_ID, 1L)
				.putExtra(VKDialogActivity.EXTRA_TYPE, 2);
		mDialog = Robolectric.buildActivity(VKDialogActivity.class, intent).setup().get();
		mList = (ListView) mDialog.findViewById(R.id.listview_dialog);
		waitFor(() -> !tasks.isEmpty());
		// the chat is not fetched yet, and no one typing is known
		mApp.notifyListeners(62, 99999, 1);
		while (!tasks.isEmpty()) {
			tasks.take().run();
		}
		showsEventually(mDialog, mList, "Who is driving?");
		// Once the chat is loaded, a notice for member 8 must show that member's first name
		// followed by the typing text.
		mApp.notifyListeners(62, 8, 1);
		showsEventually(mDialog, mList, "Elena" + mDialog.getString(R.string.dialog_chat_typing));
	}

	/**
	 * Clicking a message row selects that message rather than opening anything.
	 */
	private void select(String text) {
		View row = row(mList, text);
		mList.performItemClick(row, mList.getPositionForView(row), 0);
	}

	@Test
	public void selectedMessagesAreDeletedAndForwarded() throws Exception {
		open(2, 1);
		showsEventually(mDialog, mList, "Hi Anna");
		select("Hi Anna");
		// Selection shows the selected-messages title bar, and after a draw the row's layout
		// reports itself as selected.
		assertEquals(View.VISIBLE, mDialog.findViewById(R.id.layout_selectedmsg_title).getVisibility());
		waitFor(() -> {
			drawFrame(mDialog);
			return row(mList, "Hi Anna").findViewById(R.id.layout_item_message).isSelected();
		});
		mDialog.findViewById(R.id.btn_dialog_delete).performClick();
		waitFor(() -> {
			drawFrame(mDialog);
			return !shows(mList, "Hi Anna");
		});
		// After deletion the server's newest message in this conversation is the one sent before
		// it.
		assertEquals("Hello, Ivan!", mApp.getVkApi().getMessagesHistory(3, 2, 0, 1).mMessageList.get(0).getMessage());

		select("Hello, Ivan!");
		mDialog.findViewById(R.id.btn_dialog_resend).performClick();
		Intent pick = shadowOf(mDialog).getNextStartedActivityForResult().intent;
		assertEquals(PickContactActivity.class.getName(), pick.getComponent().getClassName());
		// The picker's result names user 3, and the conversation then starts a new
		// VKDialogActivity for that user with the message to forward.
		shadowOf(mDialog).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra(PickContactActivity.EXTRA_PICKED_USER_ID, 3L));
		VKDialogActivity forward = Robolectric.buildActivity(VKDialogActivity.class,
				shadowOf(mDialog).getNextStartedActivity()).setup().get();
		forward.findViewById(R.id.btn_send_dialog).performClick();
		waitFor(() -> {
			runServices();
			// Sending from the new screen must give the newest message of the other conversation a
			// forwarded message with the selected text.
			return mApp.getVkApi().getMessagesHistory(3, 3, 0, 1).mMessageList.get(0).hasForwarded();
		});
		Message sent = mApp.getVkApi().getMessagesHistory(3, 3, 0, 1).mMessageList.get(0);
		assertEquals("Hello, Ivan!", sent.getFwdMsgs().get(0).getMessage());
	}

	@Test
	public void forwardedMessageOfTodayShowsItsFullDateOnEachBinding() throws Exception {
		open(2, 1);
		showsEventually(mDialog, mList, "Hi Anna");
		long mid = mServer.sendMessage(3, 1, "Forward me");
		// Sends a message into the open conversation that forwards the server's message by its id.
		mApp.getVkApi().sendMessage(3, 2, "", String.valueOf(mid), null, null, null);
		showsEventually(mDialog, mList, "Forward me");
		// bound again, as on each refresh of the list, the row still shows what it forwards
		mList.invalidateViews();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		drawFrame(mDialog);
		String date = ((TextView) row(mList, "Forward me").findViewById(R.id.forwarded_date_txt)).getText().toString();
		// Expected prefix, for example "05 Mar 2024 " + time_in + " ", uses the default locale's
		// month name; the time after it is not compared.
		String today = new SimpleDateFormat("dd MMM yyyy").format(new Date()) + " " + mApp.getString(R.string.time_in) + " ";
		assertTrue(date, date.startsWith(today));
	}

	@Test
	public void incomingMessageIsShownAndMarkedRead() throws Exception {
		open(3, 1);
		showsEventually(mDialog, mList, "See you tomorrow");
		// The text carries <, & and a line break, which must be shown as written, and the server
		// must then report the message as read.
		final long mid = mServer.sendMessage(3, 1, "Are you coming? 8:40 <3 & cake\nBoris");
		showsEventually(mDialog, mList, "Are you coming? 8:40 <3 & cake\nBoris");
		waitFor(() -> mApp.getVkApi().getMessagesById(mid, 3).mMessageList.get(0).isRead());
	}

	@Test
	public void attachmentsOpenGalleryVideoPlaybackAndMap() throws Exception {
		open(4, 1);
		showsEventually(mDialog, mList, "Look at this");
		View row = row(mList, "Look at this");

		row.findViewById(R.id.img2).performClick();
		Intent photos = shadowOf(mDialog).getNextStartedActivity();
		// The second image of the message starts the gallery at its URL, and the gallery opens on
		// position 1.
		assertTrue(photos.getStringExtra(PhotoGalleryActivity.EXTRA_URL_START).endsWith("mountains.jpg"));
		PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class, photos).setup().get();
		assertEquals(1, ((InfiniteGallery) gallery.findViewById(R.id.media_gallery)).getSelectedItemPosition());
		waitFor(() -> {
			drawFrame(gallery);
			View view = gallery.findViewById(R.id.gallery_image_view);
			return view != null && view.getVisibility() == View.VISIBLE;
		});
		ImageViewTouch image = (ImageViewTouch) gallery.findViewById(R.id.gallery_image_view);
		long time = SystemClock.uptimeMillis();
		// Down, up and down again at one spot and one moment form a double tap, which starts the
		// zoom.
		image.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 50, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 50, 50, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 50, 0));
		// the zoom's steps, each taking the looper's time on to its own
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		float scale = image.getScale();
		// a step that never let time move on ends now, rather than run forever after the test
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		// The double-tap zoom must end at a scale of 2.5.
		assertEquals(2.5f, scale, 0.01f);

		row.findViewById(R.id.img3).performClick();
		Intent video = shadowOf(mDialog).getNextStartedActivity();
		// The video extra is the id string "4_10", and the player page must load a URL ending in
		// /video/4_10.
		assertEquals("4_10", video.getStringExtra(VKVideoActivity.EXTRA_VIDEO));
		VKVideoActivity player = Robolectric.buildActivity(VKVideoActivity.class, video).setup().get();
		final WebView page = (WebView) player.findViewById(R.id.webview_video_activity);
		waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/video/4_10"));

		String song = "https://" + mServer.getHost() + "/files/song.wav";
		// Gives ShadowMediaPlayer a 180000 ms media entry for the song URL; without one the shadow
		// player does not accept that data source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, Uri.parse(song)), new ShadowMediaPlayer.MediaInfo(180000, 0));
		((ViewGroup) row.findViewById(R.id.attachments_message_audio_all)).getChildAt(0)
				.findViewById(R.id.btn_playback_item).performClick();
		waitFor(() -> MusicManager.getInstance(null).isPlaying());

		row.findViewById(R.id.location_attachment_message_geo).performClick();
		// The place attachment opens the picker for a result with latitude 55.75; opened this way,
		// it hides its selection layout and shows the attach-place title.
		Intent place = shadowOf(mDialog).getNextStartedActivityForResult().intent;
		assertEquals(55.75, place.getDoubleExtra("latitude", 0), 1e-9);
		MapPlaceActivity map = Robolectric.buildActivity(MapPlaceActivity.class, place).setup().get();
		assertEquals(View.GONE, map.findViewById(R.id.location_act_layout).getVisibility());
		assertTrue(shows(map.getWindow().getDecorView(), map.getString(R.string.msg_attach_place)));
	}

	/** Opens the chat screen of the chat with Elena. */
	private Intent chatScreen() throws Exception {
		// Returns the for-result intent without building the chat screen, so each test can prepare
		// the server or the executor before building it.
		open(1, 2);
		showsEventually(mDialog, mList, "Who is driving?");
		mDialog.findViewById(R.id.btn_dialog_title_discuss).performClick();
		return shadowOf(mDialog).getNextStartedActivityForResult().intent;
	}

	@Test
	public void chatScreenRenamesAddsAndRemovesMembers() throws Exception {
		ChatModifyActivity chat = Robolectric.buildActivity(ChatModifyActivity.class, chatScreen()).setup().get();
		final ListView members = (ListView) chat.findViewById(R.id.chat_users_list);
		// Waits until a member row is drawn, so the chat has loaded.
		waitFor(() -> {
			drawFrame(chat);
			return row(members, "Elena Morozova") != null;
		});

		((EditText) chat.findViewById(R.id.chat_edit_title)).setText("Sea trip");
		chat.findViewById(R.id.chat_save_title).performClick();
		// Saving the title must change the chat's title on the server.
		waitFor(() -> "Sea trip".equals(mApp.getVkApi().getChat(1).getTitle()));

		chat.findViewById(R.id.chat_add_user).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		final PickContactActivity picker = Robolectric.buildActivity(PickContactActivity.class, pick).setup().get();
		final ListView friends = (ListView) picker.findViewById(R.id.act_contacts_list);
		waitFor(() -> {
			drawFrame(picker);
			return row(friends, "Olga Kuznetsova") != null;
		});
		// The picker leaves out people already in the chat and lists a friend who is not.
		assertEquals(null, row(friends, "Anna Smirnova"));
		assertEquals(null, row(friends, "Boris Ivanov"));
		View olga = row(friends, "Olga Kuznetsova");
		friends.performItemClick(olga, friends.getPositionForView(olga), 0);
		// The picker's result intent goes straight back to the chat screen, and the chat must grow
		// from 4 to 5 members.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		waitFor(() -> mApp.getVkApi().getChat(1).getProfiles().size() == 5);

		waitFor(() -> {
			drawFrame(chat);
			return row(members, "Elena Morozova") != null;
		});
		// Deleting a member asks for confirmation; afterwards the chat has 4 members again and
		// none with id 8.
		row(members, "Elena Morozova").findViewById(R.id.contact_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> mApp.getVkApi().getChat(1).getProfiles().size() == 4);
		for (Profile member : mApp.getVkApi().getChat(1).getProfiles()) {
			assertTrue(member.getId() != 8);
		}
	}

	@Test
	public void chatScreenTakesNoTapOnAddBeforeItsChatIsLoaded() throws Exception {
		Intent intent = chatScreen();
		LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		ChatModifyActivity chat = Robolectric.buildActivity(ChatModifyActivity.class, intent).setup().get();
		// Counts the tasks the screen queued while being set up; a tap on add before they run must
		// queue no more and start no picker.
		int started = tasks.size();
		View add = chat.findViewById(R.id.chat_add_user);
		add.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		add.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(started, tasks.size());
		assertEquals(null, shadowOf(chat).getNextStartedActivityForResult());
	}

	@Test
	public void chatScreenSavesATitleAgainAfterAFailedSave() throws Exception {
		ChatModifyActivity chat = Robolectric.buildActivity(ChatModifyActivity.class, chatScreen()).setup().get();
		showsEventually(chat, chat.findViewById(R.id.chat_users_list), "Elena Morozova");
		// With the server stopped the save fails and shows the network toast; after a restart a
		// second click must save, so a failed save must not block the button.
		mServer.stop();
		((EditText) chat.findViewById(R.id.chat_edit_title)).setText("Sea trip");
		chat.findViewById(R.id.chat_save_title).performClick();
		waitFor(() -> ShadowToast.showedToast(chat.getString(R.string.dialog_error_network)));
		mServer.start();
		chat.findViewById(R.id.chat_save_title).performClick();
		waitFor(() -> "Sea trip".equals(mApp.getVkApi().getChat(1).getTitle()));
	}

	@Test
	public void chatScreenOfALeftChatJoinsItAndShowsItsMembers() throws Exception {
		Intent intent = chatScreen();
		// Removes user 1 from the chat on the server, taking it from 4 members to 3, before the
		// screen opens; tapping add must bring it back to 4 and list the members.
		mApp.getVkApi().removeChatUser(1, 1);
		ChatModifyActivity chat = Robolectric.buildActivity(ChatModifyActivity.class, intent).setup().get();
		chat.findViewById(R.id.chat_add_user).performClick();
		showsEventually(chat, chat.findViewById(R.id.chat_users_list), "Elena Morozova");
		assertEquals(4, mApp.getVkApi().getChat(1).getProfiles().size());
	}
}
