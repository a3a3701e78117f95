package com.velvevo.vkmessager.service;

import static org.junit.Assert.assertEquals;

import com.velvevo.vkmessager.AppTest;
import com.velvevo.vkmessager.api.VkontakteAPI;
import com.velvevo.vkmessager.api.data.Message;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LongPollTest extends AppTest {

	@Test
	public void longPollReturnsNewMessage() throws Exception {
		signIn();
		VkontakteAPI api = mApp.getVkApi();
		LongPollServerInfo info = api.getLongPollServer();
		long mid = mServer.sendMessage(3, 1, "ping");
		JSONArray updates = api.pollServer(info).mUpdates;
		assertEquals(4, updates.getJSONArray(0).getInt(0));
		assertEquals(mid, updates.getJSONArray(0).getLong(1));
		Message message = api.getMessagesById(mid, 3).mMessageList.get(0);
		assertEquals("ping", message.getMessage());
		assertEquals(3, message.getSourceId());
	}

}
