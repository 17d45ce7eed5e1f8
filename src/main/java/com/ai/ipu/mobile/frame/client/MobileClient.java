/*
 * Base WebChromeClient that only stores the hosting IIpuMobile for subclasses to use.
 */
package com.ai.ipu.mobile.frame.client;

import android.webkit.WebChromeClient;

import com.ai.ipu.mobile.frame.IIpuMobile;

/**
 * 页面的WebChromeClient, 各界面在其上处理进度、标题与文件选择
 */
public class MobileClient extends WebChromeClient {
	protected IIpuMobile ipumobile;

	public MobileClient(IIpuMobile ipumobile) {
		this.ipumobile = ipumobile;
	}
}
