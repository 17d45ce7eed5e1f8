/*
 * Collects touch input into strokes, each a list of points, and draws them as black 10-pixel
 * lines, or as a hint text while empty. save renders the view's drawing cache and writes it as a
 * JPEG whose quality is stepped down until the output is small enough. clear empties the strokes.
 * onMeasure keeps the view at a 20:9 ratio when both sizes are exact.
 */
package com.ai.ipu.mobile.common.signature;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SignatureView extends View {
	private Paint mPaint;
	// 原有绘图路径
	private ArrayList<ArrayList<Point>> pointTraces = new ArrayList<ArrayList<Point>>();
	/**
	 * The stroke currently being drawn; it is the same list object as the last entry of
	 * pointTraces, so points added here show up in onDraw.
	 */
	private ArrayList<Point> pointTrace;
	private Bitmap mBitmap;

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SignatureView(Context context) {
		super(context);
		init();
	}

	public SignatureView(Context context, @Nullable AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SignatureView(Context context, @Nullable AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		// Software rendering keeps the drawing done in onDraw consistent with what the drawing
		// cache captures for save.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		// 设置画笔粗细
		mPaint.setStrokeWidth(10);
		// 设置画笔颜色
		mPaint.setColor(Color.parseColor("#000000"));
		mPaint.setStyle(Paint.Style.STROKE);
		// 设置相交外观
		mPaint.setStrokeJoin(Paint.Join.MITER);
		// 设置圆头画笔样式
		mPaint.setStrokeCap(Paint.Cap.ROUND);

		pointTraces.clear();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 尚无笔迹
		if (pointTraces.size() == 0) {
			Paint p = new Paint();
			p.setTextSize(48);
			p.setColor(Color.GRAY);
			// Roughly centers the hint: 48 * 7 / 2 = 168 pixels left of center for seven 48-pixel
			// glyphs, and 24 pixels above the vertical middle.
			canvas.drawText("请在该区域签名", getWidth() / 2 - 48 * 7 / 2, getHeight() / 2 - 48 / 2, p);
			if (getContext() instanceof SignatureActivity) {
				((SignatureActivity) getContext()).setClearButton(false);
			}
		} else {
			((SignatureActivity) getContext()).setClearButton(true);
		}
		
		// A stroke with two or more points is drawn as joined segments between consecutive points;
		// a single tap is drawn as one point, which the round cap turns into a dot.
		for (int i = 0; i < pointTraces.size(); i++) {
			if (pointTraces.get(i).size() > 1) {
				// 很多条线段
				for (int j = 1; j < pointTraces.get(i).size(); j++) {
					canvas.drawLine(pointTraces.get(i).get(j - 1).x, pointTraces
							.get(i).get(j - 1).y, pointTraces.get(i).get(j).x,
							pointTraces.get(i).get(j).y, mPaint);
				}
			} else if (pointTraces.get(i).size() == 1) {
				// 一个点
				canvas.drawPoint(pointTraces.get(i).get(0).x,
						pointTraces.get(i).get(0).y, mPaint);
			}
		}
	}

	public void clear() {
		// 清屏
		pointTraces.clear();
		if (pointTrace != null) {
			pointTrace.clear();
		}
		invalidate();
	}

	/**
	 * When there are no strokes, this returns whatever bitmap was captured before, which is null
	 * if none was captured.
	 */
	public Bitmap getmBitmap() {
		if (pointTraces.size() == 0) {
			return mBitmap;
		}
		this.setDrawingCacheEnabled(true);
		this.buildDrawingCache(true);
		mBitmap = this.getDrawingCache(true);
		return mBitmap;
	}

	/*
	 * 保存View，并压缩内存
	 */
	public boolean save(String path) {
		// Returning false with no strokes makes SignatureActivity skip the callback, so an empty
		// signature is never returned.
		if (pointTraces.size() == 0) {
			return false;
		}
		 
		this.setDrawingCacheEnabled(true);
		this.buildDrawingCache(true);
		// Re-lays out the view at its measured size before reading the cache, so the captured
		// bitmap matches the measured dimensions.
		this.layout(this.getLeft(), this.getTop(), this.getLeft()
				+ this.getMeasuredWidth(), this.getTop()
				+ this.getMeasuredHeight());
		mBitmap = this.getDrawingCache(true);
		File file = new File(path);
		FileOutputStream ostream = null;
		try {
			ostream = new FileOutputStream(file);
			// Targets at most 40 KB; because the 50 KB floor is larger, any quality that was
			// lowered is raised by 2 afterwards.
			compressBmpFileSize(mBitmap, 40 * 1024, 50 * 1024, ostream);// 压缩内存
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeStream(ostream);
		}
		return true;

	}

	private void closeStream(FileOutputStream stream) {
		if (stream != null) {
			try {
				stream.flush();
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 把bitmap压缩指定内存 Used to compress the image to at most maxSize bytes
	 */
	public static void compressBmpFileSize(Bitmap bitmap, long maxSize,
			long minFileSize, FileOutputStream ostream) {
		// Worked example: 55 KB at quality 100 is over 40 KB, so the loop retries at 90 and gets
		// 38 KB. 38 KB is under the 50 KB floor, so quality becomes 92 and that is what gets
		// written to ostream.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// 原始图片大小
		int quality = 100; // Maximum quality
		final int STEP = 2;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		while (baos.size() > maxSize) {
			baos.reset(); // Reset baos to allow us to reuse the
							// ByteArrayOutputStream
			bitmap.compress(Bitmap.CompressFormat.JPEG, (quality -= 10), baos);
		}
		// 不低于质量最低点
		if (quality != 100 && baos.size() <= minFileSize) {
			// 质量加大2个点 ，可能会找到更优质量点
			quality += STEP;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, ostream);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each touch sequence becomes one stroke: DOWN starts a new list and registers it, MOVE
		// appends points, and UP or CANCEL append the final position. Returning true keeps the
		// MOVE and UP events coming to this view.
		switch (event.getAction()) {
		// 移动
		case MotionEvent.ACTION_MOVE:
			Point p = new Point((int) event.getX(), (int) event.getY());
			pointTrace.add(p);
			break;
		// 按下
		case MotionEvent.ACTION_DOWN:
			pointTrace = new ArrayList<Point>();
			Point p1 = new Point((int) event.getX(), (int) event.getY());
			pointTrace.add(p1);
			pointTraces.add(pointTrace);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			Point p3 = new Point((int) event.getX(), (int) event.getY());
			pointTrace.add(p3);
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		// Fits the largest 20:9 box inside the given size. For 1920x900 the units are 96 and 100;
		// width is the smaller, so the view measures 1920x864.
		if (wSpecMode == MeasureSpec.EXACTLY && hSpecMode == MeasureSpec.EXACTLY) {// 两个都是精确大小
			wSpecSize = wSpecSize / 20;
			hSpecSize = hSpecSize / 9;
			if (wSpecSize >= hSpecSize) {
				this.setMeasuredDimension(hSpecSize * 20, hSpecSize * 9);
			} else {
				this.setMeasuredDimension(wSpecSize * 20, wSpecSize * 9);
			}
		} else if (wSpecMode == MeasureSpec.AT_MOST) {// 宽度不精确
			this.setMeasuredDimension(200, hSpecSize);
		} else if (hSpecMode == MeasureSpec.AT_MOST) {// 高度不精确
			this.setMeasuredDimension(wSpecSize, 200);
		}
	}
}
