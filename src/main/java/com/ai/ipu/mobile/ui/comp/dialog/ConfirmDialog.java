/*
 * AlertDialog whose subclasses supply the confirm action. The constructor sets the title and sets
 * a message only when one is given. It wires the positive button to okEvent and leaves the
 * negative button without a listener.
 */
package com.ai.ipu.mobile.ui.comp.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 确认框: 点确定时执行okEvent, 点取消只关闭
 */
public abstract class ConfirmDialog extends AlertDialog {

	/**
	 * @param context Activity
	 * @param title 标题
	 * @param message 内容, 可为null
	 */
	public ConfirmDialog(Context context, String title, String message) {
		super(context);
		setTitle(title);
		if (message != null) {
			setMessage(message);
		}
		setButton(BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				okEvent();
			}
		});
		setButton(BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
	}

	/**
	 * 用户确认后执行
	 */
	protected abstract void okEvent();
}
