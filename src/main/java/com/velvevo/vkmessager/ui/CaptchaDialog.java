/*
 * Shows the captcha image the server asked for and collects the user's answer. The activity owns
 * the Captcha object, and the dialog reads it each time it is shown. Each show clears the input
 * and starts a download of the image through the application's FileLoader, whose handler replaces
 * the progress indicator with the bitmap. Accept writes the typed text into that Captcha as its
 * key and then calls the activity back.
 */
package com.velvevo.vkmessager.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvevo.common.utils.FileLoader;
import com.velvevo.common.views.ProgressBarVk;
import com.velvevo.vkmessager.BaseActivity;
import com.velvevo.vkmessager.R;
import com.velvevo.vkmessager.VKMessagerApp;
import com.velvevo.vkmessager.api.Captcha;

import java.io.File;

public final class CaptchaDialog extends Dialog {
	
	public static final String TAG = "CaptchaDialog";
	
	/**
	 * Dialog id passed to Activity.showDialog; OperationHandler uses it when the server returns
	 * error 14.
	 */
	public static final int DIALOG_CAPTCHA = 111;

	private ImageView mCaptchaImage;

	private ProgressBarVk mCaptchaProgress;

	private final EditText mEditText;

	private final Button mButtonCancel;

	private final Button mButtonAccept;

	private final TextView mTxtTitle;

	private BaseActivity mActivity;

	private LoaderHandler mLoaderHandler;

	public CaptchaDialog(Context context, BaseActivity activity) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mActivity = activity;

		setContentView(R.layout.dialog_captcha);

		setCancelable(true);

		mTxtTitle = (TextView) findViewById(R.id.txt_captcha_title);
		mCaptchaProgress = (ProgressBarVk) findViewById(R.id.captcha_progress);
		mButtonAccept = (Button) findViewById(R.id.captcha_button_accept);
		mButtonCancel = (Button) findViewById(R.id.captcha_button_cancel);
		mEditText = (EditText) findViewById(R.id.captcha_code);
		mCaptchaImage = (ImageView) findViewById(R.id.image_captcha);

		mButtonAccept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The key is set before the callback, so the activity already has the answer when
				// onCaptchaEntred runs.
				mActivity.getCaptcha().setKey(mEditText.getText().toString());

				dismiss();
				mActivity.onCaptchaEntred();
			}
		});

		// Accept stays disabled until at least one character is typed.
		mButtonAccept.setEnabled(false);

		mButtonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				mButtonAccept.setEnabled(mEditText.getText().length() > 0);
			}
		});

		mActivity.setNormalTypeface(mEditText);
		mActivity.setBoldTypeface(mButtonCancel, mButtonAccept, mTxtTitle);

	}

	@Override
	protected void onStart() {
		super.onStart();

		// onStart runs on every show, so old text and the previous image are cleared and the
		// progress indicator is shown again.
		mEditText.setText("");
		mButtonAccept.setEnabled(false);
		mCaptchaImage.setVisibility(View.GONE);
		mCaptchaProgress.setVisibility(View.VISIBLE);

		Captcha captcha = mActivity.getCaptcha();

		// The handler is created once, on the thread that first starts the dialog, and is then
		// reused for later downloads.
		if (mLoaderHandler == null) {
			mLoaderHandler = new LoaderHandler();
		}
		
		if (captcha != null) {			
			String imgUrl = mActivity.getCaptcha().getCaptureImg();
			
			// If there is no captcha or its image URL is empty, nothing is loaded and the progress
			// indicator stays visible.
			if(!TextUtils.isEmpty(imgUrl)) {
				// The file is named after the last path segment of the URL. Any copy already in
				// the cache directory under that name is deleted before loading.
				String filename = Uri.parse(imgUrl).getLastPathSegment();
				File file = new File(FileLoader.getCacheDir(mActivity), filename);
				if(file.exists()) file.delete();
				FileLoader fileLoader = ((VKMessagerApp) mActivity.getApplication()).getFileLoader();
				fileLoader.loadFile(imgUrl, filename, mLoaderHandler, null, FileLoader.FLAG_RETURN_BITMAP);
			}
		}
	}

	private class LoaderHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Message codes other than the two below are ignored, and the progress indicator
			// stays.
			Log.e(TAG, "handleMessage " + msg.what);
			// the image is available
			if (msg.what == FileLoader.MESSAGE_LOAD_FINISHED
					|| msg.what == FileLoader.MESSAGE_ALREADY_LOADED) {
				Log.e(TAG, "MESSAGE_LOAD_FINISHED");
				
				FileLoader.FileItem item = (FileLoader.FileItem) msg.obj;
				
				setCaptchaImage(item.mBitmap);
			}
		}
	}

	private void setCaptchaImage(final Bitmap bitmap) {
		// The update is posted to the image view, so it runs on the UI thread whichever thread
		// delivered the bitmap.
		mCaptchaImage.post(new Runnable() {

			@Override
			public void run() {
				mCaptchaImage.setVisibility(View.VISIBLE);
				mCaptchaImage.setImageBitmap(bitmap);
				mCaptchaImage.invalidate();
				mCaptchaProgress.setVisibility(View.GONE);
			}
		});
	}
}
