/*
 * Shows brief notices to the user. Toasts may be requested from any thread, and the alert is a
 * dialog with a fixed title and one button that only closes it.
 */
package com.ai.ipu.mobile.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 提示工具
 */
public class HintUtil {

	/**
	 * 短时间显示的提示
	 */
	public static void tip(Context context, String msg) {
		tip(context, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * 按duration(Toast.LENGTH_SHORT或LENGTH_LONG)显示提示; 可在任何线程调用, 非UI线程时转到UI线程显示
	 */
	public static void tip(final Context context, final String msg, final int duration) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, msg, duration).show();
		} else {
			// A Toast needs a thread with a Looper, so calls from other threads are posted to the
			// main looper with the same arguments.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, msg, duration).show();
				}
			});
		}
	}

	/**
	 * 带确定按钮的提示框, context须为Activity
	 */
	public static void alert(Context context, String msg) {
		new AlertDialog.Builder(context).setTitle("提示").setMessage(msg).setPositiveButton("确定", null).show();
	}
}
