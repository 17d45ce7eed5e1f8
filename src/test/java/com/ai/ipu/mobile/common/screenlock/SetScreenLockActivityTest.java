/*
 * Tests SetScreenLockActivity, which sets a gesture lock by drawing a pattern twice or first
 * checking a stored one. The tests drive a 300×300 lock view with synthetic touch paths and read
 * the prompt text, a toast, the drawn line colour and the stored MD5. start must run before draw,
 * notice or lineColor, because they all use its activity and its laid-out lock view. A finished
 * pattern is stored as the MD5 of its point numbers joined in drawing order.
 */
package com.ai.ipu.mobile.common.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ai.ipu.basic.cipher.MD5;
import com.ai.ipu.mobile.R;
import com.ai.ipu.mobile.common.screenlock.view.LocusPassWordView;
import com.ai.ipu.mobile.data.SharedPrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetScreenLockActivityTest {

	/**
	 * Set by start and read by every helper.
	 */
	private Activity activity;

	/**
	 * The view is measured and laid out by hand so its 3×3 points sit in known 100px cells before
	 * any touch.
	 */
	private void start() {
		Intent intent = new Intent().putExtra("dataParam", "p1");
		activity = Robolectric.buildActivity(SetScreenLockActivity.class, intent).setup().get();
		View lock = activity.findViewById(R.id.lock_view);
		lock.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		lock.layout(0, 0, 300, 300);
	}

	/** Draws through the points (0-8, row by row) with one finger, 100px cells. */
	private void draw(int... points) {
		// Point p sits in column p % 3 and row p / 3 and is touched at its cell centre, so point 5
		// is touched at (250, 150).
		View lock = activity.findViewById(R.id.lock_view);
		long t = SystemClock.uptimeMillis();
		// The loop sends one event more than the number of points: a down on the first, moves for
		// the others, and an up that repeats the last point.
		for (int i = 0; i <= points.length; i++) {
			int p = points[Math.min(i, points.length - 1)];
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			lock.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, 50 + p % 3 * 100, 50 + p / 3 * 100, 0));
		}
	}

	private String notice() {
		return ((TextView) activity.findViewById(R.id.notify)).getText().toString();
	}

	/** The colour the lock view draws its joined points and lines in. */
	private int lineColor() {
		// Draws the view into a shadow canvas and takes the paint of the tenth circle drawn.
		Canvas canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
		activity.findViewById(R.id.lock_view).draw(canvas);
		ShadowLegacyCanvas shadow = Shadow.extract(canvas);
		return shadow.getDrawnCircle(9).paint.getColor();
	}

	/**
	 * A new pattern must be drawn twice the same way; a different second pattern is rejected in
	 * the error colour until reset.
	 */
	@Test
	public void newPatternDrawnTwiceIsStoredAndReturned() {
		// The background colour is read from prefs and applied to the parent of the notice text.
		SharedPrefUtil.put(LocusPassWordView.GESTURE_COLORS, LocusPassWordView.BG_COLOR, "#123456");
		start();
		assertEquals(Color.parseColor("#123456"), ((ColorDrawable) ((View) activity.findViewById(R.id.notify).getParent()).getBackground()).getColor());
		assertEquals("绘制解锁图案！", notice());
		View reset = activity.findViewById(R.id.reset_btn);
		// Reset stays hidden until a first pattern has been drawn.
		assertEquals(View.INVISIBLE, reset.getVisibility());
		draw(0, 1, 2, 4);
		assertEquals("再次绘制解锁图案！", notice());
		assertEquals(View.VISIBLE, reset.getVisibility());
		draw(0, 1, 2, 5);
		// A second pattern that differs from the first shows the mismatch prompt.
		assertEquals("与上次绘制不一致，请重新绘制！", notice());
		assertEquals(Color.parseColor(ScreenUnlockActivity.erro_color), lineColor());
		reset.performClick();
		// After reset, 3-4-5 drawn twice is accepted and stored.
		draw(3, 4, 5);
		draw(3, 4, 5);
		assertTrue(activity.isFinishing());
		assertEquals(SetScreenLockActivity.SCREEN_LOCK, shadowOf(activity).getResultCode());
		// The dataParam extra from the start intent is returned with the result.
		assertEquals("p1", shadowOf(activity).getResultIntent().getStringExtra("dataParam"));
		// The stored value is the MD5 of "345", the point numbers in drawing order.
		assertEquals(MD5.hexDigest("345"), SharedPrefUtil.get("screen_lock", "password", ""));
	}

	/**
	 * With a stored password, the old pattern must be drawn first; a wrong one gives a toast and
	 * the error colour.
	 */
	@Test
	public void storedPatternMustBeDrawnBeforeANewOne() {
		// The stored password is the MD5 of "0124", matching the points 0, 1, 2 and 4.
		SharedPrefUtil.put("screen_lock", "password", MD5.hexDigest("0124"));
		start();
		assertEquals("请输入您设置的手势密码", notice());
		draw(0, 1, 2);
		assertEquals("解锁图案错误，请重新输入！", ShadowToast.getTextOfLatestToast());
		assertEquals(Color.parseColor(ScreenUnlockActivity.erro_color), lineColor());
		draw(0, 1, 2, 4);
		// The correct old pattern moves on to the new-pattern prompt.
		assertEquals("绘制解锁图案！", notice());
		draw(8, 7);
		draw(8, 7);
		assertEquals(SetScreenLockActivity.SCREEN_LOCK, shadowOf(activity).getResultCode());
		// Drawing order is kept, so 8 then 7 is stored as the MD5 of "87", not "78".
		assertEquals(MD5.hexDigest("87"), SharedPrefUtil.get("screen_lock", "password", ""));
	}
}
