/*
 * Checks how VkontakteAPI turns failed calls into VkontakteException types, and what it returns
 * for dialogs and message history, against the test server that AppTest provides. Each test takes
 * the API object from the app in setUp, and mostly signs in before it calls the API. The error
 * test depends on the order of its calls: repeated logins, sign-in, and then stopping the server.
 */
package com.velvevo.vkmessager.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velvevo.vkmessager.AppTest;
import com.velvevo.vkmessager.api.data.Message;
import com.velvevo.vkmessager.api.data.MessageStruct;
import com.velvevo.vkmessager.api.data.Profile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VkontakteAPITest extends AppTest {

	private VkontakteAPI mApi;

	@Before
	public void setUp() {
		// Takes the app's own API object, so calls here share the app's sign-in state with
		// signIn().
		mApi = mApp.getVkApi();
	}

	private interface Call {
		void run() throws Exception;
	}

	/** The type of the error that the call ends in. */
	private static int errorType(Call call) throws Exception {
		try {
			call.run();
		} catch (VkontakteException e) {
			return e.getType();
		}
		fail();
		return 0;
	}

	@Test
	public void serverAndNetworkErrorsBecomeTheirTypes() throws Exception {
		assertEquals(5, errorType(mApi::getFriends));
		assertEquals(1004, errorType(() -> mApi.checkPhone("+79160000001")));
		assertEquals(1110, errorType(() -> mApi.authConfirm("+79165550000", "0", "password1", null, 1)));
		// The same wrong login is sent three times: the first two end in -2 and the third in 14,
		// so these lines must stay in this order.
		assertEquals(-2, errorType(() -> mApi.login("+79160000002", "wrong", null)));
		assertEquals(-2, errorType(() -> mApi.login("+79160000002", "wrong", null)));
		assertEquals(14, errorType(() -> mApi.login("+79160000002", "wrong", null)));
		signIn();
		assertEquals(3, mApi.getFriends().size());
		// With the server stopped, the same call that just returned three friends now ends in type
		// -1.
		mServer.stop();
		assertEquals(-1, errorType(mApi::getFriends));
	}

	@Test
	public void dialogsWithProfilesAndHistory() throws Exception {
		signIn();
		MessageStruct dialogs = mApi.getDialogProfiles(0, 10);
		assertEquals(15, dialogs.mTotalCount);
		// The total is 15, but only the ten requested in the second argument arrive.
		assertEquals(10, dialogs.mMessageList.size());
		Message newest = dialogs.mMessageList.get(0);
		assertEquals("Are you there?", newest.getMessage());
		assertEquals(1, newest.getType());
		assertEquals(7, newest.getSourceId());
		Message chat = dialogs.mMessageList.get(2);
		assertEquals(2, chat.getType());
		assertEquals(1, chat.getSourceId());
		assertEquals("Weekend trip", chat.getTitle());
		boolean stranger = false;
		for (Profile profile : dialogs.mProfileList) {
			// The profile list must leave out ids 1 and 2 and must contain 7, the source of the
			// newest dialog.
			assertTrue(profile.getId() != 2 && profile.getId() != 1);
			stranger |= profile.getId() == 7;
		}
		assertTrue(stranger);

		// The first two arguments are the same pair that MessageAdapter.MessageId and
		// getCountBySource use, and the first message here reports type 3 and source 2.
		MessageStruct history = mApi.getMessagesHistory(3, 2, 0, 10);
		assertEquals(16, history.mTotalCount);
		assertEquals(10, history.mMessageList.size());
		assertEquals("Hi Anna", history.mMessageList.get(0).getMessage());
		assertTrue(history.mMessageList.get(0).isOut());
		assertEquals(2, history.mMessageList.get(0).getSourceId());
		assertEquals(3, history.mMessageList.get(0).getType());
	}
}
