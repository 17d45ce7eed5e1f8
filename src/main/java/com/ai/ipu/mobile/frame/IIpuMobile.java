/*
 * Contract for the screen that hosts a page's web view and its plugins: it exposes the Activity
 * and current web view, routes activity results back to the plugin that asked, and dispatches page
 * calls to plugins by name.
 */
package com.ai.ipu.mobile.frame;

import android.app.Activity;
import android.content.Intent;

import com.ai.ipu.mobile.frame.plugin.Plugin;
import com.ai.ipu.mobile.frame.webview.IpuWebView;

/**
 * 承载页面与插件的宿主, 即页面所在的界面
 */
public interface IIpuMobile {

	Activity getActivity();

	IpuWebView getCurrentWebView();

	/**
	 * 由插件发起的跳转, 结果交回该插件的onActivityResult
	 */
	void startActivityForResult(Plugin plugin, Intent intent, int requestCode);

	/**
	 * 页面调用插件: 插件名, 方法名, JSON数组形式的参数, 成功与失败回调函数名
	 */
	void execute(String pluginName, String action, String params, String callback, String errorCallback);
}
