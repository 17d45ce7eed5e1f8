/*
 * Checks the app-info plugin end to end by running its actions through MainActivity.execute and
 * comparing the JavaScript each action leaves on the current WebView with the exact callback text
 * expected. The call and ok helpers together turn every assertion into a string comparison on that
 * evaluated script. The covered actions are cache size and clearing, version, package, name and
 * icon lookup, and the text-size snippet. The snippet test changes a private map in the shared
 * MobileConfig instance and restores it in a finally block.
 */
package com.ai.ipu.mobile.common.appinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.webkit.WebView;

import com.ai.ipu.basic.string.EscapeUnescape;
import com.ai.ipu.mobile.MainActivity;
import com.ai.ipu.mobile.data.SharedPrefUtil;
import com.ai.ipu.mobile.frame.config.MobileConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppMenuSettingPluginTest {

	/**
	 * A fully set-up MainActivity, so a current WebView exists for the plugin to answer into.
	 */
	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	/**
	 * Robolectric records only the most recent script, so each call must be read before the next
	 * one runs.
	 */
	private String lastJs() {
		return shadowOf(activity.getCurrentWebView()).getLastEvaluatedJavascript();
	}

	/**
	 * Runs one plugin action with success and error callbacks named ok and fail, then returns the
	 * script that action produced.
	 */
	private String call(String action, String params) {
		activity.execute("AppMenuSettingPlugin", action, params, "ok", "fail");
		return lastJs();
	}

	/**
	 * Rebuilds the success callback in the exact form the plugin emits: the escaped result passed
	 * to ok through unescape.
	 */
	private static String ok(String result) {
		return "(function(msg){ok(unescape(msg));})('" + EscapeUnescape.escape(result) + "')";
	}

	/**
	 * Creates parent folders and sets the file's length without writing data, so the cache gets
	 * files of exact byte sizes.
	 */
	private static void sized(File file, long length) throws Exception {
		file.getParentFile().mkdirs();
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		raf.setLength(length);
		raf.close();
	}

	/**
	 * 512 bytes plus 1024 bytes in a subfolder make 1536 bytes, reported as 1.5KB, which shows
	 * that subfolders are counted.
	 */
	@Test
	public void cacheSizeCountsSubFoldersAndClearCacheEmptiesIt() throws Exception {
		File cache = activity.getCacheDir();
		sized(new File(cache, "a"), 512);
		sized(new File(cache, "sub/b"), 1024);
		assertEquals(ok("1.5KB"), call("getCacheSize", "[]"));
		// Growing b to 1572864 bytes gives 1573376 in total, about 1.5005 MB, so the 512-byte file
		// does not change the rounded 1.5MB.
		sized(new File(cache, "sub/b"), 1536 * 1024);
		assertEquals(ok("1.5MB"), call("getCacheSize", "[]"));
		assertEquals(ok("suc"), call("clearCache", "[]"));
		// Clearing must remove the subfolder too, not only the files inside it, so the cache
		// folder ends up with no entries.
		assertEquals(0, cache.list().length);
		assertEquals(ok("0KB"), call("getCacheSize", "[]"));
	}

	@Test
	public void appInfoComesFromTheManifest() {
		// These values are expected to come from the test manifest and resources.
		assertEquals(ok("1.0.0"), call("getAppVersion", "[]"));
		assertEquals(ok("com.ai.ipu.mobile"), call("getPackageName", "[]"));
		assertEquals(ok("IPU Mobile"), call("getAppName", "[]"));
		// The first icon comes through the default path; the adaptive icon set below forces a
		// drawable that is not a BitmapDrawable to be rendered to PNG.
		assertPng(call("getAppIcon", "[]"));
		Drawable layer = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888));
		shadowOf(activity.getPackageManager()).setUnbadgedApplicationIcon("com.ai.ipu.mobile", new AdaptiveIconDrawable(layer, layer));
		assertPng(call("getAppIcon", "[]"));
	}

	private static void assertPng(String js) {
		// Takes the text between ")('" and the closing "')", turns the escaped %3D padding back
		// into '=' and checks the PNG signature in the decoded bytes.
		String base64 = js.substring(js.indexOf(")('") + 3, js.length() - 2).replace("%3D", "=");
		byte[] png = Base64.decode(base64, Base64.DEFAULT);
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
	}

	/**
	 * Shows that a stored snippet is only saved and injected into finished pages once
	 * insertSnippet is enabled in the config.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void textSizeSnippetGoesIntoLaterPagesOnlyWithInsertSnippet() throws Exception {
		WebView webView = activity.getCurrentWebView();
		// An old snippet is stored first, so the later check proves changeTextSize replaces it
		// instead of keeping it.
		SharedPrefUtil.put("IpuSharedPre", "code_snippet", "<b>old</b>");
		call("changeTextSize", "[\"l\"]");
		// With insertSnippet off, the plugin only shows a toast asking for that attribute in
		// mobile-config.xml.
		assertEquals("请在mobile-config.xml中配置insertSnippet属性！", ShadowToast.getTextOfLatestToast());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, MainActivity.HOME_PAGE);
		// No script was evaluated on page finish, so the old stored snippet is not injected while
		// the option is off.
		assertNull(lastJs());
		// MobileConfig has no setter here, so the private configs map of the singleton is changed
		// through reflection.
		Field field = MobileConfig.class.getDeclaredField("configs");
		field.setAccessible(true);
		Map<String, String> configs = (Map<String, String>) field.get(MobileConfig.getInstance());
		configs.put("insertSnippet", "true");
		try {
			call("changeTextSize", "[\"l\"]");
			assertEquals("设置成功，应用下次重启后生效！", ShadowToast.getTextOfLatestToast());
			shadowOf(webView).getWebViewClient().onPageFinished(webView, MainActivity.HOME_PAGE);
		} finally {
			// Reset in finally because the singleton lives on after this test and would otherwise
			// leak the setting into other tests.
			configs.put("insertSnippet", "false");
		}
		// The size code "l" ends up as the size attribute on the html element.
		String snippet = "<script>document.getElementsByTagName('html')[0].setAttribute('size',\"l\");</script>";
		assertEquals(snippet, SharedPrefUtil.get("IpuSharedPre", "code_snippet", ""));
		// The injected script carries the escaped snippet through unescape; the full script is the
		// assertion message if it fails.
		assertTrue(lastJs(), lastJs().contains("unescape('" + EscapeUnescape.escape(snippet) + "')"));
	}
}
