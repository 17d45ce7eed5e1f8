/*
 * Gives a storage directory path for the app, preferring the app-specific external files directory
 * and falling back to internal files when external storage is unavailable.
 */
package com.ai.ipu.mobile.app;

import android.content.Context;

import java.io.File;

/**
 * 应用信息
 */
public class IpuAppInfo {

	/**
	 * 应用在外部存储上的专属目录(无需存储权限), 外部存储不可用时退回内部存储的files目录
	 */
	public static String getSdcardAppPath() {
		Context context = IpuApplication.getContext();
		File dir = context.getExternalFilesDir(null);
		return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
	}
}
