/*
 * Common base for the app's activities. On create it keeps the application object and screen
 * density, it reports resume and pause to the application's running flag, and on destroy it
 * cancels pending file loads for mLoaderHandler when a subclass has set one. It acts as the
 * ICaptcha callback, creating the captcha dialog on request and storing whatever Captcha is handed
 * to setCaptcha. Fonts are loaded lazily into static fields shared by all instances.
 * ProcessLoaderTask starts a process by id and polls it off the UI thread, and setAvatar shows a
 * density-appropriate avatar from the file cache or requests its download.
 */
package com.velvevo.vkmessager;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvevo.common.utils.FileLoader;
import com.velvevo.vkmessager.api.Captcha;
import com.velvevo.vkmessager.api.VkontakteAPI;
import com.velvevo.vkmessager.api.VkontakteException;
import com.velvevo.vkmessager.api.data.IProfile;
import com.velvevo.vkmessager.api.engine.Process;
import com.velvevo.vkmessager.api.engine.Process.ResultInfo;
import com.velvevo.vkmessager.api.engine.ProcessManager;
import com.velvevo.vkmessager.ui.CaptchaDialog;
import com.velvevo.vkmessager.ui.OperationHandler;

public class BaseActivity extends Activity implements OperationHandler.ICaptcha {
    @SuppressWarnings("unused")
	private static final String TAG = "BaseActivity";

    /**
     * API level 11, compared against Build.VERSION.SDK_INT in setNormalTypeface.
     */
    private static final int VERSION_CODE_HONEYCOMB = 11;

    /** How avatars load: kept as filtered PNGs beside their originals and handed back decoded. */
    protected static final int AVATAR_FLAGS = FileLoader.FLAG_RETURN_BITMAP | FileLoader.FLAG_CONVER_TO_PNG
	    | FileLoader.FLAG_APPLY_FILTER | FileLoader.FLAG_KEEP_ORIGINAL;
    
    protected VKMessagerApp mApp;
    protected int mDensityDpi;
    protected float mDensity;
    /**
     * Null unless a subclass assigns it; onDestroy cancels loads only when it is set, and
     * setAvatar passes it to loadFile as it is.
     */
    protected Handler mLoaderHandler;
    /**
     * Holds the last Captcha passed to setCaptcha, read back through getCaptcha.
     */
    protected Captcha mCaptcha;

    /**
     * Static, so a font read from assets once is reused by every activity in the process.
     */
    private static Typeface sTypefaceBold;
    private static Typeface sTypefaceNormal;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	mApp = (VKMessagerApp) getApplication();

