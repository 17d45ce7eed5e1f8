// Small stand-in written for this project, replacing the outside library of this name.
package com.ai.ipu.basic.string;

/**
 * Base64编码
 */
public class Base64 {

	/**
	 * 把字节编码为不换行的Base64文本, 例如 {1,2,3} 得到 "AQID"
	 */
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
