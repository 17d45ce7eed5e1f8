/*
 * Opens KeyboardActivity and forwards each key press to a JavaScript function named by the caller.
 * openKeyboard stores the function name and registers handler with KeyboardConstants. Key presses
 * arrive as KEYBOARD_BTN messages carrying a "character" string. The handler escapes the character
 * and calls that function in the current web view. onActivityResult unregisters the handler once
 * the keyboard activity returns.
 */
package com.ai.ipu.mobile.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ai.ipu.basic.string.EscapeUnescape;
import com.ai.ipu.mobile.common.keyboard.KeyboardActivity;
import com.ai.ipu.mobile.common.keyboard.KeyboardConstants;
import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.frame.plugin.Plugin;

import org.json.JSONArray;

/**
 * 
 *
 * ClassName: MobileKeyboard 
 * @Description: 仿ios手机键盘
 * 
 */
public class MobileKeyboard extends Plugin {

	private static final int KEYBORAD = 1;
	/**
	 * Replaced by each openKeyboard call, so key presses go to the most recently named function.
	 */
	String functionName = "";

	public MobileKeyboard(IIpuMobile ipumobile) {
		super(ipumobile);
	}

	/**
	 * 打开键盘
	 * @param param
	 * @throws Exception
	 */
	public void openKeyboard(JSONArray param) throws Exception {
		functionName = param.getString(0);
		KeyboardConstants.setHandler(handler);
		Intent intent = new Intent(context, KeyboardActivity.class);
		startActivityForResult(intent, KEYBORAD);
	}

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that constructs this plugin, and executeJs runs there.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == KeyboardConstants.KEYBOARD_BTN) {
				Bundle data = msg.getData();
				String character = data.getString("character");

				String callback = "(function(msg){" + functionName + "(unescape(msg));})";
				// The character is escaped here and unescaped inside the wrapper, so quotes or
				// backslashes cannot end the single-quoted string literal early.
				String ret = callback + "('" + EscapeUnescape.escape(character) + "')";
				ipumobile.getCurrentWebView().executeJs(ret);
			}

		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		KeyboardConstants.setHandler(null);
	}
}
