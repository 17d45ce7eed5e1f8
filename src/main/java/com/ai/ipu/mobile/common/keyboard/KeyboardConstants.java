/*
 * Holds a shared keyboard button code and one static Handler that callers can read or replace; the
 * default Handler is created when the class first loads.
 */
package com.ai.ipu.mobile.common.keyboard;

import android.os.Handler;

public class KeyboardConstants {
    
    public static final int KEYBOARD_BTN = 111;

    private static Handler handler = new Handler();

    public static Handler getHandler() {
	return handler;
    }

    public static void setHandler(Handler handler) {
	KeyboardConstants.handler = handler;
    }
}
