// Small stand-in written for this project, replacing the outside library of this name.
package com.ailk.common.json;

/**
 * JSON数组, 由org.json解析
 */
public class JSONArray {
	private final org.json.JSONArray array;

	/**
	 * 解析JSON数组文本, 例如 "[true,false]"
	 */
	public JSONArray(String text) throws JSONException {
		try {
			array = new org.json.JSONArray(text);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage(), e);
		}
	}

	/**
	 * 第index项为布尔值或 "true"/"false" 文本时返回其值, 否则返回fallback
	 */
	public boolean optBoolean(int index, boolean fallback) {
		return array.optBoolean(index, fallback);
	}
}
