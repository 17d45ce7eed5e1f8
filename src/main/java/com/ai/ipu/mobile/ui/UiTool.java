/*
 * Reads the display width in pixels through the application context held by IpuApplication.
 */
package com.ai.ipu.mobile.ui;

import com.ai.ipu.mobile.app.IpuApplication;

/**
 * 界面工具
 */
public class UiTool {

	/**
	 * 屏幕宽度(像素)
	 */
	public static int getScreenWidth() {
		return IpuApplication.getContext().getResources().getDisplayMetrics().widthPixels;
	}
}
