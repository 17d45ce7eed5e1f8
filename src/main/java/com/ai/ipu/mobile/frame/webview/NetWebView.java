/*
 * Exposes the host IIpuMobile to page scripts under IpuNative and routes page events through an
 * IpuWebViewClient. Each loadRemoteUrl arms a 30 second timer, which loadingFinished cancels. If
 * the timer fires first, onTimeOut receives the timeout error code and the current URL and stops
 * loading; subclasses may extend that step.
 */
package com.ai.ipu.mobile.frame.webview;

import android.webkit.WebViewClient;

import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.frame.client.IpuWebViewClient;
import com.ai.ipu.mobile.frame.event.impl.IpuWebViewEvent;

/**
 * 带插件桥的WebView: 页面通过 IpuNative.execute 调用插件; 页面未在时限内加载完成时调用onTimeOut
 */
public class NetWebView extends IpuWebView {
	public static final String JS_INTERFACE = "IpuNative";
	private static final long TIME_OUT = 30000;
	protected IIpuMobile ipumobile;
	private final Runnable timeOutTask = new Runnable() {
		@Override
		public void run() {
			onTimeOut(NetWebView.this, WebViewClient.ERROR_TIMEOUT, "页面加载超时", getUrl());
		}
	};

	public NetWebView(IIpuMobile ipumobile) {
		super(ipumobile.getActivity());
		this.ipumobile = ipumobile;
		addJavascriptInterface(ipumobile, JS_INTERFACE);
		initialize();
	}

	protected void initialize() {
		setWebViewClient(new IpuWebViewClient(ipumobile, new IpuWebViewEvent(ipumobile)));
	}

	@Override
	public void loadRemoteUrl(String url) {
		super.loadRemoteUrl(url);
		// Removing any pending task first keeps a single timer, so a new load restarts the count
		// instead of leaving an earlier timeout armed.
		removeCallbacks(timeOutTask);
		postDelayed(timeOutTask, TIME_OUT);
	}

	/**
	 * 页面加载完成, 取消超时
	 */
	public void loadingFinished() {
		removeCallbacks(timeOutTask);
	}

	protected void onTimeOut(IpuWebView ipuWebView, int code, String description, String url) {
		ipuWebView.stopLoading();
	}
}
