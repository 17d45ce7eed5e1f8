/*
 * Applies shared WebView setup in two overridable steps. setWebViewStyle first enables JavaScript
 * and file access on the view's settings. It then installs a MobileClient chrome client bound to
 * the held IIpuMobile, and subclasses can override either step.
 */
package com.ai.ipu.mobile.frame.impl;

import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.frame.client.MobileClient;

/**
 * WebView的通用设置, 各界面可覆盖其步骤
 */
public class WebviewSetting {
	protected IIpuMobile ipumobile;

	public WebviewSetting(IIpuMobile ipumobile) {
		this.ipumobile = ipumobile;
	}

	public void setWebViewStyle(WebView webView) {
		setWebViewCommon(webView.getSettings());
		setWebViewClient(webView);
	}

	protected void setWebViewCommon(WebSettings webSettings) {
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
	}

	protected void setWebViewClient(WebView webView) {
		webView.setWebChromeClient(new MobileClient(ipumobile));
	}
}
