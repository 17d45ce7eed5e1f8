/*
 * Static window helpers: a process-wide screen capture permission flag and a status bar color
 * setter. The flag is volatile, so any thread sees the last value set.
 */
package com.ai.ipu.mobile.util;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Activity相关工具
 */
public class ActivityUtil {
	/**
	 * 是否允许截屏, 默认允许; 这里只记录, 窗口的FLAG_SECURE由调用者设置
	 */
	private static volatile boolean captureScreenFlag = true;

	public static void setCaptureScreenFlag(boolean flag) {
		captureScreenFlag = flag;
	}

	public static boolean getCaptureScreenFlag() {
		return captureScreenFlag;
	}

	/**
	 * 设置状态栏背景色, 需在UI线程调用; Android 5.0以下没有此功能, 不做处理
	 */
	public static void setStatusBarColor(Activity activity, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = activity.getWindow();
			// Clearing translucent status and adding the bar background flag lets the window paint
			// the bar itself, which setStatusBarColor needs in order to take effect.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(color);
		}
	}
}
