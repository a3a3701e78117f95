/*
 * Downloads URLs into an app cache directory on two background threads and reports outcomes to
 * caller Handlers. loadFile posts a FileItem to a Looper thread (HandlerTask with LoaderHandler),
 * which passes it to LoaderTask. LoaderTask keeps a bounded FIFO queue plus a map keyed by file
 * name, sleeps while empty, and loads one item at a time, saving either the raw stream or a PNG
 * re-encoding, optionally masked by a drawable alpha filter. When an item ends, its Handler, if
 * set, receives a MESSAGE_ code with the FileItem as obj. The masks and the cache directory are
 * static, so all instances share them.
 */
package com.velvevo.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.velvevo.utils.api.HttpConnector;
import com.velvevo.vkmessager.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FileLoader {

  // Return the decoded bitmap
  public static final int FLAG_RETURN_BITMAP = 1;
  // Re-create specified file
  public static final int FLAG_FILE_RECREATE = 1 << 1;
  // Convert to PNG
  public static final int FLAG_CONVER_TO_PNG = 1 << 2;
  /**
   * Replaces the alpha of the PNG with the mask for its size; see applyBitmapFilter.
   */
  public static final int FLAG_APPLY_FILTER = 1 << 3;
  /**
   * Also stores the raw download under the URL's last segment and decodes from it; see
   * loadBitampImage.
   */
  public static final int FLAG_KEEP_ORIGINAL = 1 << 4;
  
  /**
   * The MESSAGE_ values go in the what field of messages sent to the item's Handler, with the
   * FileItem as obj.
   */
  public static final int MESSAGE_LOAD_FINISHED = 1;

  public static final int MESSAGE_ALREADY_LOADED = 2;

  /**
   * FILE_ERROR means the cache file could not be created; LOADING_ERROR means the download, decode
   * or write failed.
   */
  public static final int MESSAGE_FILE_ERROR = 3;

  public static final int MESSAGE_LOADING_ERROR = 4;

  /**
   * Path to files cache dir (with /)
   */
  private String mCacheDirPath;

  private File mCacheDir;

  /**
   * Http connector
   */
  private HttpConnector mConn;

  private Context mContext;

  /**
   * mLoaderHandler exists only once this thread has run, so loadFile can return false right after
   * construction.
   */
  private HandlerTask mHandlerTask = new HandlerTask();
  private LoaderHandler mLoaderHandler;

  private LoaderTask mTask;

  /**
   * Shared by all instances. A null result is not kept, so later calls look it up again.
   */
  private static File sCacheDir;

  private static class FilterColor{
  int x,y,color;
    public FilterColor(int x,int y,int c){
      this.x=x;this.y=y;this.color=c;
    }
  }
  /**
   * Masks are loaded lazily and kept for the life of the process. Each entry stores the column in
   * x and the row in y.
   */
  private static LinkedList<FilterColor> sFilter50,sFilter100;
  
  private static final String TAG = "FileLoader";

  /**
   * The trailing slash lets finishRequest build a path by appending a file name.
   */
  public FileLoader(Context context, HttpConnector conn) {
    mConn = conn;
    mTask = new LoaderTask();
    mTask.start();
    mHandlerTask.start();
    mContext = context;
    mCacheDir = getCacheDir(mContext);
    if(mCacheDir != null){
      mCacheDirPath = mCacheDir.getAbsolutePath();
      if (!mCacheDirPath.endsWith("/")) {
        mCacheDirPath += "/";
      }
    }
  }

  /**
   * True while an item is queued or loading. Entries leave the map only through finishRequest,
   * removeItems, eviction or clear.
   */
  public boolean isWorking() {
    return mTask.mLinkMap.size() > 0;
  }

  public String getCacheDirPath() {
    return mCacheDirPath;
  }

  /**
   * One request, keyed by mFileName. A later request for the same name may replace mHandler and
   * mData. mBitmap is filled only under FLAG_RETURN_BITMAP.
   */
  public class FileItem {
    public String mUrl;

    public String mFileName;

    public Handler mHandler;

    public Object mData;
    
    public Bitmap mBitmap;
    
    public int mFlags;

    FileItem(String url, String filename, Handler handler, Object data,int flags) {
      mUrl = url;
      mFileName = filename;
      mHandler = handler;
      mData = data;
      mFlags = flags;
    }
  }

  /**
   * Builds the handler on this thread's Looper, so requests are handled one at a time and in
   * posting order.
   */
  private class HandlerTask extends Thread {

    @Override
    public void run() {
      Looper.prepare();
      mLoaderHandler = new LoaderHandler();
      Log.i(TAG, "ready");
      Looper.loop();
      mHandlerTask = null;
    }
  }

  /**
   * All addItem and removeItems calls pass through this single thread, but they still run
   * alongside LoaderTask's polling, which is why the queue and map are concurrent collections.
   */
  private class LoaderHandler extends Handler {
    public static final int MESSAGE_LOAD_FILE = 1;

    public static final int MESSAGE_LOAD_RESET = 2;

    public static final int MESSAGE_RELEASE = 3;

    @Override
    public void handleMessage(Message msg) {
      if (msg.what == MESSAGE_LOAD_FILE) {
        FileItem item = (FileItem) msg.obj;

        if (mTask.addItem(item)) {
          Log.i(TAG, "Added to queue " + item.mUrl);
        } else {
          Log.i(TAG, "Already exists " + item.mUrl);
        }

      } else if (msg.what == MESSAGE_LOAD_RESET) {
        mTask.removeItems((Handler) msg.obj);
      } else if (msg.what == MESSAGE_RELEASE) {
        Looper.myLooper().quit();
      }
    }
  }

  private class LoaderTask extends Thread {
    private FileItem mCurrentItem;

    private boolean isAlive = true;

    private ConcurrentLinkedQueue<FileItem> mQueue;

    private ConcurrentHashMap<String, FileItem> mLinkMap;

    private static final int MAX_QUEUE_SIZE = 10;

    public LoaderTask() {
      mQueue = new ConcurrentLinkedQueue<FileItem>();
      // Sized for the queue limit, with a concurrency level of two for the handler thread and the
      // loader thread.
      mLinkMap = new ConcurrentHashMap<String, FileItem>(MAX_QUEUE_SIZE, 1.0f, 2);
    }

    /**
     * A duplicate file name, even one that is loading now, only takes the new handler and data, so
     * only the latest requester is told. The first request's URL and flags stay. Returns true only
     * when a new queue entry is made.
     */
    public boolean addItem(FileItem item) {
      boolean createTask = false;

      if (item != null) {
        FileItem existItem = mLinkMap.get(item.mFileName);

        if (existItem != null) {
          existItem.mHandler = item.mHandler;
          existItem.mData = item.mData;
        } else {

          mLinkMap.put(item.mFileName, item);

          // Drop the oldest queued item when the queue is full
          if (mQueue.size() == MAX_QUEUE_SIZE) {
            // The evicted item receives no message.
            mLinkMap.remove(mQueue.poll().mFileName);
          }
          mQueue.add(item);

          // notify must hold the same monitor that run waits on.
          synchronized (this) {
            try {
              notify();
            } catch (Exception e) {
            }
          }
          createTask = true;
        }
      }
      return createTask;
    }

    /**
     * Matches by Handler identity and touches only queued items; the item currently loading still
     * reports to its handler.
     */
    public void removeItems(Handler handler) {
      Iterator<FileItem> iterator = mQueue.iterator();
      while (iterator.hasNext()) {
        FileItem item = iterator.next();
        if (item.mHandler == handler) {
          mLinkMap.remove(item.mFileName);
          iterator.remove();
        }
      }
    }

    @Override
    public void run() {
      Log.i(TAG, "loader task is ready");
      while (isAlive) {
        try {
          mCurrentItem = mQueue.poll();
        } catch (Exception e) {
          mCurrentItem = null;
        }
        if (mCurrentItem == null) {
          // The queue is checked again under the lock that addItem notifies with, so an item added
          // after the poll above is not slept through.
          synchronized (this) {
            try {
              if (mQueue.isEmpty() && isAlive) {
                wait();
              }
            } catch (Exception e) {
            }
          }

        } else if (isAlive) {
          Log.i(TAG, "loading url=" + mCurrentItem.mUrl);
          // A null file has already been reported as ALREADY_LOADED or FILE_ERROR, so the loop
          // moves on without sending another message.
          File file = createFile(mCurrentItem.mFileName);

          if (file == null) {
            continue;
          }

          if (isAlive) {
            try {
              if ((mCurrentItem.mFlags & FLAG_CONVER_TO_PNG) == 0) {
                mConn.loadStreamToFile(mCurrentItem.mUrl, file);
              } else {
                Bitmap bm = loadBitampImage();
                // A download that decodes to no bitmap fails like any other; when the original's
                // file could not be made, that error has already been reported.
                if(bm==null) {
                  file.delete();
                  if (mCurrentItem != null) {
                    finishRequest(MESSAGE_LOADING_ERROR);
                  }
                  continue;
                }
                convertToPng(file, bm);
              }
              Log.i(TAG, "loaded url=" + mCurrentItem.mUrl);
              finishRequest(MESSAGE_LOAD_FINISHED);
            } catch (Exception e) {
              // The partial file is removed so that a later request does not find a non-empty file
              // and report ALREADY_LOADED.
              file.delete();
              e.printStackTrace();
              finishRequest(MESSAGE_LOADING_ERROR);
            }
          } else {
            // release arrived during this item, so the file is dropped and the thread exits.
            file.delete();
            break;
          }
        } else {
          break;
        }
      }
    }

    private Bitmap loadBitampImage() throws IOException {
      Bitmap bm = null;
      // With FLAG_KEEP_ORIGINAL the raw download is also saved under its URL's last segment, next
      // to the PNG; an original already cached is decoded without a new download.
      if ((mCurrentItem.mFlags & FLAG_KEEP_ORIGINAL)!=0) {
        String filename = getFileNameByUrl(mCurrentItem.mUrl);
        File file = new File(mCacheDir, filename);
        // A missing or empty original, or FLAG_FILE_RECREATE, triggers a new download. On failure
        // createFile reports the error itself and clears mCurrentItem.
        if (file.length() == 0 || (mCurrentItem.mFlags & FLAG_FILE_RECREATE) != 0) {
          file = createFile(filename);
          if (file == null) {
            return bm;
          }
          mConn.loadStreamToFile(mCurrentItem.mUrl, file);
        }
        bm = BitmapFactory.decodeFile(file.getPath());
      }else{
        bm = mConn.loadBitmap(mCurrentItem.mUrl);
      }
      return bm;
    }
    
    /**
     * Opening the FileOutputStream truncates the file that was just downloaded, so it ends up
     * holding only the PNG. Under FLAG_RETURN_BITMAP the bitmap stays on the item; otherwise it is
     * recycled.
     */
    private void convertToPng(File file, Bitmap bm) throws IOException {
      mConn.loadStreamToFile(mCurrentItem.mUrl, file);
      if((mCurrentItem.mFlags & FLAG_APPLY_FILTER)!=0){
        bm = applyBitmapFilter(mContext,bm);
      }
      FileOutputStream out = new FileOutputStream(file);
      try {
        bm.compress(Bitmap.CompressFormat.PNG, 0, out);
      } finally {
        try {
          out.close();
        } catch (Exception e) {
        }
      }
      if ((mCurrentItem.mFlags & FLAG_RETURN_BITMAP) != 0) {
        mCurrentItem.mBitmap = bm;
      } else {
        bm.recycle();
      }
    }

    /**
     * A non-empty file without FLAG_FILE_RECREATE counts as cached and is reported ALREADY_LOADED.
     * An empty one is treated as an earlier failure and replaced. Reads the flags from
     * mCurrentItem, so a current item must be set.
     */
    private File createFile(String name) {
      Log.i(TAG, "creating...=" + name);
      File result = new File(mCacheDir, name);
      if (result.exists()) {
        if (result.length() != 0 && (mCurrentItem.mFlags & FLAG_FILE_RECREATE) == 0) {
          finishRequest(MESSAGE_ALREADY_LOADED);
          return null;
        } else {
          result.delete();
        }
      }
      try {
        if (!result.createNewFile()) {
          finishRequest(MESSAGE_FILE_ERROR);
          result = null;
        }
      } catch (Exception e) {
        e.printStackTrace();
        finishRequest(MESSAGE_FILE_ERROR);
        result = null;
      }
      return result;
    }

    /**
     * Must be the last step for an item: clearing mCurrentItem and the map entry lets the same
     * name queue again. Success results under FLAG_RETURN_BITMAP without a bitmap, such as raw or
     * already cached files, are decoded from the cache path before sending.
     */
    private void finishRequest(int whatMessage) {
      if (mCurrentItem.mHandler != null) {
        if ((whatMessage == MESSAGE_LOAD_FINISHED || whatMessage == MESSAGE_ALREADY_LOADED)&&(mCurrentItem.mFlags&FLAG_RETURN_BITMAP)!=0) {
          if(mCurrentItem.mBitmap==null){
            mCurrentItem.mBitmap = BitmapFactory.decodeFile(mCacheDirPath + mCurrentItem.mFileName);          
          }
        }
        mCurrentItem.mHandler.sendMessage(Message.obtain(mCurrentItem.mHandler, whatMessage, mCurrentItem));
      }
      mLinkMap.remove(mCurrentItem.mFileName);
      mCurrentItem = null;
    }

    /**
     * The flag is set before notify so that a waiting thread wakes and exits. A load in progress
     * first finishes its current step.
     */
    public void releaseTask() {
      isAlive = false;
      synchronized (this) {
        notify();
      }
    }

    /**
     * Empties the pending work on the caller's thread; the item currently loading continues.
     */
    public void clear() {
      mQueue.clear();
      mLinkMap.clear();
    }
  }

  /**
   * Scans the mask row by row: in a 50-wide mask, index 120 gives x 20 and y 2. Opaque white
   * pixels are skipped.
   */
  private static LinkedList<FilterColor> loadFilter(Context ctx,int mask){
    LinkedList<FilterColor> f  = new LinkedList<FileLoader.FilterColor>();
    Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(),mask);
    int width = bm.getWidth(),height=bm.getHeight();
    int[] mpixels = new int[width*height];
    try{
      bm.getPixels(mpixels,0,width,0,0,width,height);
      // Every non-white mask pixel keeps only its alpha channel
      for(int i=0;i<mpixels.length;i++){
        if(mpixels[i]!=0xFFFFFFFF){
          f.add(new FilterColor(i%width, i/width, mpixels[i]&0xFF000000));
        }
      }
    }finally{
      bm.recycle();
    }
    return f;
  }
  
  /**
   * Only 50x50 and 100x100 have masks, loaded on first use; any other size gets null.
   */
  private static LinkedList<FilterColor> getFilter(Context ctx,int width, int height) {
    LinkedList<FilterColor> f = null;
    if (width == 50 && height == 50) {
      if(sFilter50==null){
        sFilter50 = loadFilter(ctx,R.drawable.mask_50_50);
      }
      f = sFilter50;
    } else if (width == 100 && height == 100) {
      if(sFilter100==null){
        sFilter100 = loadFilter(ctx,R.drawable.mask_100_100);
      }
      f = sFilter100;
    }
    return f;
  }
  /**
   * A bitmap of any other size is first scaled to 100x100. It is then copied into a new ARGB_8888
   * bitmap, and each masked pixel keeps its source RGB with the mask's alpha. The input is
   * recycled in every case, so callers must use the returned bitmap.
   */
  public static Bitmap applyBitmapFilter(Context ctx,Bitmap bitmap) {
      LinkedList<FilterColor> f = getFilter(ctx, bitmap.getWidth(), bitmap.getHeight());
      if(f==null){
        Bitmap old = bitmap;
        bitmap = Bitmap.createScaledBitmap(old, 100, 100, false);
        old.recycle();
        f = getFilter(ctx, 100, 100);
      }      
      Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(),Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(outBitmap);
      c.drawBitmap(bitmap,0,0,null);
      for(FilterColor fc:f){
        outBitmap.setPixel(fc.x,fc.y,(bitmap.getPixel(fc.x,fc.y)&0x00FFFFFF)|fc.color);
      }
      bitmap.recycle();
      return outBitmap;
  }

  public boolean loadFile(String url, String filename, Handler handler, Object data) {
    return loadFile(url, filename, handler, data, 0);
  }
  
  /**
   * false means the request was dropped with no message. true means only that it was posted; it
   * may still be merged into a pending duplicate.
   */
  public boolean loadFile(String url, String filename, Handler handler, Object data,int flags) {

    boolean sent = true;
    if (mLoaderHandler == null) {
      Log.i(TAG, "Handler is null");
      sent = false;
    } else {
      mLoaderHandler.sendMessage(Message.obtain(mLoaderHandler, LoaderHandler.MESSAGE_LOAD_FILE, new FileItem(url,
          filename, handler, data,flags)));
    }
    return sent;
  }

  /**
   * Posted to the handler thread, so it runs after any loadFile calls made before it.
   */
  public void resetLoading(Handler handler) {
    if (mLoaderHandler != null) {
      mLoaderHandler.sendMessage(Message.obtain(mLoaderHandler, LoaderHandler.MESSAGE_LOAD_RESET, handler));
    }
  }

  public void clear() {
    Log.i(TAG, "release");
    mTask.clear();
  }

  /**
   * Afterwards mLoaderHandler is null, so loadFile returns false.
   */
  public void release() {
    Log.i(TAG, "release");
    mTask.releaseTask();
    if (mLoaderHandler != null) {
      mLoaderHandler.sendMessage(Message.obtain(mLoaderHandler, LoaderHandler.MESSAGE_RELEASE));
      mLoaderHandler = null;
    }
  }

  public boolean hasStorage() {
    return mCacheDir != null;
  }

  /**
   * Resolves the directory through the static getCacheDir rather than mCacheDirPath. Throws when
   * the URL has no slash.
   */
  public String getFilePathByUrl(String url) {
    String fileName = getFileNameByUrl(url);
    if (fileName == null) {
      // incorrect file name
      throw new IllegalArgumentException("Wrong url");
    }
    return new StringBuffer(getCacheDir(mContext).getAbsolutePath()).append('/').append(fileName).toString();
  }
  /**
   * "a/b/c.jpg" gives "c.jpg"; a trailing slash gives an empty name; no slash gives null.
   */
  public static String getFileNameByUrl(String url) {
    if (TextUtils.isEmpty(url)) {
      // incorrect url
      throw new IllegalArgumentException("Empty url");
    }
    int index = url.lastIndexOf('/');
    return index == -1 ? null : new String(url.substring(index + 1));
  }

  /**
   * "a/b/c.jpg" gives "c.png". "a.b/c" gives null, because its last '.' comes before the last
   * slash.
   */
  public static String getPNGFileNameByUrl(String url) {
    String result = null;
    if (TextUtils.isEmpty(url)) {
      // incorrect url
      throw new IllegalArgumentException("Empty url");
    }
    int index = url.lastIndexOf('/');
    if (index != -1) {
      // The last '.' counts only within the last segment; a name without one gives null.
      int lastPoint = url.lastIndexOf('.');
      if (lastPoint > index) {
        result = new StringBuffer(url.substring(index + 1, lastPoint)).append(".png").toString();
      }
    }

    return result;
  }

  @SuppressLint("NewApi")
  public static File getCacheDir(Context ctx) {
    if (sCacheDir != null) {
      return sCacheDir;
    }
    File cache;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      cache = ctx.getExternalCacheDir();
    } else {
      cache = ctx.getCacheDir();
    }
    if(cache!=null){
      cache.mkdirs();
    }
    sCacheDir = cache;
    return sCacheDir;
  }

}
