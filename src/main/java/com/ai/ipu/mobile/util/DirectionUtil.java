/*
 * Resolves named folders under the application path that IpuAppInfo gives, and creates them on
 * request. All callers share one lazily built instance.
 */
package com.ai.ipu.mobile.util;

import android.content.Context;

import com.ai.ipu.mobile.app.IpuAppInfo;

import java.io.File;

/**
 * 应用在外部存储上的各个目录
 */
public class DirectionUtil {
	private static DirectionUtil instance;

	/**
	 * @param context 调用者的上下文; 目录都在应用的专属目录下, 由IpuAppInfo取得
	 */
	public static synchronized DirectionUtil getInstance(Context context) {
		// synchronized keeps concurrent first calls from building two instances.
		if (instance == null) {
			instance = new DirectionUtil();
		}
		return instance;
	}

	/**
	 * 应用专属目录(IpuAppInfo.getSdcardAppPath)下的相对目录relDir的绝对路径, create为true时不存在就创建。
	 */
	public String getDirection(String relDir, boolean create) {
		File dir = new File(IpuAppInfo.getSdcardAppPath(), relDir);
		if (create && !dir.exists()) {
			// The absolute path is returned whether or not mkdirs succeeded.
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * 图片目录
	 */
	public String getImageDirection(boolean create) {
		return getDirection("image", create);
	}

	/**
	 * 录音目录
	 */
	public String getAudioDirection(boolean create) {
		return getDirection("audio", create);
	}
}
