/*
 * Captures a view's drawing into a Bitmap, moving the capture onto the UI thread when needed. It
 * can also write a bitmap to a file as PNG and read a whole file back as a Base64 string.
 * saveViewImage chains the capture and the PNG write.
 */
package com.ai.ipu.mobile.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.ai.ipu.basic.string.Base64;
import com.ai.ipu.mobile.util.IpuMobileLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ViewScreenShortUtil {

	private static String TAG = ViewScreenShortUtil.class.getSimpleName();

	/**
	 * The view must be drawn on the UI thread. Other threads post the capture there and wait on
	 * their own Thread object until it is drawn. Each call keeps its bitmap in its own holder.
	 */
	public static Bitmap getViewBitmap(final Activity activity, final View view) {
		final Thread mThread = Thread.currentThread();
		final Bitmap[] bitmap = new Bitmap[1];
		final boolean[] drawn = new boolean[1];

		// A call made on the main thread captures the view directly. Any other thread posts the
		// capture and blocks.
		if (mThread != Looper.getMainLooper().getThread()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bitmap[0] = captureViewBitmap(view);
					// The flag is set inside the lock before notify, so a caller that has not yet
					// reached wait sees true and skips waiting. The while loop also covers
					// spurious wakeups.
					synchronized (mThread) {
						drawn[0] = true;
						mThread.notify();
					}
				}
			});

			synchronized (mThread) {
				try {
					while (!drawn[0]) {
						mThread.wait();
					}
				} catch (InterruptedException e) {
					// If the wait is interrupted, the method still returns, and bitmap[0] may
					// still be null.
					IpuMobileLog.e(TAG, e.getMessage());
				}
			}
		} else {
			bitmap[0] = captureViewBitmap(view);
		}

		return bitmap[0];
	}

	private static Bitmap captureViewBitmap(View view) {
		// The bitmap is created from the drawing cache before caching is turned off again.
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
		view.setDrawingCacheEnabled(false);
		return bitmap;
	}

	public static void saveViewImage(Activity activity, View view, String filePath) {
		// A wrong suffix is only logged; PNG data is still written to the given path.
		if (!filePath.endsWith(".png")) {
			Log.e(TAG, "file path showld end with png");
		}

		Bitmap bitmap = getViewBitmap(activity, view);
		saveBitmap(bitmap, filePath);
	}

	public static void saveBitmap(Bitmap bitmap, String filePath) {
		File file = new File(filePath);
		// If file creation fails, the error is logged, and FileOutputStream still tries to open
		// and create the file.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				IpuMobileLog.e(TAG, e.getMessage(), e);
			}
		}

		try (FileOutputStream os = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 is ignored by the compressor.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);

			os.flush();
		} catch (FileNotFoundException e) {
			Log.e("main", "file not found:" + filePath);
			IpuMobileLog.e(TAG, e.getMessage(), e);
		} catch (IOException e) {
			IpuMobileLog.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Reads the whole file into memory in 4096-byte chunks, then Base64-encodes it. The result is
	 * null if the file is missing or a read fails.
	 */
	public static String FileToBase64(String resourcePath) {
		FileInputStream fis = null;
		String res = null;
		try {
			fis = new FileInputStream(resourcePath);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n = 0;
			while (-1 != (n = fis.read(buffer))) {
				out.write(buffer, 0, n);
			}
			res = Base64.encode(out.toByteArray());
		} catch (FileNotFoundException e) {
			IpuMobileLog.e(TAG, e.getMessage());
		} catch (IOException e) {
			IpuMobileLog.e(TAG, e.getMessage());
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					IpuMobileLog.e(TAG, e.getMessage());
				}
		}
		return res;
	}
}
