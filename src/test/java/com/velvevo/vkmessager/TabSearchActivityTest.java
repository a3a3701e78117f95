/*
 * Exercises the search tab, tab index 2 of the host. It covers the starting list of friend
 * requests and suggestions under section headers, accepting and rejecting through RequestActivity,
 * paged people search, and which screen a found person opens. Rows start their screens through the
 * application context, so intents are read from the shadow of mApp. search waits on the unwrapped
 * adapter until the first page of results has replaced the previous list.
 */
package com.velvevo.vkmessager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvevo.vkmessager.api.data.Profile;
import com.velvevo.vkmessager.database.ProfileAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TabSearchActivityTest extends AppTest {

	private VKMessagerActivity mHost;
	private TabSearchActivity mTab;
	private ListView mList;

	/**
	 * Waits for a row known to be in the starting list, so the list has loaded.
	 */
	private void openTab() throws Exception {
		mHost = openProgram(false);
		mTab = (TabSearchActivity) openTab(mHost, 2);
		mList = (ListView) mTab.findViewById(R.id.act_search_list);
		showsEventually(mHost, mList, "Maria Popova");
	}

	/**
	 * Returns the row's section header text when it is visible and null when hidden, so only the
	 * first row of each group gives a value; a missing row throws.
	 */
	private String section(String name) {
		TextView section = (TextView) row(mList, name).findViewById(R.id.contact_section);
		return section.getVisibility() == View.VISIBLE ? section.getText().toString() : null;
	}

	private RequestActivity openRequest(String name) throws Exception {
		mList.performItemClick(row(mList, name), mList.getPositionForView(row(mList, name)), 0);
		return Robolectric.buildActivity(RequestActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
	}

	/** Searches people; returns the results once the first page of them holds the given rows. */
	private ListAdapter search(final String text, final int rows) throws Exception {
		((EditText) mList.findViewById(R.id.act_search_search_line)).setText(text);
		// Ends when the count equals rows, the first item has view type 0 and its name contains
		// the text. For search("Alexey", 51) that means 51 rows led by a matching profile, so
		// stale or partly loaded results do not pass.
		waitFor(() -> {
			drawFrame(mHost);
			ListAdapter found = ((HeaderViewListAdapter) mList.getAdapter()).getWrappedAdapter();
			return found.getCount() == rows && found.getItemViewType(0) == 0
					&& ((Profile) found.getItem(0)).getFullName().contains(text);
		});
		return ((HeaderViewListAdapter) mList.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void requestsThenSuggestionsUnderTheirHeaders() throws Exception {
		openTab();
		// The first request carries the requests header, the first suggestion carries the
		// suggestions header, and a row inside a group carries none.
		assertEquals(mTab.getString(R.string.search_friend_requests), section("Pavel Sokolov"));
		assertEquals(mTab.getString(R.string.search_maybe_friends), section("Elena Morozova"));
		assertNull(section("Maria Popova"));
	}

	@Test
	public void acceptingARequestMakesAFriendAndASuggestionIsReported() throws Exception {
		openTab();
		RequestActivity request = openRequest("Pavel Sokolov");
		request.findViewById(R.id.act_request_btn_accept).performClick();
		waitFor(request::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(request).getResultCode());
		// After acceptance the local record of id 5 has type 3, and the server's friend list
		// contains id 5.
		assertEquals(3, ProfileAdapter.find(mApp, 5).getType());
		boolean friend = false;
		for (Profile profile : mApp.getVkApi().getFriends()) {
			friend |= profile.getId() == 5;
		}
		assertTrue(friend);

		// Accepting a suggestion also finishes with RESULT_OK.
		request = openRequest("Elena Morozova");
		request.findViewById(R.id.act_request_btn_accept).performClick();
		waitFor(request::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(request).getResultCode());
	}

	@Test
	public void rejectingARequestRemovesIt() throws Exception {
		openTab();
		RequestActivity request = openRequest("Pavel Sokolov");
		request.findViewById(R.id.act_request_btn_reject).performClick();
		waitFor(request::isFinishing);
		// Rejecting removes the local record and leaves the server with no requests.
		assertNull(ProfileAdapter.find(mApp, 5));
		assertEquals(0, mApp.getVkApi().getRequests2().size());
	}

	@Test
	public void aNewUserWithNoRequestsSearchesPeople() throws Exception {
		// A new account is created and logged in through the API before the host is built, so the
		// tab starts with no requests and shows the help line; search must still work.
		mApp.getVkApi().checkPhone("+79165551111");
		mApp.getVkApi().authSignup("+79165551111", "Lev", "Novikov", "", null, 0);
		mApp.getVkApi().authConfirm("+79165551111", mServer.getConfirmationCode("+79165551111"), "password1", null, 0);
		mApp.getVkApi().login("+79165551111", "password1", null);
		mHost = Robolectric.buildActivity(VKMessagerActivity.class).setup().get();
		mTab = (TabSearchActivity) openTab(mHost, 2);
		mList = (ListView) mTab.findViewById(R.id.act_search_list);
		showsEventually(mHost, mList, mTab.getString(R.string.search_search_line_help));
		search("Anna", 1);
	}

	@Test
	public void peopleSearchLoadsMoreWithNoOneSkippedOrRepeated() throws Exception {
		openTab();
		final ListAdapter found = search("Alexey", 51);
		// Clicking the row at index 50, the 51st, loads more; the count must reach 55, and 55
		// distinct names mean nothing on the first page came back again.
		found.getView(50, null, mList).performClick();
		waitFor(() -> found.getCount() == 55);
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < 55; i++) {
			names.add(((Profile) found.getItem(i)).getFullName());
		}
		assertEquals(55, names.size());
	}

	@Test
	public void foundFriendOpensTheDialogAndAStrangerTheRequest() throws Exception {
		openTab();
		search("Anna", 1);
		// Position 1 because position 0 of the list is the search header; a found friend opens the
		// conversation with source id 2.
		mList.performItemClick(null, 1, 0);
		Intent dialog = shadowOf(mApp).getNextStartedActivity();
		assertEquals(VKDialogActivity.class.getName(), dialog.getComponent().getClassName());
		assertEquals(2, dialog.getLongExtra(VKDialogActivity.EXTRA_SOURCE_ID, 0));

		search("Tester20", 1);
		mList.performItemClick(null, 1, 0);
		Intent request = shadowOf(mApp).getNextStartedActivity();
		assertEquals(RequestActivity.class.getName(), request.getComponent().getClassName());
		// A person who is not a friend opens RequestActivity with vk_type 5 and vk_id 119 in its
		// extras.
		assertEquals(5, request.getIntExtra("vk_type", 0));
		assertEquals(119, request.getLongExtra("vk_id", 0));
	}
}
