package com.velvevo.vkmessager;

import android.app.Application;

import com.velvevo.common.utils.FileLoader;
import com.velvevo.utils.api.HttpConnector;
import com.velvevo.vkmessager.api.VkontakteAPI;
import com.velvevo.vkmessager.api.engine.ProcessManager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the one connector, API, process manager and file loader of the process, and passes
 * updates (the long-poll event codes) to the screens that listen.
 */
public class VKMessagerApp extends Application {

	public interface UpdateListener {
		/** Called on the thread that sends the update. */
		void onUpdate(int type, long... params);
	}

	private VkontakteAPI mVkApi;
	private ProcessManager mProcessManager;
	private FileLoader mFileLoader;
	/**
	 * Copy-on-write lets notifyListeners iterate while other threads register or unregister
	 * listeners.
	 */
	private final CopyOnWriteArrayList<UpdateListener> mListeners = new CopyOnWriteArrayList<UpdateListener>();
	private volatile boolean mRunning;

	@Override
	public void onCreate() {
		super.onCreate();
		// A single connector, and so a single connection pool, serves both the API and the file
		// loader.
		HttpConnector connector = new HttpConnector();
		mVkApi = new VkontakteAPI(this, connector);
		mProcessManager = new ProcessManager(this, mVkApi);
		mFileLoader = new FileLoader(this, connector);
	}

	public VkontakteAPI getVkApi() {
		return mVkApi;
	}

	public ProcessManager getProcessManager() {
		return mProcessManager;
	}

	public FileLoader getFileLoader() {
		return mFileLoader;
	}

	public void registerUpdateListener(UpdateListener listener) {
		// A listener that is already registered is not added twice, so it is never called twice
		// for one update.
		mListeners.addIfAbsent(listener);
	}

	public void unregisterUpdateListener(UpdateListener listener) {
		mListeners.remove(listener);
	}

	public void notifyListeners(int type, long... params) {
		for (UpdateListener listener : mListeners) {
			listener.onUpdate(type, params);
		}
	}

	/** Whether one of the screens is in the foreground. */
	public void setRunning(boolean running) {
		mRunning = running;
	}
}
