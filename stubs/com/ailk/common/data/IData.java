// Small stand-in written for this project, replacing the outside library of this name.
package com.ailk.common.data;

import java.util.Map;

/**
 * 键值数据, toString 给出JSON对象文本
 */
public interface IData extends Map<String, Object> {
}
