/*
 * Base for activities that list profiles with avatars. Decoded avatars go into an in-memory cache
 * of at most 100 bitmaps, with a queue holding names newest first, and both are cleared on pause.
 * While the list scrolls, queued downloads are cancelled and no new ones start. When it goes idle
 * the list is redrawn, so setAvatar runs again for the visible rows. Downloaded bitmaps arrive
 * through ImageHandler, which caches them and binds each one only if its view still expects that
 * file.
 */
package com.velvevo.vkmessager;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvevo.common.utils.FileLoader;
import com.velvevo.common.views.ProgressBarVk;
import com.velvevo.common.views.RefreshListView;
import com.velvevo.vkmessager.api.data.IProfile;

import java.util.HashMap;
import java.util.LinkedList;

public class BaseProfileListActivity extends BaseActivity {
    @SuppressWarnings("unused")
	private static final String TAG = "BaseProfileListActivity";

    private static final int MAX_CACHE_SIZE = 100;

    protected FileLoader mFileLoader;
    protected RefreshListView mListView;
    protected BaseOnScrollStateListner mOnScrollStateListner = new BaseOnScrollStateListner();

    /**
     * 50 is only the initial map capacity; the real bound is kept by addBitmapToCache through the
     * queue.
     */
    private HashMap<String, Bitmap> mAvatarCache = new HashMap<String, Bitmap>(
	    50);
    private LinkedList<String> mAvatarCacheQueue = new LinkedList<String>();

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	mFileLoader = mApp.getFileLoader();
    	// Created here, so BaseActivity.onDestroy can cancel this handler's loads.
    	mLoaderHandler = new ImageHandler();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();

    	// mListView is used here, so a subclass must assign it during its own onCreate.
    	mListView.setOnScrollIdleListner(mOnScrollStateListner);
    }

    @Override
    protected void onPause() {
    	super.onPause();

    	// Dropping the cache on pause releases the bitmap references; setAvatar decodes them again
    	// from the file cache after resume.
    	clearAvatarCache();
    }
    
    protected void clearAvatarCache() {
		mAvatarCache.clear();
		mAvatarCacheQueue.clear();
    }
    
    private void addBitmapToCache(String fileName, Bitmap bitmap) {
	// Once 100 names are queued, the oldest inserted is evicted, so the 101st add removes the
	// first name added. Cache hits do not reorder the queue, and a name added twice sits twice in
	// the queue but once in the map.
	if (mAvatarCacheQueue.size() == MAX_CACHE_SIZE)
	    mAvatarCache.remove(mAvatarCacheQueue.removeLast());
	
	mAvatarCacheQueue.addFirst(fileName);
	mAvatarCache.put(fileName, bitmap);
    }
    
    public View setContactViewCache(View view) {
	// Looks up each row widget once and stores them in a ViewCache set as the view's tag, with
	// bold type applied to the section and name.
	ViewCache holder = new ViewCache();
	
	holder.mSection = (TextView) view
		.findViewById(R.id.contact_section);
	holder.mIcon = (ImageView) view.findViewById(R.id.contact_icon);
	holder.mName = (TextView) view.findViewById(R.id.contact_name);
	holder.mOnline = (ImageView) view.findViewById(R.id.contact_online);
	holder.mDelete = (ProgressBarVk) view.findViewById(R.id.contact_delete);

	setBoldTypeface(holder.mSection, holder.mName);
	
	view.setTag(holder);
	
	return view;
    }
    
    @Override
    protected void setAvatar(ImageView imageView, IProfile profile) {
	String fileName;
	if (mDensityDpi < DisplayMetrics.DENSITY_HIGH)
	    fileName = profile.getPhotoRecFileName();
	else
	    fileName = profile.getPhotoMedFileName();

	imageView.setTag(fileName);

	Drawable oldDrawable = imageView.getDrawable();
	
	if (oldDrawable != null)
	    oldDrawable.setCallback(null);

	if (fileName.equals("camera_c.gif"))
	    imageView.setImageResource(R.drawable.contact_no_photo);
	else if (fileName.equals("contact_info.png"))
	    imageView.setImageResource(R.drawable.contact_info);
	else {
	    Bitmap bitmap = mAvatarCache.get(fileName);
	    // A recycled bitmap counts as a miss and is decoded from disk again.
	    if (bitmap != null && !bitmap.isRecycled())
		imageView.setImageBitmap(bitmap);
	    else {
		boolean isListScrolling = mListView.isScrolling();
		// While scrolling with downloads still running, even the disk decode is skipped; the idle
		// listener's redraw binds the row later.
		if (isListScrolling && mFileLoader.isWorking())
		    imageView.setImageResource(R.drawable.contact_no_photo);
		else {
		    bitmap = BitmapFactory.decodeFile(mFileLoader.getCacheDirPath() + fileName);

		    if (bitmap == null) {
			imageView.setImageResource(R.drawable.contact_no_photo);

			// Downloads start only when the list is still; while scrolling with an idle loader,
			// only a disk hit is shown.
			if (!isListScrolling) {
			    if (mDensityDpi < DisplayMetrics.DENSITY_HIGH) {
				mFileLoader.loadFile(profile.getPhotoRec(), fileName,
					mLoaderHandler, imageView, AVATAR_FLAGS);
			    } else {
					mFileLoader.loadFile(profile.getPhotoMedRec(), fileName,
							mLoaderHandler, imageView, AVATAR_FLAGS);
			    }
			}
		    } else {
			addBitmapToCache(fileName, bitmap);
			imageView.setImageBitmap(bitmap);
		    }
		}
	    }
	}
    }
    
    protected class BaseOnScrollStateListner implements RefreshListView.OnScrollStateListner {
    	@Override
    	public void onIdleState() {
    		// Rebinds the visible rows now that loading is allowed again, replacing placeholders
    		// with real avatars.
    		mListView.notifyDataSetChanged();
    	}

    	@Override
    	public void onScollingState() {
    		// Cancels this activity's queued loads as soon as scrolling begins.
    		mFileLoader.resetLoading(mLoaderHandler);
    	}
    }
        
    protected class ImageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			System.out.println("!!!!!!!!!handleMessage#"+msg.what);
			if (msg.what == FileLoader.MESSAGE_LOAD_FINISHED
					|| msg.what == FileLoader.MESSAGE_ALREADY_LOADED) {
				FileLoader.FileItem fileItem = (FileLoader.FileItem) msg.obj;
	
				if (fileItem.mBitmap != null) {
					// Cached within the cap either way; while scrolling that is all, for the rows
					// bound when the list is idle again.
					addBitmapToCache(fileItem.mFileName, fileItem.mBitmap);
					if (!mListView.isScrolling()) {
						ImageView imageView = (ImageView) fileItem.mData;
						// The row may have been reused for another profile. Then the tag differs,
						// and the list is redrawn so the current row takes its bitmap from the
						// cache.
						if (fileItem.mFileName.equals(imageView.getTag())) {
							imageView.setImageBitmap(fileItem.mBitmap);
						} else {
							Log.i(TAG, "ListView.notifyDataSetChanged()");
							mListView.notifyDataSetChanged();
						}
					}
				}
			}
		}
    }

    /**
     * Row holder filled by setContactViewCache and kept in the row view's tag.
     */
    protected class ViewCache {
	public TextView mSection;
	public ImageView mIcon;
	public TextView mName;
	public ProgressBarVk mDelete;
	public TextView mContactName;
	public ImageView mOnline;
    }
}
