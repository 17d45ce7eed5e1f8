/*
 * WebView base that can run page scripts from any thread and offers loadRemoteUrl as a load hook
 * for subclasses.
 */
package com.ai.ipu.mobile.frame.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

/**
 * 承载页面的WebView
 */
public abstract class IpuWebView extends WebView {

	public IpuWebView(Context context) {
		super(context);
	}

	/**
	 * 在页面中执行脚本, 可在任意线程调用; 没有脚本时不执行
	 */
	public void executeJs(final String js) {
		if (js == null) {
			return;
		}
		Runnable run = new Runnable() {
			@Override
			public void run() {
				// No result callback is given, so the script's return value is dropped.
				evaluateJavascript(js, null);
			}
		};
		// WebView calls belong on the UI thread. On that thread the script runs at once; from any
		// other thread it is posted to the main looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			run.run();
		} else {
			new Handler(Looper.getMainLooper()).post(run);
		}
	}

	public void loadRemoteUrl(String url) {
		loadUrl(url);
	}
}
