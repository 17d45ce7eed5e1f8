/*
 * Builds its layout in code, a FrameLayout holding one WebView, and loads the address read from
 * the intent in onCreate. Setting a plain WebViewClient keeps followed links inside this view. The
 * back handler walks the history that this builds up.
 */
package com.ai.ipu.mobile.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * 以WebView打开extra "url"的页面, 页内链接留在本界面, 返回键先后退历史
 */
public class OpenUrlActivity extends Activity {
	protected FrameLayout frameLayout;
	protected WebView webView;
	protected String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = getIntent().getStringExtra("url");
		frameLayout = new FrameLayout(this);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		frameLayout.addView(webView);
		setContentView(frameLayout);
		webView.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
