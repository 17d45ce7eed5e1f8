// Small stand-in written for this project, replacing the outside library of this name.
package com.ai.ipu.basic.cipher;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要
 */
public class MD5 {

	/**
	 * 返回文本(UTF-8)的MD5摘要, 32位小写十六进制, 例如 "abc" 得到 "900150983cd24fb0d6963f7d28e17f72"
	 */
	public static String hexDigest(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// 每个Java平台都必须提供MD5
			throw new IllegalStateException(e);
		}
	}
}
