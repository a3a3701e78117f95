/*
 * Shows one incoming friend request, with name, avatar and id taken from the intent, and lets the
 * user accept or reject it through the app's API before closing. The result starts as
 * RESULT_CANCELED and becomes RESULT_OK only after the remote call succeeds. If a
 * VkontakteException is thrown, the result stays cancelled and the error is passed to
 * onProcessResult. Type 5 hides the reject button, and on accept only type 2 changes the stored
 * profile.
 */
package com.velvevo.vkmessager;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velvevo.vkmessager.api.VkontakteException;
import com.velvevo.vkmessager.database.ProfileAdapter;

public class RequestActivity extends BaseProfileActivity {
	public static final String EXTRA_NAME = "name";
	public static final String EXTRA_VK_ID = "vk_id";
	public static final String EXTRA_VK_PHOTO_URL = "vk_photo";
	public static final String EXTRA_VK_TYPE = "vk_type";

	private TextView mTitle;
	private Button mAcceptRequest;
	private Button mRejectRequest;
	private String mName;
	private long mVkId;
	private int mVkType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_request);

		final Intent intent = getIntent();
		mName = intent.getStringExtra(EXTRA_NAME);
		// Without extras the id defaults to 0 and the type to -1, which matches neither the type 5
		// nor the type 2 check.
		mVkId = intent.getLongExtra(EXTRA_VK_ID, 0);
		mVkType = intent.getIntExtra(EXTRA_VK_TYPE, -1);

		mAcceptRequest = (Button) findViewById(R.id.act_request_btn_accept);
		mRejectRequest = (Button) findViewById(R.id.act_request_btn_reject);
		mTitle = (TextView) findViewById(R.id.act_request_user_name);

		// For type 5, only accepting is offered.
		if (mVkType == 5) {
			mRejectRequest.setVisibility(View.GONE);
		}

		setBoldTypeface(mAcceptRequest, mRejectRequest, mTitle);
		mTitle.setText(mName);

		initVkAvatar(intent.getStringExtra(EXTRA_VK_PHOTO_URL), findViewById(R.id.act_request_icon));
		// Set up front so that leaving by back, or after a failed call, reports a cancel.
		setResult(RESULT_CANCELED);
	}

	/**
	 * Each tap starts a new task. onPreExecute hides both buttons, so a second tap cannot start
	 * another one.
	 */
	public void onButtonClick(View view) {
		final int id = view.getId();
		if (id == R.id.act_request_btn_accept) {
			new RequestLoaderTask(true).execute();
		} else if (id == R.id.act_request_btn_reject) {
			new RequestLoaderTask(false).execute();
		}
	}

	private class RequestLoaderTask extends AsyncTask<Void, Void, VkontakteException> {
		private boolean mAccept;

		public RequestLoaderTask(boolean accept) {
			mAccept = accept;
		}

		@Override
		protected void onPreExecute() {
			final View operation = findViewById(R.id.act_request_operation);
			final TextView text = (TextView) operation.findViewById(R.id.act_request_operation_text);
			operation.setVisibility(View.VISIBLE);
			setBoldTypeface(text);

			if (mAccept) {
				text.setText(R.string.request_accepting_request);
			} else {
				text.setText(R.string.request_rejecting_request);
			}

			mAcceptRequest.setVisibility(View.GONE);
			mRejectRequest.setVisibility(View.GONE);
			findViewById(R.id.act_request_title).setClickable(false);
		}

		@Override
		protected VkontakteException doInBackground(Void... params) {
			VkontakteException error = null;

			try {
				if (mAccept) {
					// If this call throws, setResult is skipped and the result stays cancelled.
					mApp.getVkApi().addFriend(mVkId);
					// Only an accepted request (type 2) makes a friend locally; any accepted add
					// reports OK.
					if (mVkType == 2) {
						// Type 3 is the type PickContactActivity lists, and 6 is the lowest rate
						// that gets letter sections there.
						ProfileAdapter.updateTypeAndRate(RequestActivity.this,
								mVkId,
								3,
								6);
					}
					setResult(RESULT_OK);
				} else {
					mApp.getVkApi().deleteFriend(mVkId);
					// The local row is deleted only after the remote delete succeeds.
					ProfileAdapter.delete(RequestActivity.this, mVkId);
					setResult(RESULT_OK);
				}
			} catch (VkontakteException e) {
				error = e;
			}
			return error;
		}

		@Override
		protected void onPostExecute(VkontakteException result) {
			// Finishes whether or not the call failed, after showing the error of a failed one.
			if (result != null) {
				onProcessResult(result);
			}
			finish();
		}
	}
}
