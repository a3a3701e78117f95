package com.velvevo.vkmessager.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Context;
import android.database.Cursor;

import com.velvevo.vkmessager.api.data.GEO;
import com.velvevo.vkmessager.api.data.Message;
import com.velvevo.vkmessager.api.data.Photo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageAdapterTest {

	@Test
	public void givesBackAttachmentsAndForwardedMessage() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Message message = new Message(new JSONObject("{\"mid\":9,\"uid\":2,\"date\":100,\"body\":\"x\","
				+ "\"attachments\":[{\"type\":\"photo\",\"photo\":{\"src_big\":\"https://h/a.jpg\"}},"
				+ "{\"type\":\"audio\",\"audio\":{\"url\":\"https://h/s.mp3\",\"title\":\"S\"}}],"
				+ "\"geo\":{\"type\":\"point\",\"coordinates\":\"55.5 37.5\"},"
				+ "\"fwd_messages\":[{\"uid\":3,\"date\":50,\"body\":\"old\"}]}"), 3, 0);
		MessageAdapter.add(context, message);

		Cursor cursor = context.getContentResolver().query(DatabaseProvider.MESSAGES_URI, null, "msgid=9", null, null);
		cursor.moveToFirst();
		MessageAdapter stored = new MessageAdapter(cursor, true);
		cursor.close();
		stored.forceParseAttachments();
		MessageAdapter.AttachmentCounts counts = new MessageAdapter.AttachmentCounts(stored.getAttachmentsMask());
		assertEquals(3, counts.cntAll);
		assertEquals(1, counts.cntImage);
		assertEquals(1, counts.cntAudio);
		assertEquals("https://h/a.jpg", ((Photo) stored.getListAttachments().get(0).getObject()).getPhotoBig());
		GEO geo = (GEO) stored.getListAttachments().get(counts.indexGeo).getObject();
		assertEquals(55.5, geo.mLatitude, 0);
		assertEquals(37.5, geo.mLongitude, 0);

		Message first = stored.getFwdMsgs().remove(0);
		assertEquals("old", first.getMessage());
		assertEquals(50000, first.getTimestamp());
		assertEquals(1, stored.getFwdMsgs().size());
		assertNotSame(stored.getFwdMsgs(), stored.getFwdMsgs());
	}
}
