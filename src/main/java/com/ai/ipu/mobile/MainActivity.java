/*
 * Shows the bundled page index.html from the app's assets as the start screen, loading it into the
 * web view that NetMobileActivity creates.
 */
package com.ai.ipu.mobile;

import com.ai.ipu.mobile.frame.activity.NetMobileActivity;

/**
 * 启动界面: 显示assets中的首页
 */
public class MainActivity extends NetMobileActivity {
	public static final String HOME_PAGE = "file:///android_asset/index.html";

	@Override
	protected void loadHomePage() {
		getCurrentWebView().loadRemoteUrl(HOME_PAGE);
	}
}
