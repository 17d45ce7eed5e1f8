/*
 * Base activity that hosts a NetWebView and dispatches calls from the page to native plugins.
 * onCreate runs initialize, createContentView, the web view styling and then the subclass's
 * loadHomePage, in that order. execute, callable from JavaScript, moves to the UI thread, creates
 * or reuses the named plugin, and reflectively calls the method named by action with the JSON
 * params. Activity results go back to the plugin that started the request, matched by request
 * code.
 */
package com.ai.ipu.mobile.frame.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.frame.config.MobileConfig;
import com.ai.ipu.mobile.frame.impl.WebviewSetting;
import com.ai.ipu.mobile.frame.plugin.Plugin;
import com.ai.ipu.mobile.frame.webview.IpuWebView;
import com.ai.ipu.mobile.frame.webview.NetWebView;
import com.ai.ipu.mobile.util.IpuMobileLog;
import com.ai.ipu.mobile.util.IpuMobileUtility;

import org.json.JSONArray;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * 以NetWebView加载页面的界面, 页面经插件桥调用本界面的插件
 */
public abstract class NetMobileActivity extends Activity implements IIpuMobile {
	private static final String TAG = "NetMobileActivity";
	protected ViewGroup mainLayout;
	protected NetWebView netWebView;
	protected WebviewSetting webviewSetting;
	/**
	 * One instance per plugin name, created on first call and kept for the activity's life, so a
	 * plugin keeps its state between calls.
	 */
	private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();
	/**
	 * Pending request code mapped to the plugin that started it; the entry is removed when its
	 * result arrives.
	 */
	private final Map<Integer, Plugin> resultPlugins = new HashMap<Integer, Plugin>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize();
		setContentView(createContentView());
		// Needs netWebView, which createContentView has just set.
		webviewSetting.setWebViewStyle(netWebView);
		loadHomePage();
	}

	/**
	 * An override must still set webviewSetting, since onCreate styles the web view through it.
	 */
	protected void initialize() {
		webviewSetting = new WebviewSetting(this);
	}

	/**
	 * An override must set netWebView as well, as styling and getCurrentWebView read it.
	 */
	protected ViewGroup createContentView() {
		mainLayout = new FrameLayout(this);
		netWebView = new NetWebView(this);
		mainLayout.addView(netWebView);
		return mainLayout;
	}

	protected abstract void loadHomePage();

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public IpuWebView getCurrentWebView() {
		return netWebView;
	}

	@Override
	public void startActivityForResult(Plugin plugin, Intent intent, int requestCode) {
		resultPlugins.put(requestCode, plugin);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Removing the entry delivers each request code once; results for codes not started
		// through a plugin are not forwarded.
		Plugin plugin = resultPlugins.remove(requestCode);
		if (plugin != null) {
			plugin.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	@JavascriptInterface
	public void execute(final String pluginName, final String action, final String params,
			final String callback, final String errorCallback) {
		// JavaScript interface methods run on a WebView background thread, so the work is posted
		// to the UI thread where plugins may touch views.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Plugin plugin = null;
				try {
					plugin = getPlugin(pluginName);
					plugin.setCallback(callback);
					plugin.setErrorCallback(errorCallback);
					// The action must be a public method taking one JSONArray; action "open" with
					// params "[\"a\"]" calls open(JSONArray). Callbacks are set before the call so
					// the method can report through them.
					plugin.getClass().getMethod(action, JSONArray.class).invoke(plugin, new JSONArray(params));
				} catch (Exception e) {
					// Method.invoke wraps the plugin's own exception, so its cause carries the
					// real message.
					Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
					// With no plugin, from an unknown name or a failed construction, the error
					// callback runs directly in the page; otherwise the plugin reports through the
					// callback it was just given.
					if (plugin == null) {
						IpuMobileLog.e(TAG, cause.getMessage(), cause);
						getCurrentWebView().executeJs(Plugin.toJs(errorCallback, String.valueOf(cause.getMessage())));
					} else {
						plugin.error(String.valueOf(cause.getMessage()));
					}
				}
			}
		});
	}

	private Plugin getPlugin(String name) throws Exception {
		Plugin plugin = plugins.get(name);
		if (plugin == null) {
			String className = MobileConfig.getInstance().getPluginClass(name);
			if (className == null) {
				IpuMobileUtility.error("No plugin named " + name);
			}
			// The plugin class needs a public constructor taking IIpuMobile; it is cached only
			// after construction succeeds, so a failing plugin is tried again on the next call.
			plugin = (Plugin) Class.forName(className).getConstructor(IIpuMobile.class).newInstance(this);
			plugins.put(name, plugin);
		}
		return plugin;
	}
}
