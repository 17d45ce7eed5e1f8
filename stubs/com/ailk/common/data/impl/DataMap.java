// Small stand-in written for this project, replacing the outside library of this name.
package com.ailk.common.data.impl;

import java.util.LinkedHashMap;

import org.json.JSONObject;

import com.ailk.common.data.IData;

/**
 * 按放入顺序保存键值的IData
 */
public class DataMap extends LinkedHashMap<String, Object> implements IData {

	/**
	 * JSON对象文本, 例如 {"url":"http://x/1.png","path":""}
	 */
	@Override
	public String toString() {
		return new JSONObject(this).toString();
	}
}
