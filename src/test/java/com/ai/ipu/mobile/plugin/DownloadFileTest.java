/*
 * Runs the page's DownloadFile plugin against a local HTTP server and checks the callback
 * argument, '0' for saved and '1' for refused or failed, along with the file on disk and the last
 * toast. The server returns "hi" for /f.txt and 404 for other paths. For /cut.txt it starts a body
 * and then breaks off. download() polls for the callback and then waits a little more, so a second
 * callback would replace the first and fail the assertions.
 */
package com.ai.ipu.mobile.plugin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.ai.ipu.mobile.MainActivity;
import com.ai.ipu.mobile.util.DirectionUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileTest {

	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	private HttpServer server;
	private String base;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, and it is read back when base is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			if (ex.getRequestURI().getPath().equals("/cut.txt")) {
				// A length of 0 makes the server send a chunked body of unknown length.
				ex.sendResponseHeaders(200, 0);
				ex.getResponseBody().write("hi".getBytes());
				ex.getResponseBody().flush();
				// Throwing without closing leaves the chunked body unfinished, so the client gets
				// a cut-off download.
				throw new IOException("connection lost");
			}
			boolean found = ex.getRequestURI().getPath().equals("/f.txt");
			// A length of -1 sends the 404 with no body.
			ex.sendResponseHeaders(found ? 200 : 404, found ? 2 : -1);
			if (found) {
				ex.getResponseBody().write("hi".getBytes());
			}
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** The page's call; waits for the answer, then a little longer to catch a second one. */
	private String download(String url, String dir, String cb) throws Exception {
		// Both arguments go in as JSON strings, so a dir of "null" arrives as the text null, not
		// as JSON null.
		activity.execute("DownloadFile", "downloadFile", "[\"" + url + "\",\"" + dir + "\"]", cb, "fail");
		String js = null;
		// Stops once the last evaluated script calls cb, or after 400 rounds of 50 ms (20 s).
		// Idling the main looper runs callbacks posted by the background download.
		for (int i = 0; i < 400 && (js == null || !js.contains(cb + "(")); i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
			js = shadowOf(activity.getCurrentWebView()).getLastEvaluatedJavascript();
		}
		Thread.sleep(300);
		shadowOf(getMainLooper()).idle();
		return shadowOf(activity.getCurrentWebView()).getLastEvaluatedJavascript();
	}

	@Test
	public void pageDownloadsFileOnce() throws Exception {
		// The file lands in the download directory DirectionUtil gives. The toast means "download
		// succeeded, file saved to" followed by the path.
		assertEquals("(function(msg){a(unescape(msg));})('0')", download(base + "/f.txt", "null", "a"));
		File file = new File(DirectionUtil.getInstance(activity).getDirection("download", false), "f.txt");
		assertEquals("hi", new String(Files.readAllBytes(file.toPath())));
		assertEquals("下载成功,文件已保存到" + file.getPath(), ShadowToast.getTextOfLatestToast());
		// Downloading the same file again must only show the "file already exists" toast.
		download(base + "/f.txt", "", "b");
		assertEquals("文件已存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void badDirOrFailedDownloadAnswersOneOnce() throws Exception {
		// An absolute dir and one that climbs out with .. are both refused. A 404 fails, and so
		// does a cut-off body.
		assertEquals("(function(msg){a(unescape(msg));})('1')", download(base + "/f.txt", "/sdcard", "a"));
		assertEquals("(function(msg){b(unescape(msg));})('1')", download(base + "/f.txt", "x/../..", "b"));
		assertEquals("(function(msg){c(unescape(msg));})('1')", download(base + "/no.txt", "", "c"));
		assertEquals("(function(msg){d(unescape(msg));})('1')", download(base + "/cut.txt", "", "d"));
		// A broken transfer must leave no partial file behind. The last toast means "download
		// error, save failed".
		assertFalse(new File(DirectionUtil.getInstance(activity).getDirection("download", false), "cut.txt").exists());
		assertEquals("下载异常，保存失败！", ShadowToast.getTextOfLatestToast());
	}
}
