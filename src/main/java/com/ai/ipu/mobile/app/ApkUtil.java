/*
 * Returns the installed package file of this app, read from the application context's sourceDir.
 */
package com.ai.ipu.mobile.app;

import java.io.File;

/**
 * 安装包工具
 */
public class ApkUtil {

	/**
	 * 当前已安装的应用安装包文件
	 */
	public static File getCurrApk() {
		return new File(IpuApplication.getContext().getApplicationInfo().sourceDir);
	}
}
