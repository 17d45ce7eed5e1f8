/*
 * Reads and writes string values in named private SharedPreferences files through the application
 * context, so it needs IpuApplication.onCreate to have run first.
 */
package com.ai.ipu.mobile.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.ai.ipu.mobile.app.IpuApplication;

/**
 * 按文件名和键读写应用的SharedPreferences
 */
public class SharedPrefUtil {

	/**
	 * 读取文件fileName中key的值, 没有时返回defValue
	 */
	public static String get(String fileName, String key, String defValue) {
		return getPreferences(fileName).getString(key, defValue);
	}

	/**
	 * 把value存到文件fileName的key下, 覆盖原值
	 */
	public static void put(String fileName, String key, String value) {
		// apply writes to disk in the background, while the new value is visible to get
		// immediately.
		getPreferences(fileName).edit().putString(key, value).apply();
	}

	private static SharedPreferences getPreferences(String fileName) {
		return IpuApplication.getContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}
}
