/*
 * Holds one helper that stops the caller by throwing an unchecked exception.
 */
package com.ai.ipu.mobile.util;

/**
 * 通用工具
 */
public class IpuMobileUtility {

	/**
	 * 以message抛出异常, 中断当前操作; 调用者捕获后可用getMessage()提示用户
	 */
	public static void error(String message) {
		throw new RuntimeException(message);
	}
}
