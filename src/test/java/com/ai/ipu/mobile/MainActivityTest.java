/*
 * Robolectric tests of MainActivity's page bridge. They cover the start page and the IpuNative
 * interface, a plugin call answered through the ok callback, failures sent to fail, and an
 * activity result routed to the plugin that started it. lastJs reads the last script without
 * draining the looper, so these tests rely on the calls answering on the main thread.
 */
package com.ai.ipu.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ai.ipu.mobile.common.signature.SignatureActivity;
import com.ai.ipu.mobile.frame.webview.NetWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	private String lastJs() {
		return shadowOf(activity.getCurrentWebView()).getLastEvaluatedJavascript();
	}

	@Test
	public void startShowsHomePageWithPluginBridge() throws Exception {
		ShadowWebView webView = shadowOf(activity.getCurrentWebView());
		assertEquals(MainActivity.HOME_PAGE, webView.getLastLoadedUrl());
		// The activity itself is the object that pages reach under IpuNative.
		assertSame(activity, webView.getJavascriptInterface(NetWebView.JS_INTERFACE));
		assertTrue(activity.getCurrentWebView().getSettings().getJavaScriptEnabled());
		InputStream in = activity.getAssets().open("index.html");
		// Reads the whole asset as one token, since \A matches only at the start of input.
		String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		assertTrue(page.contains("ipu.js"));
	}

	@Test
	public void pageCallReachesPluginAndItsCallback() {
		// Of the two package names, only the installed one comes back.
		activity.execute("InstalledApps", "detectApps", "[\"com.ai.ipu.mobile,no.such.app\"]", "ok", "fail");
		assertEquals("(function(msg){ok(unescape(msg));})('com.ai.ipu.mobile')", lastJs());
	}

	@Test
	public void thrownActionReachesErrorCallback() {
		// An empty parameter array makes the action throw an index error, whose message reaches
		// fail escaped. An unknown plugin name also reaches fail.
		activity.execute("InstalledApps", "detectApps", "[]", "ok", "fail");
		assertTrue(lastJs(), lastJs().startsWith("(function(msg){fail(unescape(msg));})('Index%200%20out%20of%20range"));
		activity.execute("NoSuchPlugin", "run", "[]", "ok", "fail");
		assertEquals("(function(msg){fail(unescape(msg));})('No%20plugin%20named%20NoSuchPlugin')", lastJs());
	}

	@Test
	public void activityResultReachesThePluginThatAsked() {
		activity.execute("Signature", "getSignature", "[]", "ok", "fail");
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SignatureActivity.class.getName(), started.getComponent().getClassName());
		// The result arrives in the "signature" extra and is passed to ok unchanged.
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("signature", "sig"));
		assertEquals("(function(msg){ok(unescape(msg));})('sig')", lastJs());
	}
}
