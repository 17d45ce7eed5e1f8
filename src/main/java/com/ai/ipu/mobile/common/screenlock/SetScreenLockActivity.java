/*
 * Lets the user set or replace the gesture unlock pattern. When a pattern is already stored, the
 * first drawing must match it before any new pattern is accepted. The new pattern is then drawn
 * twice. When both drawings match, its MD5 hex digest is saved through lockView.resetPassWord
 * together with dataParam, and the activity finishes with result code SCREEN_LOCK. The fields
 * isValidate, isFirstTime and firstPassword carry this progress between onComplete calls, and
 * onClick rewinds it to the first drawing.
 */
package com.ai.ipu.mobile.common.screenlock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ai.ipu.basic.cipher.MD5;
import com.ai.ipu.mobile.R;
import com.ai.ipu.mobile.common.screenlock.view.LocusPassWordView;
import com.ai.ipu.mobile.data.SharedPrefUtil;

/**
 * 创建解锁图案
 * 
 */
public class SetScreenLockActivity extends Activity implements
		LocusPassWordView.OnCompleteListener, View.OnClickListener {

	/**
	 * Result code handed to setResult when a new pattern has been saved; it is also returned to
	 * the caller along with the dataParam extra.
	 */
	public static final int SCREEN_LOCK = 101;
	

	private static final String TAG = "SetScreenLockActivity";

	/**
	 * True while the next drawing is the first of the two new-pattern drawings; onComplete clears
	 * it after that drawing and the reset button sets it again.
	 */
	private boolean isFirstTime = true;
	// 已验证原手势密码
	private boolean isValidate = false;
	private TextView notifyView;
	private LocusPassWordView lockView;
	private Button resetBtn;
	/**
	 * Raw first drawing kept until the second drawing is compared with it; null before the first
	 * drawing and after a reset.
	 */
	private String firstPassword = null;
	/**
	 * Copied from the launching intent's "dataParam" extra, stored with the new pattern and echoed
	 * back in the result intent.
	 */
	String dataParam = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Holo theme is used only on API levels above HONEYCOMB_MR2 (13), that is 14 and
		// later; older devices get the plain light theme.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		} else {
			setTheme(android.R.style.Theme_Light);
		}
		View v = getLayoutInflater().inflate(R.layout.screenlock_reset_lock_layout,null);
      	// Each colour is read from the gesture colour preferences and falls back to the
      	// ScreenUnlockActivity default; Color.parseColor throws IllegalArgumentException on a
      	// string it cannot parse.
      	v.setBackgroundColor(Color.parseColor(SharedPrefUtil.get(LocusPassWordView.GESTURE_COLORS, LocusPassWordView.BG_COLOR, ScreenUnlockActivity.bg_color)));
		setContentView(v);
		notifyView = (TextView) findViewById(R.id.notify);
        notifyView.setTextColor(Color.parseColor(SharedPrefUtil.get(LocusPassWordView.GESTURE_COLORS, LocusPassWordView.NORMAL_TEXT_COLOR, ScreenUnlockActivity.normal_color)));
        lockView = (LocusPassWordView) findViewById(R.id.lock_view);
        resetBtn = (Button) findViewById(R.id.reset_btn);
		resetBtn.setTextColor(Color.parseColor(SharedPrefUtil.get(LocusPassWordView.GESTURE_COLORS, LocusPassWordView.HIGHLIGHT_TEXT_COLOR, ScreenUnlockActivity.highlight_color)));
        
		lockView.setOnCompleteListener(this);
		resetBtn.setOnClickListener(this);

		// The prompt depends on whether a pattern is stored: draw a new one, or first enter the
		// existing one.
		if (LocusPassWordView.isPasswordEmpty(getApplicationContext())) {
            notifyView.setText("绘制解锁图案！");
		} else {
			notifyView.setText("请输入您设置的手势密码");
		}
		Intent intent = this.getIntent();
		dataParam = intent.getStringExtra("dataParam");
	}
	
	@Override
	public void onComplete(String password) {
		// While a stored pattern exists and has not been verified, each drawing is only checked
		// against it and never taken as a new pattern.
		if (!LocusPassWordView.isPasswordEmpty(getApplicationContext())
				&& !isValidate) {
			if (lockView.verifyPassword(password)) {
				notifyView.setTextColor(Color.parseColor(SharedPrefUtil.get(LocusPassWordView.GESTURE_COLORS, LocusPassWordView.NORMAL_TEXT_COLOR, ScreenUnlockActivity.normal_color)));
				notifyView.setText("绘制解锁图案！");
				lockView.reset();
				isValidate = true;
			} else {
				isValidate = false;
				notifyView.setTextColor(Color.parseColor(SharedPrefUtil.get(LocusPassWordView.GESTURE_COLORS, LocusPassWordView.ERRO_TEXT_COLOR, ScreenUnlockActivity.erro_color)));
				Toast.makeText(this, "解锁图案错误，请重新输入！", Toast.LENGTH_SHORT)
						.show();
				lockView.markError();
			}
			return;
		} else if (isFirstTime) {
			firstPassword = password;
			lockView.reset();
			notifyView.setTextColor(Color.parseColor(SharedPrefUtil.get(LocusPassWordView.GESTURE_COLORS, LocusPassWordView.NORMAL_TEXT_COLOR, ScreenUnlockActivity.normal_color)));
            notifyView.setText("再次绘制解锁图案！");
            resetBtn.setVisibility(View.VISIBLE);
			isFirstTime = false;
			return;
		} else if (firstPassword.equals(password)) {

			try {
				// Only the MD5 hex digest is stored. If saving throws, the error is logged and the
				// activity stays open without a result.
				lockView.resetPassWord(MD5.hexDigest(firstPassword),dataParam);
				// 设置返回值
				Intent data = new Intent();
				data.putExtra("dataParam", dataParam);
				setResult(SCREEN_LOCK, data);
				finish();
				
			} catch (Exception e) {
				Log.w(TAG, e.getMessage(), e);
			}

		} else {
			// On a mismatch firstPassword is kept, so the next drawing is again compared with it;
			// the reset button is the way to choose a different first pattern.
			notifyView.setTextColor(Color.parseColor(SharedPrefUtil.get(LocusPassWordView.GESTURE_COLORS, LocusPassWordView.ERRO_TEXT_COLOR, ScreenUnlockActivity.erro_color)));
			notifyView.setText("与上次绘制不一致，请重新绘制！");
			lockView.markError();
		}
	}

	@Override
	public void onClick(View v) {
		// Reset leaves isValidate as it is, so the old pattern does not have to be verified again.
		if (v.getId() == R.id.reset_btn) {
			isFirstTime = true;
			notifyView.setText("绘制解锁图案！");
			resetBtn.setVisibility(View.INVISIBLE);
			firstPassword = null;
		}
	}

}
