package com.velvevo.vkmessager.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.velvevo.vkmessager.AppTest;
import com.velvevo.vkmessager.api.data.Attachment;
import com.velvevo.vkmessager.api.data.Chat;
import com.velvevo.vkmessager.api.data.GEO;
import com.velvevo.vkmessager.api.data.Message;
import com.velvevo.vkmessager.api.data.MessageStruct;
import com.velvevo.vkmessager.api.data.Photo;
import com.velvevo.vkmessager.api.data.Profile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VkontakteAPITest extends AppTest {

	private VkontakteAPI mApi;

	@Before
	public void setUp() {
		mApi = mApp.getVkApi();
	}

	@Test
	public void signInGoodWrongAndCaptcha() throws Exception {
		try {
			mApi.login("+79160000001", "wrong", null);
			fail();
		} catch (VkontakteException e) {
			assertEquals(-2, e.getType());
		}
		assertFalse(mApi.isLogged());
		try {
			mApi.login("+79160000001", "wrong", null);
			fail();
		} catch (VkontakteException e) {
			assertEquals(-2, e.getType());
		}
		Captcha captcha = null;
		try {
			mApi.login("+79160000001", "wrong", null);
			fail();
		} catch (VkontakteException e) {
			assertEquals(14, e.getType());
			captcha = e.getCaptcha();
		}
		assertTrue(captcha.getCaptureImg().startsWith("https://"));
		captcha.setKey(mServer.getCaptchaCode(captcha.getCaptureSID()));
		mApi.login("+79160000001", "secret123", captcha);
		assertTrue(mApi.isLogged());
		assertEquals(1, mApi.getUserId());
	}

	@Test
	public void signUpThenSignIn() throws Exception {
		mApi.checkPhone("+79165550000");
		String sid = mApi.authSignup("+79165550000", "Nina", "Orlova", "", null, 1);
		assertNotNull(sid);
		String code = mServer.getConfirmationCode("+79165550000");
		try {
			mApi.authConfirm("+79165550000", "0", "password1", null, 1);
			fail();
		} catch (VkontakteException e) {
			assertEquals(1110, e.getType());
		}
		long uid = mApi.authConfirm("+79165550000", code, "password1", null, 1);
		mApi.login("+79165550000", "password1", null);
		assertEquals(uid, mApi.getUserId());
		try {
			mApi.checkPhone("+79165550000");
			fail();
		} catch (VkontakteException e) {
			assertEquals(1004, e.getType());
		}
	}

	@Test
	public void serverAndNetworkErrorsBecomeTheirTypes() throws Exception {
		try {
			mApi.getFriends();
			fail();
		} catch (VkontakteException e) {
			assertEquals(5, e.getType());
		}
		signIn();
		assertEquals(3, mApi.getFriends().size());
		mServer.stop();
		try {
			mApi.getFriends();
			fail();
		} catch (VkontakteException e) {
			assertEquals(-1, e.getType());
		}
	}

	@Test
	public void dialogsWithProfilesAndHistory() throws Exception {
		signIn();
		MessageStruct dialogs = mApi.getDialogProfiles(0, 10);
		assertEquals(15, dialogs.mTotalCount);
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
			assertTrue(profile.getId() != 2 && profile.getId() != 1);
			stranger |= profile.getId() == 7;
		}
		assertTrue(stranger);

		MessageStruct history = mApi.getMessagesHistory(3, 2, 0, 10);
		assertEquals(16, history.mTotalCount);
		assertEquals(10, history.mMessageList.size());
		assertEquals("Hi Anna", history.mMessageList.get(0).getMessage());
		assertTrue(history.mMessageList.get(0).isOut());
		assertEquals(2, history.mMessageList.get(0).getSourceId());
		assertEquals(3, history.mMessageList.get(0).getType());
	}

	@Test
	public void sendPhotoAndPlaceThenReadBack() throws Exception {
		signIn();
		File image = File.createTempFile("photo", ".jpg");
		try (FileOutputStream out = new FileOutputStream(image)) {
			out.write(new byte[] { 1, 2, 3, 4 });
		}
		String photoId = mApi.uploadMessagePhoto(Uri.fromFile(image));
		mApi.sendMessage(3, 2, "Here", null, photoId, new GEO("37.61 55.75"), null);

		Message sent = mApi.getMessagesHistory(3, 2, 0, 1).mMessageList.get(0);
		assertEquals("Here", sent.getMessage());
		Attachment photo = sent.getListAttachments().get(0);
		assertEquals(0, photo.getType());
		assertTrue(((Photo) photo.getObject()).getPhotoBig().startsWith("https://"));
		GEO place = (GEO) sent.getListAttachments().get(1).getObject();
		assertEquals(55.75, place.mLatitude, 1e-9);
		assertEquals(37.61, place.mLongitude, 1e-9);
	}

	@Test
	public void chatEdit() throws Exception {
		signIn();
		Chat chat = mApi.getChat(1);
		assertEquals(4, chat.getProfiles().size());
		chat.setTitle("Renamed");
		mApi.editChat(chat);
		assertEquals("Renamed", mApi.getChat(1).getTitle());
	}
}
