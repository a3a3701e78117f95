/*
 * Shows a single profile avatar. initVkAvatar decodes it from the file cache under the name
 * derived from its URL. On a miss it installs a fresh ImageHandler as mLoaderHandler and asks the
 * FileLoader to fetch the bitmap. The handler then sets the bitmap on the view that travelled with
 * the request.
 */
package com.velvevo.vkmessager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.velvevo.common.utils.FileLoader;

public class BaseProfileActivity extends BaseActivity {
	protected void initVkAvatar(String url, View imageView) {
    	FileLoader fileLoader = mApp.getFileLoader();
    	String fileName = FileLoader.getFileNameByUrl(url);
    	
    	Bitmap bitmap = BitmapFactory.decodeFile(fileLoader.getCacheDirPath()
    			+ fileName);
    	
		if (bitmap == null) {
			// Each cache miss replaces mLoaderHandler, so BaseActivity.onDestroy cancels loads
			// only for the latest handler.
			mLoaderHandler = new ImageHandler();
			fileLoader.loadFile(url, fileName, mLoaderHandler, imageView,
					FileLoader.FLAG_RETURN_BITMAP);
		} else
			((ImageView)imageView).setImageBitmap(bitmap);
    }
	
	protected class ImageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Both replies carry a FileItem whose mData is the target ImageView.
			if (msg.what == FileLoader.MESSAGE_LOAD_FINISHED
					|| msg.what == FileLoader.MESSAGE_ALREADY_LOADED) {
				FileLoader.FileItem fileItem = (FileLoader.FileItem) msg.obj;
				ImageView imageView = (ImageView) fileItem.mData;
				if (fileItem.mBitmap != null) {
					imageView.setImageBitmap(fileItem.mBitmap);
					imageView.invalidate();
				}
			}
		}
	}
}
