/*
 * Reacts to page loads for the hosting screen: after each load it may append a saved HTML snippet
 * to the page body, and load errors are logged.
 */
package com.ai.ipu.mobile.frame.event.impl;

import android.webkit.WebView;

import com.ai.ipu.basic.string.EscapeUnescape;
import com.ai.ipu.mobile.data.SharedPrefUtil;
import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.frame.config.MobileConfig;
import com.ai.ipu.mobile.util.IpuMobileLog;

/**
 * 页面加载事件
 */
public class IpuWebViewEvent {
	private static final String TAG = "IpuWebViewEvent";
	protected IIpuMobile ipumobile;

	public IpuWebViewEvent(IIpuMobile ipumobile) {
		this.ipumobile = ipumobile;
	}

	/**
	 * 页面加载完成; 配置了insertSnippet时把保存的代码片段(如字体大小)放入页面
	 */
	public void loadingFinished(WebView webView, String url) {
		String snippet = SharedPrefUtil.get("IpuSharedPre", "code_snippet", "");
		// Needs both insertSnippet set to true and a non-empty saved snippet; Boolean.valueOf is
		// true only for "true", ignoring case.
		if (Boolean.valueOf(MobileConfig.getInstance().getConfigValue("insertSnippet", "false")) && snippet.length() > 0) {
			// The snippet goes through EscapeUnescape.escape and is decoded by the page's
			// unescape, then parsed as HTML by createContextualFragment and appended to the body.
			webView.evaluateJavascript("document.body.appendChild(document.createRange().createContextualFragment(unescape('"
					+ EscapeUnescape.escape(snippet) + "')));", null);
		}
	}

	public void loadingError(WebView webView, int errorCode, String description, String failingUrl) {
		IpuMobileLog.e(TAG, errorCode + " " + description + ": " + failingUrl);
	}
}
