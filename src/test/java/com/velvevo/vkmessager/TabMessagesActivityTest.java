/*
 * Exercises the messages tab, which is already the host's current tab after openProgram. The tests
 * cover searching dialogs then messages, opening a found message, pull-to-refresh, sizing the pull
 * header during a drag, and the error toast when the own profile cannot load. Search work runs as
 * AsyncTask, so tests either poll while drawing frames or queue the tasks with overrideExecutor
 * and run them by hand to control when each one finishes.
 */
package com.velvevo.vkmessager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvevo.vkmessager.api.data.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TabMessagesActivityTest extends AppTest {

	private VKMessagerActivity mHost;
	private TabMessagesActivity mTab;

	private void openTab() throws Exception {
		mHost = openProgram(false);
		// No tab is switched: the current activity of the LocalActivityManager is the messages tab
		// straight after start.
		mTab = (TabMessagesActivity) mHost.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * Looks through the whole host window, not just the tab's list.
	 */
	private boolean screenShows(String text) {
		return shows(mHost.getWindow().getDecorView(), text);
	}

	@Test
	public void searchDialogsThenMessagesAndOpenAFoundMessage() throws Exception {
		openTab();
		final ListView list = (ListView) mTab.findViewById(R.id.listview_handle_messages_tab);
		EditText search = (EditText) list.findViewById(R.id.act_search);
		search.setText("Anna");
		waitFor(() -> {
			drawFrame(mHost);
			// Waits for a dialog match and for the text that offers to search messages as well.
			return screenShows("Anna Smirnova") && screenShows(mTab.getString(R.string.messages_search));
		});
		// The last position of the list is clicked to start the search in messages; the wait above
		// expects that offer to be on screen.
		list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
		waitFor(() -> {
			drawFrame(mHost);
			return screenShows("Hi Anna");
		});
		// Position 1 is the first found message; the view argument is null because the click
		// handler is expected to work from the position.
		list.performItemClick(null, 1, 0);
		Intent intent = shadowOf(mTab).getNextStartedActivity();
		SingleMessageActivity message = Robolectric.buildActivity(SingleMessageActivity.class, intent).setup().get();
		assertTrue(shows(message.getWindow().getDecorView(), "Hi Anna"));
		assertTrue(shows(message.getWindow().getDecorView(), "Anna Smirnova"));
	}

	@Test
	public void aSingleMessageWithoutItsTextShowsItsSender() throws Exception {
		openTab();
		// Only a user id is passed, with no message text, and the screen must still show that
		// sender's name.
		Intent intent = new Intent(mApp, SingleMessageActivity.class).putExtra(SingleMessageActivity.EXTRA_USER_ID, 2L);
		SingleMessageActivity message = Robolectric.buildActivity(SingleMessageActivity.class, intent).setup().get();
		assertTrue(shows(message.getWindow().getDecorView(), "Anna Smirnova"));
	}

	@Test
	public void foundMessagesOfSendersBeyondTheLoadedDialogsShowTheirNames() throws Exception {
		openTab();
		final ListView list = (ListView) mTab.findViewById(R.id.listview_handle_messages_tab);
		((EditText) list.findViewById(R.id.act_search)).setText("Tester9");
		waitFor(() -> {
			drawFrame(mHost);
			return screenShows(mTab.getString(R.string.messages_search));
		});
		list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
		waitFor(() -> {
			drawFrame(mHost);
			View row = row(list, "Message from Alexey Tester9");
			return row != null && ((TextView) row.findViewById(R.id.item_message_user_name)).getText().toString()
					.equals("Alexey Tester9");
		});
	}

	@Test
	public void clearedSearchLetsTheNextSearchStart() throws Exception {
		openTab();
		final ListView list = (ListView) mTab.findViewById(R.id.listview_handle_messages_tab);
		EditText search = (EditText) list.findViewById(R.id.act_search);
		final LinkedBlockingQueue<Runnable> searches = new LinkedBlockingQueue<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(searches::add);
		search.setText("Boris");
		// Lets 400 ms of main looper time pass; the test expects a typed search to have started by
		// then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
		// cleared while the searches of dialogs and messages with "Boris" are still running
		search.setText("");
		// Idling here delivers the cleared text while the queued "Boris" searches have not run
		// yet, which is the case under test.
		shadowOf(Looper.getMainLooper()).idle();
		while (!searches.isEmpty()) {
			searches.take().run();
		}
		// Handles whatever the late searches posted back before the next search is typed.
		shadowOf(Looper.getMainLooper()).idle();

		search.setText("Olga");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// Waits up to five seconds for a queued search; a clear that left a search stuck would
		// leave the queue empty and fail here.
		Runnable next = searches.poll(5, TimeUnit.SECONDS);
		assertNotNull("no search started", next);
		next.run();
		shadowOf(Looper.getMainLooper()).idle();
		// The wrapped adapter leaves out header rows; its two rows must start with the profile
		// that matches the new text.
		ListAdapter found = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals(2, found.getCount());
		assertEquals("Olga Kuznetsova", ((Profile) found.getItem(0)).getFullName());
		list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
		// Clicking the last row must queue a message search for the new text as well.
		assertNotNull("no message search started", searches.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void pullToRefreshFetchesANewDialog() throws Exception {
		openTab();
		// The server delivers a new message, and pulling the drawer must fetch it together with
		// its sender's name.
		mServer.sendMessage(5, 1, "Please add me");
		pull(mTab.findViewById(R.id.drawer_messages_tab));
		waitFor(() -> {
			drawFrame(mHost);
			return screenShows("Please add me") && screenShows("Pavel Sokolov");
		});
	}

	@Test
	public void aDragWhileTheHeaderAwaitsLayoutSizesItByTheScreen() throws Exception {
		openTab();
		View drawer = mTab.findViewById(R.id.drawer_messages_tab);
		View content = mTab.findViewById(R.id.content_messages_tab);
		// Marks the pull header as waiting for layout, so the drag below happens before the header
		// is measured again.
		content.findViewById(R.id.pull_to_refresh_text).requestLayout();
		long time = SystemClock.uptimeMillis();
		drawer.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 20, 0));
		drawer.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, 60, 0));
		// Read during the drag, before ACTION_UP, and compared with the display height; for
		// example a 1920-pixel-high display must give 1920.
		int height = content.getMeasuredHeight();
		drawer.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 20, 0));
		assertEquals(mTab.getResources().getDisplayMetrics().heightPixels, height);
	}

	@Test
	public void failedOwnProfileLoadIsReportedOnScreen() throws Exception {
		// The server is stopped after sign-in, so the host's request for its own profile fails and
		// the network error toast must appear.
		signIn();
		mServer.stop();
		mHost = Robolectric.buildActivity(VKMessagerActivity.class).setup().get();
		waitFor(() -> {
			drawFrame(mHost);
			return ShadowToast.showedToast(mHost.getString(R.string.dialog_error_network));
		});
	}
}