	DisplayMetrics dm = getResources().getDisplayMetrics();
	mDensityDpi = dm.densityDpi;
	mDensity = dm.density;
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	if (mLoaderHandler != null)
	    mApp.getFileLoader().resetLoading(mLoaderHandler);
    }

    @Override
    protected void onResume() {
	mApp.setRunning(true);
	super.onResume();
    }

    @Override
    protected void onPause() {
    	mApp.setRunning(false);
    	super.onPause();    	      
    }
    
    public void onTitleClick(View v) {
	finish();
    }

    public VkontakteAPI getVkApi() {
	return mApp.getVkApi();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	Log.d(TAG, "onCreateDialog #" + id);

    	switch(id) {
    	// Only the captcha dialog id is handled here, with this activity passed as both the
    	// context and the captcha callback.
    	case CaptchaDialog.DIALOG_CAPTCHA:
    		return new CaptchaDialog(this, this);    		
    	}
    	return super.onCreateDialog(id);
    }
    
    protected final void onProcessResult(VkontakteException ve) {
    	// This activity goes in as the ICaptcha handler, so a captcha raised by the error can
    	// reach setCaptcha and the dialog above.
    	OperationHandler.onProcessResult(this, ve, this);
    }

    @Override
    public void setCaptcha(Captcha captcha) {
    	mCaptcha = captcha;
    }
    
    public Captcha getCaptcha() {
    	return mCaptcha;
    }
    
    /**
     * Empty hooks that subclasses override to react to captcha entry or to a repeat request.
     */
    public void onCaptchaEntred() {}
    
    public void onRepeatOperation() {}
    
    protected Typeface getBoldTypeface() {
    	if (sTypefaceBold == null)
    		sTypefaceBold = Typeface.createFromAsset(getAssets(), "fonts/MyriadPro_Bold.ttf");
    	
    	return sTypefaceBold;
    }

    protected Typeface getNormalTypeface() {
    	if (sTypefaceNormal == null)
    		sTypefaceNormal = Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf");
    	
    	return sTypefaceNormal;
    }

    public void setBoldTypeface(TextView ...views) {
    	Typeface bold = getBoldTypeface();
    	if (bold != null)
        	for(TextView view : views)
        		view.setTypeface(bold, Typeface.BOLD);    	
    }
    
    // The custom normal font is applied only on pre-Honeycomb devices
    public void setNormalTypeface(TextView ...views) {
    	if (Build.VERSION.SDK_INT >= VERSION_CODE_HONEYCOMB)
    		return;
    	
    	Typeface normal = getNormalTypeface();
    	if (normal != null)
        	for(TextView view : views)
        		view.setTypeface(normal);    	
    }
    
    protected class ProcessLoaderTask extends
	    AsyncTask<Integer, ResultInfo, ResultInfo> {
	@Override
	protected ResultInfo doInBackground(Integer... params) {
	    // Only params[0], the process id, is read; any further arguments are ignored.
	    int pid = params[0];
	    Log.i(TAG, "[TASK] start pid="+pid);
	    ResultInfo ri = new ResultInfo();
	    ProcessManager pm = mApp.getProcessManager();
	    pm.startProcess(pid);
	    // Polls until the process reports RESULT_FINISHED; each pass publishes the same ResultInfo
	    // instance, so consumers see it being reused and overwritten.
	    while (pm.getProcessResult(pid, ri) != Process.RESULT_FINISHED) {
	    	// If the activity is finishing, polling stops early and the partly filled ResultInfo
	    	// is returned instead of a finished one.
	    	if (isFinishing())
	    		break;
	    	Log.i(TAG, "[TASK] process pid="+pid);
	    	publishProgress(ri);
	    }
	    Log.i(TAG, "[TASK] stop pid="+pid);
	    return ri;
	}
    }

    protected void setAvatar(ImageView imageView, IProfile profile) {
	String fileName;
	// Below high density the smaller rec photo is used, otherwise the medium one; the file name
	// must match the URL requested below.
	if (mDensityDpi < DisplayMetrics.DENSITY_HIGH)
	    fileName = profile.getPhotoRecFileName();
	else
	    fileName = profile.getPhotoMedFileName();

	// The tag records which file the view now expects, so a late download result can be checked
	// against it.
	imageView.setTag(fileName);

	Drawable oldDrawable = imageView.getDrawable();
	
	// Clearing the old drawable's callback keeps it from holding a reference to this view after
	// replacement.
	if (oldDrawable != null)
	    oldDrawable.setCallback(null);

	// These two file names map to bundled drawables and are never fetched.
	if (fileName.equals("camera_c.gif"))
	    imageView.setImageResource(R.drawable.contact_no_photo);
	else if (fileName.equals("contact_info.png"))
	    imageView.setImageResource(R.drawable.contact_info);
	else {
	    FileLoader fileLoader = mApp.getFileLoader();

	    // The cache path is concatenated directly with the name, so getCacheDirPath must end with
	    // a separator.
	    Bitmap bitmap = BitmapFactory.decodeFile(fileLoader.getCacheDirPath()
		    + fileName);

	    // Cache miss: show the placeholder now and have the loader fetch the same-density URL
	    // under this file name, filling the view later.
	    if (bitmap == null) {
		imageView.setImageResource(R.drawable.contact_no_photo);

		if (mDensityDpi < DisplayMetrics.DENSITY_HIGH) {
		    fileLoader.loadFile(profile.getPhotoRec(), fileName,
			    mLoaderHandler, imageView, AVATAR_FLAGS);
		} else {
		    fileLoader.loadFile(profile.getPhotoMedRec(), fileName,
			    mLoaderHandler, imageView, AVATAR_FLAGS);
		}
	    } else
		imageView.setImageBitmap(bitmap);
	}
    }
}
