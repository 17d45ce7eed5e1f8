/*
 * Callback that receives the rectangle a user selected in MarkSizeView.
 */
package com.ai.ipu.mobile.common.screenshort;

import android.graphics.Rect;

public interface OnSelectCompletedListener {

	void onFinish(Rect rect);

}
