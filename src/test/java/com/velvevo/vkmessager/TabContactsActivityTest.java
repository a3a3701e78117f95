/*
 * Exercises the contacts tab, tab index 1 of the host, and the contact card it opens. It covers
 * friend rows with online dots, the online and friends filters with search, and syncing phone
 * contacts that are matched to accounts by phone number. Each test first calls openTab, which
 * registers the contacts provider stub before the host exists so a sync can read it. sync adds
 * three phone entries before pressing the sync button. Background work is polled, except in one
 * test, which holds AsyncTask work in a queue to fix the order of events.
 */
package com.velvevo.vkmessager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.LinkedBlockingQueue;

import stub.PhoneContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class TabContactsActivityTest extends AppTest {

	/**
	 * The next three fields are set by openTab, which each test calls first.
	 */
	private VKMessagerActivity mHost;
	private TabContactsActivity mTab;
	private ListView mList;

	/**
	 * Returns only once a known friend row is shown, so the friend list has loaded before the test
	 * acts.
	 */
	private void openTab() throws Exception {
		Robolectric.setupContentProvider(PhoneContactsProvider.class, "com.android.contacts");
		mHost = openProgram(false);
		mTab = (TabContactsActivity) openTab(mHost, 1);
		mList = (ListView) mTab.findViewById(R.id.act_contacts_list);
		showsEventually(mHost, mList, "Boris Ivanov");
	}

	/**
	 * Reads the online dot of a shown row; row returns null for a name not in the list, so this
	 * fails with an exception rather than false for a missing name.
	 */
	private boolean online(String name) {
		return row(mList, name).findViewById(R.id.contact_online).getVisibility() == View.VISIBLE;
	}

	/**
	 * Two numbers are written in different local formats, one with a leading 8 and spaces, one
	 * with +7 and brackets, and the third entry matches no account. The sync panel appears only
	 * under the contacts filter, and the wait ends once the unmatched entry is listed.
	 */
	private void sync() throws Exception {
		PhoneContactsProvider.addContact(mApp, "Anna Phone", "8 916 000-00-02", null);
		PhoneContactsProvider.addContact(mApp, "Boris Phone", "+7 (916) 000-00-03", null);
		PhoneContactsProvider.addContact(mApp, "Pizza", "+79995554433", null);
		mTab.findViewById(R.id.act_contacts_btn_contacts).performClick();
		assertEquals(View.VISIBLE, mTab.findViewById(R.id.act_contacts_sync).getVisibility());
		mTab.findViewById(R.id.act_contacts_btn_sync).performClick();
		showsEventually(mHost, mList, "Pizza");
	}

	/** Opens the card of the phone contact shown in the row. */
	private ContactActivity card(String name) throws Exception {
		// The click needs the row's adapter position. The card is started through the application
		// context, so its intent is read from the shadow of mApp, not of the tab.
		mList.performItemClick(row(mList, name), mList.getPositionForView(row(mList, name)), 0);
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		return Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
	}

	@Test
	public void friendsWithOnlineDotsThenOnlineFilterAndSearch() throws Exception {
		openTab();
		showsEventually(mHost, mList, "Anna Smirnova");
		assertTrue(online("Anna Smirnova"));
		assertFalse(online("Boris Ivanov"));

		// After the server changes an online state, the online filter is chosen and the drawer
		// pulled to fetch again. A friend shown offline at the start must now be listed and an
		// offline one must not.
		mServer.setOnline(3, true);
		mTab.findViewById(R.id.act_contacts_btn_online).performClick();
		pull(mTab.findViewById(R.id.act_contacts_sliding_drawer));
		showsEventually(mHost, mList, "Boris Ivanov");
		assertTrue(row(mList, "Anna Smirnova") != null);
		assertNull(row(mList, "Olga Kuznetsova"));

		mTab.findViewById(R.id.act_contacts_btn_friends).performClick();
		((EditText) mList.findViewById(R.id.act_search)).setText("bor");
		waitFor(() -> {
			drawFrame(mHost);
			return mList.getAdapter().getCount() == 2;
		});
		assertTrue(row(mList, "Boris Ivanov") != null);
	}

	@Test
	public void syncMatchesByPhoneAndTheMatchedCardOpensTheDialogAndDeletesTheFriend() throws Exception {
		openTab();
		sync();
		// A matched phone row also shows the account's name, although its stored number is
		// formatted differently from the account's.
		assertTrue(shows(row(mList, "Anna Phone"), "Anna Smirnova"));
		assertTrue(shows(row(mList, "Boris Phone"), "Boris Ivanov"));

		ContactActivity card = card("Anna Phone");
		card.findViewById(R.id.act_contact_btn_open_dialog).performClick();
		Intent dialog = shadowOf(card).getNextStartedActivity();
		assertEquals(VKDialogActivity.class.getName(), dialog.getComponent().getClassName());
		// The card opens the conversation with source id 2, the account matched to that phone
		// entry.
		assertEquals(2, dialog.getLongExtra(VKDialogActivity.EXTRA_SOURCE_ID, 0));

		card.findViewById(R.id.act_contact_btn_delete_from_friends).performClick();
		// Confirming the alert deletes the friend; the card then finishes with RESULT_DELETED and
		// the server's friend list shrinks to 2.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(card::isFinishing);
		assertEquals(ContactActivity.RESULT_DELETED, shadowOf(card).getResultCode());
		assertEquals(2, mApp.getVkApi().getFriends().size());
	}

	@Test
	public void syncFinishedUnderAnotherFilterCanBeStartedAgain() throws Exception {
		openTab();
		LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
		// AsyncTask work now waits in the queue instead of running, so the sync can be left
		// unfinished while the filter changes.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		mTab.findViewById(R.id.act_contacts_btn_contacts).performClick();
		View button = mTab.findViewById(R.id.act_contacts_btn_sync);
		button.performClick();
		mTab.findViewById(R.id.act_contacts_btn_friends).performClick();
		// Runs the queued work, including anything queued by it, then idles the main looper so
		// results posted back are handled.
		while (!tasks.isEmpty()) {
			tasks.take().run();
		}
		shadowOf(Looper.getMainLooper()).idle();
		mTab.findViewById(R.id.act_contacts_btn_contacts).performClick();
		// Back under the contacts filter, the sync button must be enabled again and its progress
		// hidden, even though the sync ended while another filter was shown.
		assertTrue(button.isEnabled());
		assertEquals(View.GONE, mTab.findViewById(R.id.act_contacts_sync_progress).getVisibility());
	}

	@Test
	public void unmatchedCardOffersInviteAndCall() throws Exception {
		openTab();
		sync();
		ContactActivity card = card("Pizza");
		// An entry matching no account gets an invite panel instead of account actions.
		assertEquals(View.VISIBLE, card.findViewById(R.id.act_contact_invite).getVisibility());
		card.findViewById(R.id.act_contact_btn_send_invite).performClick();
		Intent invite = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, invite.getAction());
		// The SMS intent targets the entry's number as an smsto URI, and its body is the invite
		// string resource formatted with the number 1.
		assertEquals("smsto:+79995554433", invite.getDataString());
		assertEquals(card.getString(R.string.contact_invite_message, 1L), invite.getStringExtra("sms_body"));
		card.findViewById(R.id.act_contact_btn_to_call).performClick();
		Intent call = shadowOf(card).getNextStartedActivity();
		// The call button starts ACTION_CALL with a tel URI of the same number.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+79995554433", call.getDataString());
	}
}
