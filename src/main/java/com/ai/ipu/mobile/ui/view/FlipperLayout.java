/*
 * A FrameLayout subclass that adds nothing beyond its one-argument constructor.
 */
package com.ai.ipu.mobile.ui.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * 承载WebView的布局
 */
public class FlipperLayout extends FrameLayout {

	public FlipperLayout(Context context) {
		super(context);
	}
}
