/*
 * Drives the signature plugin from the main page and checks what the page's JavaScript receives.
 * The page's execute call starts a SignatureActivity for result. open() builds that screen from
 * the started intent, stroke() draws on it with touch events, and answer() hands the screen's
 * result back to the page. Saving with nothing drawn, or right after clear, must leave the screen
 * open. Saving after a stroke finishes it with an escaped JPEG data URI, and the other clear
 * button finishes it with ok(null).
 */
package com.ai.ipu.mobile.common.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.ai.ipu.mobile.MainActivity;
import com.ai.ipu.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SignatureTest {

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own page.
	 */
	private final MainActivity page = Robolectric.buildActivity(MainActivity.class).setup().get();

	private SignatureActivity open() {
		page.execute("Signature", "getSignature", "[]", "ok", "fail");
		// This takes the intent that the execute call just started, so open() only works right
		// after a call that starts a screen for result.
		Intent started = shadowOf(page).getNextStartedActivityForResult().intent;
		SignatureActivity screen = Robolectric.buildActivity(SignatureActivity.class, started).setup().get();
		// Runs work the new screen posted to the main thread, so its views are ready before any
		// touches arrive.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private void stroke(View view) {
		// Down, move and up form one continuous line from (10,10) through (60,40) to (90,50),
		// which gives save something to store.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 60, 40, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 90, 50, 0));
	}

	private String answer(SignatureActivity screen) {
		ShadowActivity s = shadowOf(screen);
		// Passes the screen's result code and data to the page's result handling, as the system
		// would when the screen closes.
		shadowOf(page).receiveResult(screen.getIntent(), s.getResultCode(), s.getResultIntent());
		return shadowOf(page.getCurrentWebView()).getLastEvaluatedJavascript();
	}

	@Test
	public void drawnSignatureReachesThePageAndCancelGivesNull() {
		SignatureActivity screen = open();
		View sv = screen.findViewById(R.id.sv_main_activity);
		// Saving before anything is drawn must be refused.
		screen.findViewById(R.id.bt_save_main_activity).performClick();
		assertFalse(screen.isFinishing());
		stroke(sv);
		// Clearing erases the stroke, so the save that follows is treated like an empty pad.
		screen.findViewById(R.id.bt_clear_main_activity).performClick();
		screen.findViewById(R.id.bt_save_main_activity).performClick();
		assertFalse(screen.isFinishing());
		stroke(sv);
		screen.findViewById(R.id.bt_save_main_activity).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// EscapeUnescape turns ':' into %3A, ';' into %3B and ',' into %2C but keeps '/', so the
		// prefix data:image/jpg;base64, arrives as shown.
		assertTrue(answer(screen).startsWith("(function(msg){ok(unescape(msg));})('data%3Aimage/jpg%3Bbase64%2C"));

		screen = open();
		// This button cancels, and its answer is the bare ok(null) with no unescape wrapper.
		screen.findViewById(R.id.bt_clear_main_eliminate_activity).performClick();
		assertTrue(screen.isFinishing());
		assertEquals("ok(null);", answer(screen));
	}
}
