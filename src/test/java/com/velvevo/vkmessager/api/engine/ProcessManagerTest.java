/*
 * Runs each ProcessManager process against the test server after sign-in, and checks what it
 * writes through DatabaseProvider and the result code it returns. Tests start a process by its
 * pid, then poll getProcessResult with a shared ResultInfo until it reports RESULT_FINISHED. The
 * "more" processes depend on their plain counterpart having run first, and they finish with -8
 * once they reach the end of the server's list.
 */
package com.velvevo.vkmessager.api.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.Cursor;

import com.velvevo.vkmessager.AppTest;
import com.velvevo.vkmessager.api.VkontakteException;
import com.velvevo.vkmessager.database.DatabaseProvider;
import com.velvevo.vkmessager.database.MessageAdapter;
import com.velvevo.vkmessager.database.ProfileAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProcessManagerTest extends AppTest {

	private Context mContext;
	private ProcessManager mManager;

	@Before
	public void setUp() throws Exception {
		signIn();
		mContext = mApp;
		mManager = mApp.getProcessManager();
	}

	/**
	 * Spins without sleeping until the process reports RESULT_FINISHED, filling info on the last
	 * poll. It never returns if the process never finishes.
	 */
	private Process.ResultInfo run(int pid, Object data) {
		Process.ResultInfo info = new Process.ResultInfo();
		mManager.startProcess(pid, data);
		while (mManager.getProcessResult(pid, info) != Process.RESULT_FINISHED) {
		}
		return info;
	}

	/**
	 * A selection that mentions "uid" or "rate" is run against the profiles table; any other
	 * selection goes to messages. For example, "type=2" counts message rows. The cursor is closed
	 * even if getCount throws.
	 */
	private int count(String selection) {
		Cursor cursor = mContext.getContentResolver().query(selection.contains("uid") || selection.contains("rate")
				? DatabaseProvider.PROFILES_URI : DatabaseProvider.MESSAGES_URI, null, selection, null, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	@Test
	public void friendsAreStoredAsType3() {
		assertEquals(0, run(ProcessManager.PROCESS_FRIENDS_PID, null).mCode);
		assertEquals(3, count("uid>0 AND type=3"));
		// Friends 2 and 4 get rates 1 and 3, so stored friends are not all given the same rate.
		assertEquals(1, ProfileAdapter.find(mContext, 2).getRate());
		assertEquals(3, ProfileAdapter.find(mContext, 4).getRate());
	}

	@Test
	public void dialogsOneRowPerConversationThenLoadMoreToTheEnd() {
		assertEquals(0, run(ProcessManager.PROCESS_DIALOGS_PID, null).mCode);
		assertEquals(10, MessageAdapter.getCount(mContext, 0));
		// Of the ten dialog rows, only the one chat has type 2.
		assertEquals(1, count("type=2"));
		assertNotNull(ProfileAdapter.find(mContext, 7));
		// Profile 7, the stranger from the dialog list, is stored with type 0, not with the
		// friends' type 3.
		assertEquals(0, ProfileAdapter.find(mContext, 7).getType());

		assertEquals(0, run(ProcessManager.PROCESS_DIALOGS_PID, null).mCode);
		// A second load still leaves ten rows, so reloading does not add duplicates.
		assertEquals(10, MessageAdapter.getCount(mContext, 0));

		// Loading more reaches the end of the 15 dialogs and reports -8 instead of 0, after
		// storing the remaining five.
		assertEquals(-8, run(ProcessManager.PROCESS_DIALOGS_MORE_PID, null).mCode);
		assertEquals(15, MessageAdapter.getCount(mContext, 0));
	}

	@Test
	public void historyOfUserAndChat() {
		MessageAdapter.MessageId user = new MessageAdapter.MessageId(3, 2);
		assertEquals(0, run(ProcessManager.PROCESS_MESSAGES_PID, user).mCode);
		assertEquals(10, MessageAdapter.getCountBySource(mContext, 3, 2));
		assertEquals(-8, run(ProcessManager.PROCESS_MESSAGES_MORE_PID, user).mCode);
		assertEquals(16, MessageAdapter.getCountBySource(mContext, 3, 2));

		// A history shorter than one page ends at once with -8.
		assertEquals(-8, run(ProcessManager.PROCESS_MESSAGES_PID, new MessageAdapter.MessageId(4, 1)).mCode);
		assertEquals(1, MessageAdapter.getCountBySource(mContext, 4, 1));
	}

	@Test
	public void requestsAndSuggestions() {
		assertEquals(0, run(ProcessManager.PROCESS_FRIEND_REQUESTS_PID, null).mCode);
		assertEquals(0, run(ProcessManager.PROCESS_SUGGESTION_PID, null).mCode);
		// Requester 5 is stored with type 2 and suggestion 6 with type 5.
		assertEquals(2, ProfileAdapter.find(mContext, 5).getType());
		assertEquals(5, ProfileAdapter.find(mContext, 6).getType());
		assertEquals(2, count("uid>0 AND type=5"));
	}

	@Test
	public void serverErrorArrivesAsItsCodeAlsoWhenPolledLate() throws Exception {
		// Logging out first makes the friends call fail with type 5.
		mApp.getVkApi().logout();
		mManager.startProcess(ProcessManager.PROCESS_FRIENDS_PID);
		// Waiting before the first poll checks that a finished failure is still kept until someone
		// asks for it.
		Thread.sleep(1500);
		Process.ResultInfo info = new Process.ResultInfo();
		assertEquals(Process.RESULT_FINISHED, mManager.getProcessResult(ProcessManager.PROCESS_FRIENDS_PID, info));
		assertEquals(5, info.mCode);
		// mData holds the exception itself, and mCode repeats its type.
		assertEquals(5, ((VkontakteException) info.mData).getType());
	}
}
