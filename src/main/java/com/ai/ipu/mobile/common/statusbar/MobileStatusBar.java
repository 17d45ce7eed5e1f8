/*
 * Takes a CSS colour string from the JavaScript side, turns it into a packed colour int, and
 * applies it to the status bar on the UI thread.
 */
package com.ai.ipu.mobile.common.statusbar;

import android.graphics.Color;

import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.frame.plugin.Plugin;
import com.ai.ipu.mobile.util.ActivityUtil;

import org.json.JSONArray;

/**
 *
 * ClassName: MobileStatusBar 
 * @Description: 设置手机状态栏颜色
 * 
 * 插件名：MobileStatusBar
 * 插件功能描述：修改状态栏的背景色，参数：CSS颜色值
 * setStatusBarColor(String color)
 * setStatusBarColor("#ff0000")
 */
public class MobileStatusBar extends Plugin {

	public MobileStatusBar(IIpuMobile ipumobile) {
		super(ipumobile);
	}

	/**
	 * 
	 * @param param CSS颜色值，例如:#ff0000
	 * @throws Exception
	 */
	public void setStatusBarColor(JSONArray param) throws Exception {
		String colorParam = param.getString(0);
		// Color.parseColor throws IllegalArgumentException for a string it cannot read, so a bad
		// value fails here before any UI work is queued; "#ff0000" becomes 0xFFFF0000.
		final int color = Color.parseColor(colorParam);
		// Window changes must run on the UI thread, so the parsed colour is captured as a final
		// local and applied there.
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ActivityUtil.setStatusBarColor(context, color);
			}
		});
	}

}
