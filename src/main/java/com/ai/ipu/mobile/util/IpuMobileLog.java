/*
 * Error-level logging helpers that pass tag, message and an optional throwable on to
 * android.util.Log.
 */
package com.ai.ipu.mobile.util;

import android.util.Log;

/**
 * 日志, 交给android.util.Log; 消息为null(如异常没有message)时写 "null", 因为Log不接受null消息
 */
public class IpuMobileLog {

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}
}
