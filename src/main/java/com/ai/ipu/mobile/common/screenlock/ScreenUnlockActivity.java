package com.ai.ipu.mobile.common.screenlock;

import android.app.Activity;

/**
 * 手势解锁界面的默认颜色,可由LocusPassWordView.GESTURE_COLORS中的设置覆盖
 */
public class ScreenUnlockActivity extends Activity {
	/** 背景色 */
	public static final String bg_color = "#1F2933";
	/** 普通文字及未选中的点 */
	public static final String normal_color = "#E4E7EB";
	/** 高亮文字及选中的点和连线 */
	public static final String highlight_color = "#2BB0ED";
	/** 错误提示及出错时的点和连线 */
	public static final String erro_color = "#F0544F";
}
