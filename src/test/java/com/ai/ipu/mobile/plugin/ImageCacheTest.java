/*
 * Exercises the ImageCache plugin and GlideUtil against a local server that serves the PNG bytes
 * at /a.png and 404 for anything else. On success, setImageWithURLs reports through an
 * ipuImgDownload event carrying the url and cached path. setImageWithURL answers with the escaped
 * file URI, and that file must load into an ImageView through Glide. saveImageToAlbum writes a
 * timestamp-named copy and broadcasts a media scan, and clearImageCache deletes the cached file.
 * Failures answer with an empty path, null or '1'.
 */
package com.ai.ipu.mobile.plugin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ai.ipu.basic.string.EscapeUnescape;
import com.ai.ipu.mobile.MainActivity;
import com.ai.ipu.mobile.util.DirectionUtil;
import com.ai.ipu.mobile.utils.GlideUtil;
import com.bumptech.glide.Glide;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

	/**
	 * Decoded once and used both as the served body and as the expected content of the cached and
	 * saved files.
	 */
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	private HttpServer server;
	private String url;

	@Before
	public void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			boolean found = ex.getRequestURI().getPath().equals("/a.png");
			// Sending the exact length gives a fixed-length body. A length of -1 sends the 404
			// with no body.
			ex.sendResponseHeaders(found ? 200 : 404, found ? PNG.length : -1);
			if (found) {
				ex.getResponseBody().write(PNG);
			}
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png";
	}

	@After
	public void stop() {
		server.stop(0);
		// Tears down the Glide singleton so the next test starts with a fresh one.
		Glide.tearDown();
	}

	private String page(String action, String params, String cb) throws Exception {
		activity.execute("ImageCache", action, params, cb, "fail");
		return answer(cb);
	}

	/**
	 * Same polling as the page call, up to 400 rounds of 50 ms, but it returns as soon as cb(
	 * appears, with no extra wait.
	 */
	private String answer(String cb) throws Exception {
		String js = null;
		for (int i = 0; i < 400 && (js == null || !js.contains(cb + "(")); i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
			js = shadowOf(activity.getCurrentWebView()).getLastEvaluatedJavascript();
		}
		return js;
	}

	/**
	 * Builds the script the plugin is expected to evaluate. EscapeUnescape turns {"url": into
	 * %7B%22url%22%3A because '{', '"' and ':' are outside the kept set.
	 */
	private static String event(String url, String path) throws Exception {
		String data = new JSONObject().put("url", url).put("path", path).toString();
		return "(function(msg){IpuMobile.triggerEvent('ipuImgDownload',unescape(msg));})('"
				+ EscapeUnescape.escape(data) + "')";
	}

	@Test
	public void pageCachesShowsSavesAndClearsImage() throws Exception {
		// Naming the callback triggerEvent makes answer() stop on the IpuMobile.triggerEvent(
		// inside the event script.
		String urlsEvent = page("setImageWithURLs", "[[\"" + url + "\"],true]", "triggerEvent");
		activity.execute("ImageCache", "setImageWithURL", "[\"" + url + "\"]", "cbA", "fail");
		// The empty list is queued after cbA. Because answer() reads only the last evaluated
		// script, the cbA check below passes only if this call evaluates nothing later.
		activity.execute("ImageCache", "setImageWithURLs", "[[]]", "list", "fail");
		String js = answer("cbA");
		assertTrue(js, js.startsWith("(function(msg){cbA("));
		// The regex strips everything up to the last (' and the trailing '), leaving the escaped
		// argument. Decoding then turns %3A back into ':' to give a usable URI.
		String uri = URLDecoder.decode(js.replaceAll(".*\\('|'\\)$", ""), "UTF-8");
		File cached = new File(Uri.parse(uri).getPath());
		assertArrayEquals(PNG, Files.readAllBytes(cached.toPath()));
		// The event's path must be the same cached file that setImageWithURL reported.
		assertEquals(event(url, uri), urlsEvent);

		ImageView view = new ImageView(activity);
		// Fixed layout params give Glide a target size without a layout pass.
		view.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
		GlideUtil.setImageViewContent(activity, cached.getPath(), view);
		// Polls up to 100 rounds of 50 ms for Glide to deliver the drawable.
		for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(view.getDrawable() != null);

		assertEquals("(function(msg){cbS(unescape(msg));})('0')", page("saveImageToAlbum", "[\"" + url + "\"]", "cbS"));
		List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
		// The last broadcast must be the media scan, and its data URI points at the saved file.
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());
		File saved = new File(sent.get(sent.size() - 1).getData().getPath());
		assertEquals(DirectionUtil.getInstance(activity).getImageDirection(false), saved.getParent());
		// The name is a 14-digit stamp plus .png.
		assertTrue(saved.getName().matches("\\d{14}\\.png"));
		assertArrayEquals(PNG, Files.readAllBytes(saved.toPath()));

		// Clearing answers with the bare cbC(null) and removes the earlier cached file.
		assertEquals("cbC(null);", page("clearImageCache", "[]", "cbC"));
		assertFalse(cached.exists());
	}

	@Test
	public void failedImageAnswersEmptyPathAndOne() throws Exception {
		String bad = url.replace("a.png", "b.png");
		// A failed download still fires the event, with an empty path.
		assertEquals(event(bad, ""), page("setImageWithURLs", "[[\"" + bad + "\"]]", "triggerEvent"));
		// With no URL argument the error goes to the fail callback, which is why the poll waits
		// for fail.
		activity.execute("ImageCache", "setImageWithURL", "[]", "noUrl", "fail");
		assertTrue(answer("fail").startsWith("(function(msg){fail("));
		assertEquals("cbA(null);", page("setImageWithURL", "[\"" + bad + "\"]", "cbA"));
		assertEquals("(function(msg){cbS(unescape(msg));})('1')", page("saveImageToAlbum", "[\"" + bad + "\"]", "cbS"));
	}
}
