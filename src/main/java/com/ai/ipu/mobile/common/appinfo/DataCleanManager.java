/*
 * Measures and empties cache directories by walking the file tree recursively. getCacheSize sums
 * file lengths through getFolderSize and scales the total into the largest unit that keeps the
 * number under 1024. cleanInternalCache deletes each child of the internal cache directory
 * depth-first, so every directory is already empty when its own delete runs.
 */
package com.ai.ipu.mobile.common.appinfo;

import android.content.Context;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 应用缓存的统计与清理
 */
public class DataCleanManager {

	private static final String[] UNITS = { "KB", "MB", "GB", "TB" };

	/**
	 * 获取目录(含子目录)下所有文件的大小
	 * 
	 * @param dir
	 *            缓存目录
	 * @return 带单位的大小,最小单位为KB,如"0KB"、"12.5KB"、"1.2MB"
	 */
	public static String getCacheSize(File dir) {
		double size = getFolderSize(dir) / 1024.0;
		int unit = 0;
		// Example: 1,572,864 bytes is 1536.0 KB, divided once to 1.5 with unit MB, printed as
		// "1.5MB"; TB is the last unit, so larger sizes stay in TB.
		while (size >= 1024 && unit < UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return new DecimalFormat("0.##").format(size) + UNITS[unit];
	}

	/**
	 * 清除本应用内部缓存目录(context.getCacheDir())下的所有内容,目录本身保留
	 * 
	 * @param context
	 *            上下文
	 */
	public static void cleanInternalCache(Context context) {
		File[] files = context.getCacheDir().listFiles();
		if (files != null) {
			for (File file : files) {
				deleteFile(file);
			}
		}
	}

	private static long getFolderSize(File file) {
		File[] files = file.listFiles();
		if (files == null) {
			// 普通文件,或不存在/不可读的目录
			return file.isFile() ? file.length() : 0;
		}
		long size = 0;
		for (File child : files) {
			size += getFolderSize(child);
		}
		return size;
	}

	private static void deleteFile(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				deleteFile(child);
			}
		}
		// Children are removed first because File.delete only removes a directory that is empty.
		file.delete();
	}
}
