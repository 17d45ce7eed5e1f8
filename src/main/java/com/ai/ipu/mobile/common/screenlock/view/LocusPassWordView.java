/*
 * A 3×3 gesture-pattern view that also saves and checks the stored pattern. Touch events add each
 * circle the finger enters to selected, once and in visiting order. onDraw rings all nine circles,
 * fills and joins the selected ones, and draws a line from the last one to the finger. On lift the
 * indices are joined into a string for the listener. Colors come from the gesture_colors
 * preferences with ScreenUnlockActivity defaults, and the pattern is kept in screen_lock as an MD5
 * string that verifyPassword compares against.
 */
package com.ai.ipu.mobile.common.screenlock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ai.ipu.basic.cipher.MD5;
import com.ai.ipu.mobile.common.screenlock.ScreenUnlockActivity;
import com.ai.ipu.mobile.data.SharedPrefUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 3×3手势密码控件。点按0到8编号(从左上起逐行),绘制的密码为依次经过的点的编号,如"0124"。
 */
public class LocusPassWordView extends View {

	/** 手势界面颜色的SharedPreferences文件名,以下四项为其中的键,值为"#RRGGBB" */
	public static final String GESTURE_COLORS = "gesture_colors";
	public static final String BG_COLOR = "bg_color";
	public static final String NORMAL_TEXT_COLOR = "normal_text_color";
	public static final String HIGHLIGHT_TEXT_COLOR = "highlight_text_color";
	public static final String ERRO_TEXT_COLOR = "erro_text_color";

	/** 保存手势密码(MD5)及其dataParam的SharedPreferences文件名和键 */
	private static final String SCREEN_LOCK = "screen_lock";
	private static final String PASSWORD = "password";
	private static final String DATA_PARAM = "dataParam";

	/**
	 * One paint serves circles, dots and lines; onDraw switches its style and color for each
	 * shape.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Indices of visited points in order; the contains checks keep each point in the list at most
	 * once.
	 */
	private final List<Integer> selected = new ArrayList<Integer>();
	private final int normalColor;
	private final int highlightColor;
	private final int errorColor;
	private OnCompleteListener onCompleteListener;
	/**
	 * Set by markError and cleared by reset, which also runs at the next ACTION_DOWN.
	 */
	private boolean error;
	/**
	 * True from down until up or cancel; only then is the trailing line to the finger drawn.
	 */
	private boolean touching;
	private float touchX;
	private float touchY;

	/**
	 * 绘制完成的监听
	 */
	public interface OnCompleteListener {
		/**
		 * @param password
		 *            依次经过的点的编号
		 */
		void onComplete(String password);
	}

