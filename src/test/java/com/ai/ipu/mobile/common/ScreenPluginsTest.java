/*
 * Robolectric tests of the screen plugins, driven through MainActivity.execute: screen recording,
 * screenshots, the capture permission switch and the status bar color. Helpers run a call and
 * return the evaluated script, strip the ok wrapper to get the answer, list the views added to the
 * window manager, and play touch sequences. The media projection is faked at the system edge.
 * grant answers the consent screen with a binder that records stop, and custom shadows make the
 * recorder write a file or fail, or expose the mirror surface so a frame can be drawn.
 */
package com.ai.ipu.mobile.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.compat.Compatibility;
import android.compat.Compatibility.ChangeConfig;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ai.ipu.mobile.MainActivity;
import com.ai.ipu.mobile.app.IpuAppInfo;
import com.ai.ipu.mobile.common.screenshort.MarkSizeView;
import com.ai.ipu.mobile.common.screenshort.MobileScreenShort;
import com.ai.ipu.mobile.utils.ViewScreenShortUtil;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ScreenPluginsTest {
	private static final String OK = "(function(msg){ok(unescape(msg));})('";
	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	/**
	 * The system's consent screen intent, used to register and recognise the activity that the
	 * plugins start.
	 */
	private final Intent consent = ((MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();

	private String run(String plugin, String action, String params) {
		activity.execute(plugin, action, params, "ok", "fail");
		// Idling first lets posted scripts and toasts run before the last script is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity.getCurrentWebView()).getLastEvaluatedJavascript();
	}

	private String answer(String plugin, String action, String params) {
		String js = run(plugin, action, params);
		assertTrue(js, js.startsWith(OK));
		// Strips OK and the closing ') so that only the escaped argument is left.
		return js.substring(OK.length(), js.length() - 2);
	}

	private List<View> windows() {
		// Floating views that the plugins add to the window manager, such as the stop button and
		// the marking layer, appear here; the tests take the last as the newest.
		return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
	}

	private boolean shownAfter(View view, float... xy) {
		for (int i = 0; i < xy.length; i += 2) {
			// The first pair is DOWN, the last pair UP and any pairs between MOVE. For example,
			// four values give DOWN then UP, a tap, while two values give only DOWN.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy[i], xy[i + 1], 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
		// True while the view is still attached, so a false result means the touches removed it.
		return windows().contains(view);
	}

	private static void assertSize(Bitmap bitmap, int width, int height) {
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	private boolean stopped; // the system's projection was stopped

	/** grants the consent screen the plugin opened, handing back a projection as the system does */
	private void grant() {
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The binder carries an IMediaProjection stub whose stop sets stopped, so the test sees
		// when the plugin ends the projection.
		Binder token = new Binder();
		token.attachInterface(new IMediaProjection.Default() {
			@Override
			public void stop() {
				stopped = true;
			}
		}, IMediaProjection.Stub.DESCRIPTOR);
		// Robolectric enables every compat change; on a phone this one binds only apps targeting 34 and later
		Compatibility.setOverrides(new ChangeConfig(Collections.emptySet(), Collections.singleton(269849258L)));
		// Clearing in finally limits the override to the delivery of this one result.
		try {
			shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token));
		} finally {
			Compatibility.clearOverrides();
		}
	}

	/** runs call on a thread whose capture, posted to the main thread, is drawn before it can wait; false if it never returns */
	private static boolean returnsWhenDrawnFirst(Callable<?> call) throws InterruptedException {
		// Any exception from call only ends the thread; the result depends only on whether the
		// thread finished.
		Thread caller = new Thread(() -> {
			try {
				call.call();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// A daemon thread cannot keep the JVM alive if call never returns.
		caller.setDaemon(true);
		// Draining first means anything queued after this point came from the caller.
		shadowOf(Looper.getMainLooper()).idle();
		synchronized (caller) { // the caller waits on itself, so it must wait for this lock first
			caller.start();
			// Waits until the caller has posted its capture to the main looper. It then runs the
			// capture while still holding the lock, so drawing finishes before the caller can
			// start waiting on itself.
			while (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(10);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The wait is bounded at five seconds, and a caller still alive counts as hung.
		caller.join(5000);
		return !caller.isAlive();
	}

	@Test
	public void recordScreenAsksConsentOrToasts() {
		// With no activity to handle the consent intent, the plugin only shows a toast saying
		// recording is unsupported.
		run("RecordScreen", "executeScreenRecord", "[]");
		assertEquals("不支持屏幕录制", ShadowToast.getTextOfLatestToast());
		// Registering the consent component makes the second call start it for a result and create
		// screen_record.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(consent.getComponent());
		run("RecordScreen", "executeScreenRecord", "[]");
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(consent.getComponent(), started.getComponent());
		assertTrue(new File(IpuAppInfo.getSdcardAppPath(), "screen_record").isDirectory());
		shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
		// Refusing consent shows the refusal toast.
		assertEquals("拒绝录制", ShadowToast.getTextOfLatestToast());
	}

	/** Robolectric's recorder writes no file: this one writes the output file when stopped, as a real one finishes it */
	@Implements(MediaRecorder.class)
	public static class FileRecorder extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void stop() {
			// The shadow's own stop runs first, then one byte is written to the output path the
			// plugin set.
			super.stop();
			try {
				Files.write(Paths.get(getOutputPath()), new byte[] { 0 });
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	@Test
	@Config(shadows = FileRecorder.class)
	public void grantedRecordingRunsUntilStopTapped() {
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(consent.getComponent());
		run("RecordScreen", "executeScreenRecord", "[]");
		grant();
		DisplayManager displays = activity.getSystemService(DisplayManager.class);
		// Granting starts mirroring into a virtual display alongside the default one.
		assertEquals(2, displays.getDisplays().length);
		TextView stop = (TextView) windows().get(windows().size() - 1);
		assertEquals("停止录制", stop.getText().toString());
		File dir = new File(IpuAppInfo.getSdcardAppPath(), "screen_record");
		// No file exists while recording, because the recorder writes it only on stop.
		assertEquals(0, dir.list().length);
		// A tap on stop removes the button and releases the virtual display. The file is named
		// with eight digits, a dash, six digits and .mp4.
		assertFalse(shownAfter(stop, 5, 5, 5, 5));
		assertEquals(1, displays.getDisplays().length);
		assertTrue(dir.list()[0].matches("\\d{8}-\\d{6}\\.mp4"));
	}

	/** a real recorder's stop throws when no frame was encoded yet */
	@Implements(MediaRecorder.class)
	public static class NoFrameRecorder extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void stop() {
			super.stop();
			throw new RuntimeException("stop failed.");
		}
	}

	@Test
	@Config(shadows = NoFrameRecorder.class)
	public void stopTappedBeforeAnyFrameStillEndsRecording() {
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(consent.getComponent());
		run("RecordScreen", "executeScreenRecord", "[]");
		grant();
		// Even when stopping the recorder throws, a tap removes the button, stops the projection,
		// releases the virtual display and shows a failure toast.
		assertFalse(shownAfter(windows().get(windows().size() - 1), 5, 5, 5, 5));
		assertTrue(stopped);
		assertEquals(1, activity.getSystemService(DisplayManager.class).getDisplays().length);
		assertEquals("录制失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void captureScreenSwitchesSecureFlag() {
		// false sets FLAG_SECURE on the window and true clears it. getCaptrueScreenStatus reports
		// the last value set as text.
		run("MobileScreenShort", "captureScreen", "[false]");
		assertEquals("false", answer("MobileScreenShort", "getCaptrueScreenStatus", "[]"));
		assertEquals(WindowManager.LayoutParams.FLAG_SECURE, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
		run("MobileScreenShort", "captureScreen", "[true]");
		assertEquals("true", answer("MobileScreenShort", "getCaptrueScreenStatus", "[]"));
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
	}

	@Test
	public void viewCapturesHandBackPngPathOrBase64() {
		View decor = activity.getWindow().getDecorView();
		View web = activity.getCurrentWebView();
		// Robolectric's WebView keeps no frame from layout: give it the one its parent has
		web.setRight(320);
		web.setBottom(400);
		// Each action's image is checked against the size of the view it draws: the decor view for
		// the first, then the web view twice.
		String[] actions = {"getScreenImage", "noStatusScreenCapture", "webviewScreenCapture"};
		View[] drawn = {decor, web, web};
		for (int i = 0; i < actions.length; i++) {
			// Parameter 0 asks for a PNG file under the screen folder and answers with its path; 1
			// asks for Base64 text.
			String path = answer("MobileScreenShort", actions[i], "[0]");
			assertTrue(path, path.startsWith(IpuAppInfo.getSdcardAppPath() + "/screen/"));
			assertSize(BitmapFactory.decodeFile(path), drawn[i].getWidth(), drawn[i].getHeight());
		}
		// The escaped '=' padding is restored before decoding with Base64 default flags.
		byte[] png = Base64.decode(answer("MobileScreenShort", "getScreenImage", "[1]").replace("%3D", "="), 0);
		assertSize(BitmapFactory.decodeByteArray(png, 0, png.length), decor.getWidth(), decor.getHeight());
	}

	@Test
	public void areaCaptureHandsBackDraggedRectangle() {
		// handMovementScreenCapture adds a MarkSizeView layer on which a rectangle is dragged out.
		run("MobileScreenShort", "handMovementScreenCapture", "[0]");
		View mark = windows().get(windows().size() - 1);
		assertTrue(mark instanceof MarkSizeView);
		// Dragging from (10,70) to (60,40) gives a 50 by 30 capture, so the rectangle is
		// normalised whatever the drag direction. The repeated last point supplies the UP.
		assertFalse(shownAfter(mark, 10, 70, 60, 40, 60, 40));
		String js = shadowOf(activity.getCurrentWebView()).getLastEvaluatedJavascript();
		assertSize(BitmapFactory.decodeFile(js.substring(OK.length(), js.length() - 2)), 50, 30);
		run("MobileScreenShort", "handMovementScreenCapture", "[0]");
		mark = windows().get(windows().size() - 1);
		// A tap from (10,10) to (15,15), with DOWN and UP and no MOVE, closes the layer without
		// sending anything to the page.
		assertFalse(shownAfter(mark, 10, 10, 15, 15));
		// fullScreenCapture sends nothing yet and asks for consent with request code 100; refusing
		// it reaches fail.
		assertEquals(js, run("MobileScreenShort", "fullScreenCapture", "[0]"));
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(100, started.requestCode);
		assertEquals(consent.getComponent(), started.intent.getComponent());
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertTrue(shadowOf(activity.getCurrentWebView()).getLastEvaluatedJavascript().startsWith("(function(msg){fail("));
	}

	/** keeps the surface the projection mirrors the screen into, for the test to draw a frame there as the system would */
	@Implements(MediaProjection.class)
	public static class MirrorSurface {
		/**
		 * Static so the test can reach it from outside the shadow; it holds the last surface
		 * passed in.
		 */
		static Surface surface;
		@RealObject
		private MediaProjection real;

		@Implementation
		protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface, VirtualDisplay.Callback callback, Handler handler) {
			MirrorSurface.surface = surface;
			// Direct reflection calls the real createVirtualDisplay, bypassing this shadow so that
			// it does not call itself.
			return reflector(Direct.class, real).createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler);
		}

		@ForType(MediaProjection.class)
		interface Direct {
			@org.robolectric.util.reflector.Direct
			VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface, VirtualDisplay.Callback callback, Handler handler);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = MirrorSurface.class)
	public void grantedFullCaptureSavesAFrameAndStopsProjection() throws Exception {
		run("MobileScreenShort", "fullScreenCapture", "[0]");
		grant();
		Canvas frame = MirrorSurface.surface.lockCanvas(null); // the screen's next frame
		// Posting the drawn canvas delivers one frame to whatever reads from the surface.
		MirrorSurface.surface.unlockCanvasAndPost(frame);
		String js = "";
		// The answer arrives asynchronously, so the test polls up to 100 times at 50 ms each,
		// idling the main looper every round until an ok script appears.
		for (int i = 0; i < 100 && !js.startsWith(OK); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			js = String.valueOf(shadowOf(activity.getCurrentWebView()).getLastEvaluatedJavascript());
		}
		byte[] png = Files.readAllBytes(Paths.get(js.substring(OK.length(), js.length() - 2)));
		DisplayMetrics screen = activity.getResources().getDisplayMetrics();
		// The saved PNG matches the display size, and the projection was stopped after the
		// capture.
		assertSize(BitmapFactory.decodeByteArray(png, 0, png.length), screen.widthPixels, screen.heightPixels);
		assertTrue(stopped);
	}

	@Test
	public void capturesFromAnotherThreadReturnWhenDrawnBeforeTheyWait() throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap[] got = new Bitmap[1];
		// getViewBitmap, called off the main thread, must return when the main thread draws before
		// it waits; its bitmap then has the decor view's size.
		assertTrue(returnsWhenDrawnFirst(() -> got[0] = ViewScreenShortUtil.getViewBitmap(activity, decor)));
		assertSize(got[0], decor.getWidth(), decor.getHeight());
		activity.getCurrentWebView().setRight(320);
		activity.getCurrentWebView().setBottom(400);
		// The plugin is built directly and given the ok callback, because execute is bypassed
		// here.
		MobileScreenShort plugin = new MobileScreenShort(activity);
		plugin.setCallback("ok");
		assertTrue(returnsWhenDrawnFirst(() -> {
			plugin.webviewScreenCapture(new JSONArray("[0]"));
			return null;
		}));
		shadowOf(Looper.getMainLooper()).idle();
		String js = shadowOf(activity.getCurrentWebView()).getLastEvaluatedJavascript();
		// The saved capture has the 320 by 400 frame that was given to the web view.
		assertSize(BitmapFactory.decodeFile(js.substring(OK.length(), js.length() - 2)), 320, 400);
	}

	@Test
	public void statusBarColourSetOrBadColourErrors() {
		// A parseable colour string sets the window's status bar colour. An unknown one makes the
		// action fail with a message starting with Unknown.
		run("MobileStatusBar", "setStatusBarColor", "[\"#ff0000\"]");
		assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
		String js = run("MobileStatusBar", "setStatusBarColor", "[\"nocolour\"]");
		assertTrue(js, js.startsWith("(function(msg){fail(unescape(msg));})('Unknown"));
	}
}
