package com.ai.ipu.mobile.util;

import android.content.Context;

import java.io.File;

/**
 * 应用在外部存储上的各个目录
 */
public class DirectionUtil {
	private static DirectionUtil instance;
	private final Context context;

	private DirectionUtil(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized DirectionUtil getInstance(Context context) {
		if (instance == null) {
			instance = new DirectionUtil(context);
		}
		return instance;
	}

	/**
	 * 应用外部存储专属目录下的相对目录relDir的绝对路径, create为true时不存在就创建。
	 * 外部存储不可用时退回内部存储的files目录。
	 */
	public String getDirection(String relDir, boolean create) {
		File root = context.getExternalFilesDir(null);
		File dir = new File(root != null ? root : context.getFilesDir(), relDir);
		if (create && !dir.exists()) {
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
