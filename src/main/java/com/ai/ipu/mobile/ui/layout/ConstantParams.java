/*
 * Builds layout params of any LayoutParams subclass by reflection, always MATCH_PARENT wide.
 */
package com.ai.ipu.mobile.ui.layout;

import android.view.ViewGroup;

/**
 * 常用的布局参数
 */
public class ConstantParams {

	/**
	 * 宽度铺满的布局参数; fillHeight为true时高度也铺满, 否则高度随内容
	 *
	 * @param clazz 布局参数类型, 须有(int width, int height)构造方法, 如LinearLayout.LayoutParams.class
	 */
	public static <T extends ViewGroup.LayoutParams> T getFillParams(Class<T> clazz, boolean fillHeight) {
		try {
			return clazz.getConstructor(int.class, int.class).newInstance(ViewGroup.LayoutParams.MATCH_PARENT,
					fillHeight ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
		} catch (Exception e) {
			throw new IllegalArgumentException(clazz.getName() + " has no (int, int) constructor", e);
		}
	}
}
