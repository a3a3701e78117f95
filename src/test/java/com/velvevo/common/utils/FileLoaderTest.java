/*
 * Tests the file cache loader against the local stub server. Each load posts a request, then idles
 * the main looper until the handler has queued the reply code. The cases cover a failed PNG
 * conversion of a text file, a PNG written from an original already in the cache, and a PNG file
 * name taken from a URL.
 */
package com.velvevo.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velvevo.vkmessager.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileLoaderTest extends AppTest {

	private final LinkedBlockingQueue<Integer> mReplies = new LinkedBlockingQueue<Integer>();
	/**
	 * Bound to the main looper, so replies arrive only while waitFor idles that looper.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			mReplies.add(msg.what);
		}
	};

	/** Loads a file of the server into the cache; returns the reply the handler gets. */
	private int load(String name, String fileName, int flags) throws Exception {
		FileLoader loader = mApp.getFileLoader();
		// loadFile is called again on each pass until it returns true.
		waitFor(() -> loader.loadFile("https://" + mServer.getHost() + "/files/" + name, fileName, mHandler, null, flags));
		waitFor(() -> !mReplies.isEmpty());
		return mReplies.take();
	}

	@Test
	public void pngConversionOfWhatIsNoImageFailsAndTheNameLoadsAgain() throws Exception {
		// A nanosecond suffix gives each run a fresh name, so no file cached earlier is reused.
		String name = "notes" + System.nanoTime();
		assertEquals(FileLoader.MESSAGE_LOADING_ERROR, load(name + ".txt", name + ".png", FileLoader.FLAG_CONVER_TO_PNG));
		assertFalse(mApp.getFileLoader().isWorking());
		assertFalse(new File(mApp.getFileLoader().getCacheDirPath() + name + ".png").exists());
		// The failed conversion left no file behind, so the same name loads anew without
		// conversion and succeeds.
		assertEquals(FileLoader.MESSAGE_LOAD_FINISHED, load(name + ".txt", name + ".png", 0));
	}

	@Test
	public void pngOfAnOriginalAlreadyCachedIsWritten() throws Exception {
		String name = "photo" + System.nanoTime() + "_50";
		assertEquals(FileLoader.MESSAGE_LOAD_FINISHED, load(name + ".jpg", name + ".jpg", 0));
		assertEquals(FileLoader.MESSAGE_LOAD_FINISHED, load(name + ".jpg", name + ".png",
				FileLoader.FLAG_CONVER_TO_PNG | FileLoader.FLAG_KEEP_ORIGINAL));
		assertNotNull(BitmapFactory.decodeFile(mApp.getFileLoader().getCacheDirPath() + name + ".png"));
	}

	@Test
	public void pngNameOfAUrlWithoutAnExtension() {
		assertEquals("avatar_50.png", FileLoader.getPNGFileNameByUrl("https://cs.example.com/u1/avatar_50.jpg"));
		assertNull(FileLoader.getPNGFileNameByUrl("https://cs.example.com/u1/avatar"));
	}
}
