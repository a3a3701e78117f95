/*
 * Loads the video whose id comes from the intent on a background task, then opens its player URL
 * in a WebView. A progress view shows from each load until the page finishes or the load fails,
 * and a failure is handed to onProcessResult. The refresh menu item starts the same load again.
 */
package com.velvevo.vkmessager;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvevo.vkmessager.api.VkontakteException;
import com.velvevo.vkmessager.api.data.Video;

/**
 * Plays a video attachment: loads the video named by the "load_first" extra ("owner_vid") and
 * shows its player page.
 */
public class VKVideoActivity extends BaseActivity {

	public static final String EXTRA_VIDEO = "load_first";

	private WebView mWebView;
	private View mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		mProgress = findViewById(R.id.video_load_progress);
		mWebView = (WebView) findViewById(R.id.webview_video_activity);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				mProgress.setVisibility(View.GONE);
			}
		});
		loadVideo();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.video_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_refresh) {
			loadVideo();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void loadVideo() {
		mProgress.setVisibility(View.VISIBLE);
		// Each call starts a new task, so a refresh during a load runs two requests.
		new VideoLoaderTask().execute(getIntent().getStringExtra(EXTRA_VIDEO));
	}

	private class VideoLoaderTask extends AsyncTask<String, Void, Object> {

		/** Gives the Video, or the VkontakteException that stopped it. */
		@Override
		protected Object doInBackground(String... params) {
			try {
				// The exception is returned instead of thrown so that onPostExecute, on the main
				// thread, can tell the two results apart by type.
				return getVkApi().getVideo(params[0]);
			} catch (VkontakteException e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			// The task may end after the activity is closing; its views are then left alone.
			if (isFinishing()) {
				return;
			}
			if (result instanceof VkontakteException) {
				mProgress.setVisibility(View.GONE);
				onProcessResult((VkontakteException) result);
			} else {
				mWebView.loadUrl(((Video) result).mPlayer);
			}
		}
	}
}
