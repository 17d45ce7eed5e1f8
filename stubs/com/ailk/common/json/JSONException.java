// Small stand-in written for this project, replacing the outside library of this name.
package com.ailk.common.json;

/**
 * JSON文本无法解析时抛出
 */
public class JSONException extends Exception {

	public JSONException(String message, Throwable cause) {
		super(message, cause);
	}
}
