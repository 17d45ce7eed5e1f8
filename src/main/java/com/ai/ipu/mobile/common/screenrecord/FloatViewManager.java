/*
 * Shows one view as a floating overlay window and lets the user drag it. setGravity has to be
 * called before creatFloatView, because gravity is read only when the window is added. dismissView
 * removes the window. onTouch moves the window's layout offsets by a third of the finger movement.
 * A release after only a small move returns false, so the view's own click handling still runs.
 */
package com.ai.ipu.mobile.common.screenrecord;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * 
 * 桌面悬浮窗实现管理
 */
public class FloatViewManager implements View.OnTouchListener {
	private WindowManager windowManager;
	private WindowManager.LayoutParams params;
	private View mView;

	private boolean isShowing = false;
	/**
	 * -1 means no gravity was set; creatFloatView then uses Gravity.CENTER.
	 */
	private int gravity = -1;

	private float lastX;
	private float lastY;
	private int oldOffsetX;
	private int oldOffsetY;

	public FloatViewManager(Activity activity) {
		windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
	}
	
	public FloatViewManager setGravity(int gravity){
		this.gravity = gravity;
		return this;
	}
	
	public void creatFloatView(View view){
		mView = view;
		params = new WindowManager.LayoutParams();
		// From API 26 onward overlays must use TYPE_APPLICATION_OVERLAY; older versions use
		// TYPE_PHONE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
		    params.type = WindowManager.LayoutParams.TYPE_PHONE;
		}
		params.format = PixelFormat.TRANSLUCENT;
		// The window never takes key focus, and touches outside it pass through to the windows
		// behind.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		params.gravity = gravity==-1? Gravity.CENTER : gravity;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		
		view.setOnTouchListener(this);
		windowManager.addView(mView, params);
		isShowing = true;
	}
	
	/**
	 * 取消悬浮窗
	 */
	public void dismissView(){
		// The isShowing check makes a second call, or a call before creatFloatView, do nothing.
		if(windowManager != null &&  mView != null && isShowing){
			windowManager.removeView(mView);
			isShowing = false;
		}
	}
	
	public boolean isShow(){
		return isShowing;
	}

	/**
	 * 0 means no drag is in progress; while it is 0, each touch event records the current window
	 * offset as the drag's start position.
	 */
	private int tag = 0;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		if(tag == 0){
			oldOffsetX = params.x;
			oldOffsetY = params.y;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// The delta is measured from the ACTION_DOWN point, and the cast comes before the
			// integer division. For example, a 31.5 px finger move gives 31 / 3 = 10 px of window
			// movement.
			params.x += (int)(x - lastX) / 3;
			params.y += (int)(y - lastY) / 3;
			tag = 1;
			windowManager.updateViewLayout(v, params);
			break;
		case MotionEvent.ACTION_UP:
			int newOffsetX = params.x;
			int newOffsetY = params.y;
			// 移动距离很小时视为点击，不消费事件
			if(Math.abs(oldOffsetX - newOffsetX) <= 20
					&& Math.abs(oldOffsetY - newOffsetY) <= 20){
				return false;
			} else{
				// Clearing tag makes the next gesture record a fresh start offset.
				tag = 0;
				params.x += (int)(x - lastX) / 3;
				params.y += (int)(y- lastY) / 3;
				windowManager.updateViewLayout(v, params);
				return true;
			}
		}
		return false;
	}
	
}
