// Small stand-in written for this project, replacing the outside library of this name.
package com.ai.ipu.basic.string;

/**
 * 与JavaScript的escape()相同的转义, 结果可由页面中的unescape()还原
 */
public class EscapeUnescape {

	/**
	 * 字母、数字和 @*_+-./ 原样保留; 其余小于256的字符写成 %XX, 其他字符写成 %uXXXX (十六进制大写)。
	 * 例如 "a b中" 得到 "a%20b%u4E2D"。
	 */
	public static String escape(String src) {
		StringBuilder sb = new StringBuilder(src.length() * 3);
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "@*_+-./".indexOf(c) >= 0) {
				sb.append(c);
			} else if (c < 256) {
				sb.append(String.format("%%%02X", (int) c));
			} else {
				sb.append(String.format("%%u%04X", (int) c));
			}
		}
		return sb.toString();
	}
}
