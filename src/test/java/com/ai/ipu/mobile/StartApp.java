package com.ai.ipu.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: runs the launcher in Robolectric (the host), and, given -Dcall="Plugin.action [params]",
 * makes that call through the web view's interface as a page does and prints what the page gets back.
 * Not a test of its own (surefire runs it only when named with -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowWebView webView = shadowOf(activity.getCurrentWebView());
		System.out.println("home page loaded: " + webView.getLastLoadedUrl());
		String call = System.getProperty("call", "").trim();
		if (call.isEmpty()) {
			return;
		}
		int dot = call.indexOf('.');
		int space = call.indexOf(' ');
		String params = space < 0 ? "[]" : call.substring(space + 1);
		activity.execute(call.substring(0, dot), call.substring(dot + 1, space < 0 ? call.length() : space),
				params, "callback", "error");
		for (int i = 0; i < 50 && webView.getLastEvaluatedJavascript() == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("the page gets: " + webView.getLastEvaluatedJavascript());
	}
}
