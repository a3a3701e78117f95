package com.velvevo.vkmessager.service;

import static org.junit.Assert.assertEquals;

import com.velvevo.utils.api.HttpConnector;
import com.velvevo.vkmessager.api.VkontakteAPI;
import com.velvevo.vkmessager.api.data.Message;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LongPollTest {

	private StubServer mServer;
	private VkontakteAPI mApi;

	@Before
	public void setUp() throws Exception {
		mServer = StubServer.startLocal();
		mApi = new VkontakteAPI(RuntimeEnvironment.getApplication(), new HttpConnector());
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void longPollReturnsNewMessage() throws Exception {
		mApi.login("+79160000001", "secret123", null);
		LongPollServerInfo info = mApi.getLongPollServer();
		long mid = mServer.sendMessage(3, 1, "ping");
		JSONArray updates = mApi.pollServer(info).mUpdates;
		assertEquals(4, updates.getJSONArray(0).getInt(0));
		assertEquals(mid, updates.getJSONArray(0).getLong(1));
		Message message = mApi.getMessagesById(mid, 3).mMessageList.get(0);
		assertEquals("ping", message.getMessage());
		assertEquals(3, message.getSourceId());
	}

}
