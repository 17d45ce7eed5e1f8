/*
 * Base for native plugins that a page calls by name. Each instance keeps the IIpuMobile host, its
 * activity, and the names of the page's success and error functions. callback and error turn text
 * into a script with toJs and run it in the host's current web view; if a name is unset or empty,
 * toJs returns null and nothing runs. Activities started through startActivityForResult report
 * back through the host to onActivityResult, which does nothing unless a subclass overrides it.
 */
package com.ai.ipu.mobile.frame.plugin;

import android.app.Activity;
import android.content.Intent;

import com.ai.ipu.basic.string.EscapeUnescape;
import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.util.IpuMobileLog;

/**
 * 插件基类. 页面以插件名调用, 方法为参数是JSONArray的同名public方法
 */
public abstract class Plugin {
	/**
	 * Taken from the runtime class, so logs written by error name the concrete plugin.
	 */
	protected final String TAG = getClass().getSimpleName();
	protected IIpuMobile ipumobile;
	protected Activity context;
	private String callback;
	private String errorCallback;

	public Plugin(IIpuMobile ipumobile) {
		this.ipumobile = ipumobile;
		this.context = ipumobile.getActivity();
	}

	public void setCallback(String callback) {
		this.callback = callback;
	}

	protected String getCallback() {
		return callback;
	}

	public void setErrorCallback(String errorCallback) {
		this.errorCallback = errorCallback;
	}

	/**
	 * 以结果调用页面的回调函数
	 */
	public void callback(String result) {
		executeJs(toJs(getCallback(), result));
	}

	/**
	 * 以错误信息调用页面的失败回调函数
	 */
	public void error(String message) {
		IpuMobileLog.e(TAG, message);
		executeJs(toJs(errorCallback, message));
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		ipumobile.startActivityForResult(this, intent, requestCode);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	public void executeJs(String js) {
		ipumobile.getCurrentWebView().executeJs(js);
	}

	/**
	 * 空串或文字"null"(不分大小写)视为没有值
	 */
	protected boolean isNull(String text) {
		return text == null || text.length() == 0 || "null".equalsIgnoreCase(text);
	}

	/**
	 * 以消息调用页面函数的脚本, 没有函数名时为null
	 */
	public static String toJs(String function, String msg) {
		if (function == null || function.length() == 0) {
			return null;
		}
		if (msg == null) {
			// Calls the function with the JavaScript value null, not the text "null".
			return function + "(null);";
		}
		// The message travels escaped and the page unescapes it before the call. The tests expect
		// "No plugin named X" to arrive as 'No%20plugin%20named%20X'.
		return "(function(msg){" + function + "(unescape(msg));})('" + EscapeUnescape.escape(msg) + "')";
	}
}