	public LocusPassWordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		normalColor = getColor(NORMAL_TEXT_COLOR, ScreenUnlockActivity.normal_color);
		highlightColor = getColor(HIGHLIGHT_TEXT_COLOR, ScreenUnlockActivity.highlight_color);
		errorColor = getColor(ERRO_TEXT_COLOR, ScreenUnlockActivity.erro_color);
		// The stroke is 4 dp converted to pixels, e.g. 12 px on a screen of density 3.
		paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
	}

	private static int getColor(String key, String defColor) {
		// Color.parseColor throws IllegalArgumentException for a stored value it cannot parse,
		// which then fails construction.
		return Color.parseColor(SharedPrefUtil.get(GESTURE_COLORS, key, defColor));
	}

	public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
		this.onCompleteListener = onCompleteListener;
	}

	/**
	 * @param context
	 *            上下文
	 * @return 是否还未设置手势密码
	 */
	public static boolean isPasswordEmpty(Context context) {
		// True both when nothing was saved and when an empty string was saved.
		return TextUtils.isEmpty(SharedPrefUtil.get(SCREEN_LOCK, PASSWORD, ""));
	}

	/**
	 * @param password
	 *            绘制的密码(未加密)
	 * @return 与已保存的手势密码是否一致
	 */
	public boolean verifyPassword(String password) {
		// 未设置时保存的是"",不会等于任何MD5
		return SharedPrefUtil.get(SCREEN_LOCK, PASSWORD, "").equals(MD5.hexDigest(password));
	}

	/**
	 * 保存新的手势密码
	 * 
	 * @param password
	 *            手势密码的MD5
	 * @param dataParam
	 *            随密码一起保存的调用方参数
	 */
	public void resetPassWord(String password, String dataParam) {
		// Stored exactly as given, while verifyPassword hashes the drawn pattern with
		// MD5.hexDigest, so callers must pass the hash for the pattern to verify later.
		SharedPrefUtil.put(SCREEN_LOCK, PASSWORD, password);
		SharedPrefUtil.put(SCREEN_LOCK, DATA_PARAM, dataParam);
	}

	/**
	 * 清除已绘制的图案
	 */
	public void reset() {
		selected.clear();
		error = false;
		invalidate();
	}

	/**
	 * 以错误颜色显示已绘制的图案,下次按下时清除
	 */
	public void markError() {
		error = true;
		invalidate();
	}

	private float cellSize() {
		// The grid fills a square on the shorter side; a 900×1200 view gets 300-pixel cells.
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float centerX(int point) {
		// Centers the square in the view: in a 900×1200 view point 4 has x = 0 + 1.5*300 = 450,
		// and centerY gives (1200-900)/2 + 1.5*300 = 600.
		return (getWidth() - 3 * cellSize()) / 2 + (point % 3 + 0.5f) * cellSize();
	}

	private float centerY(int point) {
		return (getHeight() - 3 * cellSize()) / 2 + (point / 3 + 0.5f) * cellSize();
	}

	private float radius() {
		// Ring and hit radius are 30% of a cell, 90 px for 300-pixel cells.
		return cellSize() * 0.3f;
	}

	/** {@inheritDoc} */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int lineColor = error ? errorColor : highlightColor;
		paint.setStyle(Paint.Style.STROKE);
		for (int i = 0; i < 9; i++) {
			// Visited points take the line color, error or highlight; the rest use the normal
			// color.
			paint.setColor(selected.contains(i) ? lineColor : normalColor);
			canvas.drawCircle(centerX(i), centerY(i), radius(), paint);
		}
		paint.setColor(lineColor);
		// Segments join consecutive visits in order, so the drawn path matches the password
		// string.
		for (int i = 0; i < selected.size(); i++) {
			int point = selected.get(i);
			paint.setStyle(Paint.Style.FILL);
			// A filled dot a third of the ring radius marks each visited point.
			canvas.drawCircle(centerX(point), centerY(point), radius() / 3, paint);
			if (i > 0) {
				int previous = selected.get(i - 1);
				canvas.drawLine(centerX(previous), centerY(previous), centerX(point), centerY(point), paint);
			}
		}
		// 最后一个点到手指的连线
		if (touching && !selected.isEmpty()) {
			int last = selected.get(selected.size() - 1);
			canvas.drawLine(centerX(last), centerY(last), touchX, touchY, paint);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// getActionMasked strips the pointer index, so only these single-pointer actions are
		// matched.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Each new gesture starts from an empty pattern and clears any error display.
			reset();
			// fall through: the point under the finger counts
		case MotionEvent.ACTION_MOVE:
			touching = true;
			touchX = event.getX();
			touchY = event.getY();
			// Circles are 0.6 cells wide and a full cell apart, so one event adds at most one
			// point; the contains test keeps a revisited point from being added again.
			for (int i = 0; i < 9; i++) {
				if (!selected.contains(i) && Math.hypot(touchX - centerX(i), touchY - centerY(i)) <= radius()) {
					selected.add(i);
				}
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			touching = false;
			invalidate();
			// A tap or drag that touched no point reports nothing; an L from top-left down the
			// left column and across the bottom gives "03678".
			if (!selected.isEmpty() && onCompleteListener != null) {
				StringBuilder password = new StringBuilder();
				for (int point : selected) {
					password.append(point);
				}
				onCompleteListener.onComplete(password.toString());
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			// Cancel clears the pattern without calling the listener.
			touching = false;
			reset();
			return true;
		default:
			// Other actions, such as a second pointer, go to the default View handling.
			return super.onTouchEvent(event);
		}
	}
}
