/*
 * Shows a full-screen overlay window above an activity that draws a screenshot bitmap, dims it and
 * lets the user drag out a rectangle. showView adds the view to the activity's WindowManager.
 * Touch events record the start corner and the moving opposite corner, and each move redraws the
 * dim layer with the selection cleared. On release the corners are ordered so left and top are the
 * smaller values. A selection under 10 pixels in both directions only removes the overlay;
 * otherwise the overlay is removed and the listener receives the rectangle.
 */
package com.ai.ipu.mobile.common.screenshort;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class MarkSizeView extends View {
    private Bitmap background;
    private OnSelectCompletedListener listener;
    /**
     * Start corner of the drag, set on ACTION_DOWN; after ACTION_UP these hold the left and top
     * edges of the selection.
     */
    int x, y;
    int endX;
    int endY;
    int width;
    int height;
    private Activity mActivity;
    public MarkSizeView(Context context) {
        super(context);
        this.setBackgroundColor(Color.TRANSPARENT);
        // The cast throws ClassCastException unless the context is an Activity, whose
        // WindowManager hosts this overlay.
        mActivity = (Activity) context;
    }

    public MarkSizeView setBackground(Bitmap background) {
        this.background = background;
        return this;
    }

    public MarkSizeView setOnSelectListener(OnSelectCompletedListener listener) {
        this.listener = listener;
        return this;
    }

    public void showView() {
        // 第一步：WindowManager.LayoutParams
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // 第二步：flags
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.TRANSPARENT;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        // Pair with dismissView; WindowManager.removeView throws for a view that is not attached.
        mActivity.getWindowManager().addView(this, params);

    }

    public void dismissView() {
        mActivity.getWindowManager().removeView(this);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (background != null) {
            canvas.drawBitmap(background, 0, 0, new Paint());
        } else {
            canvas.drawColor(Color.TRANSPARENT);
        }
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#80000000"));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint);

        // 清除选中区域的遮罩
        Paint paintclear = new Paint();
        paintclear.setColor(Color.parseColor("#FFFFFFFF"));
        // CLEAR mode erases both the dim layer and the background inside the selection, leaving
        // those pixels transparent.
        paintclear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paintclear.setStyle(Paint.Style.FILL);
        canvas.drawRect(new Rect(x, y, endX, endY), paintclear);
        canvas.save();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            x = 0;
            y = 0;
            width = 0;
            height = 0;
            x = (int) event.getX();
            y = (int) event.getY();
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            endX = (int) event.getX();
            endY = (int) event.getY();
            postInvalidate();
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Worked case: down at (200,300) and up at (50,100) gives width 150 with x 50 and endX
            // 200, and height 200 with y 100 and endY 300, so the rectangle is (50,100,200,300).
            if (event.getX() > x) {
                width = (int) event.getX() - x;
            } else {
                width = (int) (x - event.getX());
                endX = x;
                x = (int) event.getX();
            }
            if (event.getY() > y) {
                height = (int) event.getY() - y;
            } else {
                height = (int) (y - event.getY());
                endY = y;
                y = (int) event.getY();
            }
            // Taps and tiny drags cancel: when both sides are under 10 pixels the overlay is
            // removed and the listener is not called.
            if (Math.abs(width) < 10 && Math.abs(height) < 10) {
                dismissView();
            } else if (listener != null) {
                dismissView();
                listener.onFinish(new Rect(x, y, endX, endY));
            }
        }
        return true;
    }
}
