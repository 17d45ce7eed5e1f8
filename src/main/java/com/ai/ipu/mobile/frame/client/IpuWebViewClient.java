/*
 * Forwards page load completion and load errors to an IpuWebViewEvent, first letting a NetWebView
 * mark its load finished in both cases.
 */
package com.ai.ipu.mobile.frame.client;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.frame.event.impl.IpuWebViewEvent;
import com.ai.ipu.mobile.frame.webview.NetWebView;

/**
 * 把页面加载完成与加载出错交给IpuWebViewEvent
 */
public class IpuWebViewClient extends WebViewClient {
	protected IIpuMobile ipumobile;
	protected IpuWebViewEvent event;

	public IpuWebViewClient(IIpuMobile ipumobile, IpuWebViewEvent event) {
		this.ipumobile = ipumobile;
		this.event = event;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (view instanceof NetWebView) {
			((NetWebView) view).loadingFinished();
		}
		event.loadingFinished(view, url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// An error ends the loading state just as onPageFinished does.
		if (view instanceof NetWebView) {
			((NetWebView) view).loadingFinished();
		}
		event.loadingError(view, errorCode, description, failingUrl);
	}
}
