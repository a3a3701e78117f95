/*
 * Opens the sign-in screen for a result when the API reports no session, and closes itself if that
 * sign-in is not completed. Once signed in it builds three tab indicators, each of which starts
 * its activity through the local activity manager and swaps that activity's window into the
 * content area. Showing the tabs also selects the first one and starts the background services.
 */
package com.velvevo.vkmessager;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvevo.vkmessager.service.LongPollService;
import com.velvevo.vkmessager.service.PushService;

/**
 * The launcher and tab host. Signs in first when no session is stored, then shows each tab as a
 * child activity.
 */
public class VKMessagerActivity extends ActivityGroup {

	private static final int REQUEST_LOGIN = 1;

	private ViewGroup mTabs;
	private ViewGroup mContent;
	/** True for tabs created right after a sign-in, so that they load at once. */
	private boolean mNeedChildUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_activity);
		mTabs = (ViewGroup) findViewById(R.id.lite_tabs);
		mContent = (ViewGroup) findViewById(R.id.lite_tabcontent);
		if (((VKMessagerApp) getApplication()).getVkApi().isLogged()) {
			showTabs();
		} else {
			startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_LOGIN) {
			if (resultCode == RESULT_OK) {
				// Set before showTabs so the tabs started next can read it through
				// getNeedChildUpdate.
				mNeedChildUpdate = true;
				showTabs();
			} else {
				finish();
			}
		}
	}

	public boolean getNeedChildUpdate() {
		return mNeedChildUpdate;
	}

	private void showTabs() {
		addTab("messages", R.string.tab_messages, R.drawable.ic_tab_message, TabMessagesActivity.class);
		addTab("contacts", R.string.tab_contacts, R.drawable.ic_tab_contacts, TabContactsActivity.class);
		addTab("search", R.string.tab_search, R.drawable.ic_tab_search, TabSearchActivity.class);
		// Clicking the first indicator runs its listener, so the messages tab opens without user
		// input.
		mTabs.getChildAt(0).performClick();
		LongPollService.start(this, 0);
		PushService.registerDevice(this);
	}

	private void addTab(final String tag, int title, int icon, final Class<?> activity) {
		View indicator = getLayoutInflater().inflate(R.layout.tab_indicator, mTabs, false);
		((ImageView) indicator.findViewById(R.id.icon)).setImageResource(icon);
		((TextView) indicator.findViewById(R.id.title)).setText(title);
		indicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < mTabs.getChildCount(); i++) {
					// Only the clicked indicator is marked selected.
					mTabs.getChildAt(i).setSelected(mTabs.getChildAt(i) == v);
				}
				View content = getLocalActivityManager().startActivity(tag,
						new Intent(VKMessagerActivity.this, activity)).getDecorView();
				// The content shows one tab's window at a time; the old one is removed before the
				// new one is added.
				mContent.removeAllViews();
				mContent.addView(content);
			}
		});
		mTabs.addView(indicator);
	}
}
