/*
 * Shows a swipeable gallery of images whose URLs come from the launching intent, opening at the
 * entry that equals the start URL. For each row, the adapter tags the image view with the file
 * name derived from the URL and first tries to decode that file from the loader's cache directory.
 * On a miss it shows a progress bar and asks the file loader to fetch the file, passing along the
 * row view and the handler. The handler matches each reply to its row by that tag, so a row reused
 * for another URL in the meantime never shows the wrong image.
 */
package com.velvevo.vkmessager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import com.velvevo.common.utils.FileLoader;
import com.velvevo.common.views.ImageViewTouch;
import com.velvevo.common.views.InfiniteGallery;

public class PhotoGalleryActivity extends BaseActivity {
	private static final String TAG = "PhotoGalleryActivity";
	protected FileLoader mFileLoader;
	private InfiniteGallery mGalleryView;

	public static final String EXTRA_URLS = "urls";
	public static final String EXTRA_URL_START = "start";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mFileLoader = mApp.getFileLoader();
		// Assigned before the adapter is attached, because every load request from getView carries
		// this handler.
		mLoaderHandler = new ImageHandler();

		setContentView(R.layout.activity_gallery);
		mGalleryView = (InfiniteGallery) findViewById(R.id.media_gallery);

		final Intent intent = getIntent();
		// The loop below reads this array's length with no null check, so the intent must carry
		// EXTRA_URLS.
		final String[] mediaurls = intent.getStringArrayExtra(EXTRA_URLS);
		final String start = intent.getStringExtra(EXTRA_URL_START);

		final ImageAdapter adapter = new ImageAdapter(mediaurls);
		mGalleryView.setAdapter(adapter);

		// The loop does not stop at the first match, so with duplicate URLs the last one wins: for
		// urls [a, b, a] and start a, the selection ends at position 2. An absent start matches
		// only a null entry, because TextUtils.equals treats two nulls as equal.
		for (int i = 0; i < mediaurls.length; i++) {
			if (TextUtils.equals(mediaurls[i], start)) {
				mGalleryView.setSelectedPositionInt(i);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mGalleryView.clearCache();
	}

	private class ImageAdapter extends ArrayAdapter<String> {
		private LayoutInflater mLayoutInflater;

		public ImageAdapter(String[] items) {
			super(PhotoGalleryActivity.this, 0, items);
			mLayoutInflater = getLayoutInflater();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = newView();
			}
			final String url = getItem(position);
			// Rows come from newView, which stores a ViewCache as the view's tag, so a recycled
			// convertView carries one as well.
			final ViewCache cache = (ViewCache) view.getTag();
			final String name = FileLoader.getFileNameByUrl(url);
			// The file name records which image this row currently wants, and ImageHandler
			// compares a finished load against it.
			cache.mImageView.setTag(name);

			final Drawable d = cache.mImageView.getDrawable();
			if (d != null) {
				// Detaches the old drawable from this view before the row is reused for another
				// image.
				d.setCallback(null);
			}
			// The path joins the cache directory and the file name directly. decodeFile returns
			// null when the file is absent or cannot be decoded, and either case triggers a
			// download.
			final Bitmap btm = BitmapFactory.decodeFile(mFileLoader.getCacheDirPath() + name);
			if (btm == null) {
				cache.mProgress.setVisibility(View.VISIBLE);
				cache.mImageView.setVisibility(View.GONE);
				// The row view is sent as request data and comes back in the reply's mData, which
				// is where the handler finds its ViewCache.
				mFileLoader.loadFile(url,
						name,
						mLoaderHandler,
						view,
						FileLoader.FLAG_RETURN_BITMAP);
			} else {
				cache.mProgress.setVisibility(View.GONE);
				cache.mImageView.setVisibility(View.VISIBLE);
				cache.mImageView.setImageBitmapReset(btm, true);
			}
			return view;
		}

		/**
		 * Inflates a row and stores its progress bar and image view in a ViewCache tag, so that
		 * getView and the handler avoid repeated lookups.
		 */
		public View newView() {
			final View view = mLayoutInflater.inflate(R.layout.item_gallery, null);

			final ViewCache cache = new ViewCache();
			cache.mProgress = (ProgressBar) view.findViewById(R.id.gallery_progress);
			cache.mImageView = (ImageViewTouch) view.findViewById(R.id.gallery_image_view);
			view.setTag(cache);
			return view;
		}

		public class ViewCache {
			ImageViewTouch mImageView;
			ProgressBar mProgress;
		}
	}

	/**
	 * Gets the loaded and already-loaded replies. A bitmap is shown only if its row still carries the
	 * same file name. Otherwise it is recycled, because no view will ever hold it.
	 */
	private static class ImageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == FileLoader.MESSAGE_LOAD_FINISHED || msg.what == FileLoader.MESSAGE_ALREADY_LOADED) {
				final FileLoader.FileItem res = (FileLoader.FileItem) msg.obj;
				if (res.mBitmap != null) {
					// The view passed as data in loadFile is the whole row, and its ViewCache tag
					// leads to the image view whose tag is checked below.
					final View parent = (View) res.mData;
					final ImageAdapter.ViewCache cache = (ImageAdapter.ViewCache) parent.getTag();
					final String tag = (String) cache.mImageView.getTag();
					// Only show the bitmap if the view still belongs to the same file
					if (res.mFileName.equals(tag)) {
						cache.mProgress.setVisibility(View.GONE);
						cache.mImageView.setVisibility(View.VISIBLE);
						cache.mImageView.setImageBitmap(res.mBitmap);
					} else {
						Log.i(TAG, "Recycle bitmap");
						res.mBitmap.recycle();
					}
				}
			}
		}
	}
}
