/*
 * Covers three web screens. IpuNewUrlActivity is opened by the page's MobileUrl.openUrl with an
 * escaped URL, a title, button flags, two colours and an optional bar-hiding flag. IpuUrlActivity
 * is built from url and buttons extras. IpuBrowserActivity has a bottom history bar. The tests
 * check bar colours and titles, popup menus, the back button once history exists, the result
 * passed back to the page, the floating close button, reload, the timeout and error pages, camera
 * and picker file choosing, the modes of the more button and history navigation.
 */
package com.ai.ipu.mobile.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.*;
import android.webkit.*;
import android.widget.TextView;

import com.ai.ipu.mobile.MainActivity;
import com.ai.ipu.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UrlScreensTest {
	private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
	/**
	 * Receives the URIs the page's file chooser callback is given.
	 */
	private Uri[] chosen;

	/** The media store, whose scan a camera intent's file URI goes through; it leaves the URI as it is. */
	public static class Media extends ContentProvider {
		/**
		 * Queries and inserts return null and delete and update return 0, so the provider stores
		 * nothing.
		 */
		public boolean onCreate() { return true; }
		public Bundle call(String m, String arg, Bundle e) { return new Bundle(); }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Goes through the page's plugin call and builds the screen from the intent it started for
	 * result.
	 */
	private IpuNewUrlActivity openUrl(String params) {
		main.execute("MobileUrl", "openUrl", params, "ok", "fail");
		Intent it = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(IpuNewUrlActivity.class, it).setup().get();
	}

	@Test
	public void pageOpensUrlScreenAndGetsItsResult() {
		// The URL arrives escaped and is loaded decoded. The first colour, #FF0000, becomes the
		// bar background 0xFFFF0000, and the second, #00FF00, becomes the title colour 0xFF00FF00.
		// With false as the second flag, the search item is hidden.
		IpuNewUrlActivity a = openUrl("[\"http%3A%2F%2F127.0.0.1%2Fa\",\"T\",[true,false,true],[\"#FF0000\",\"#00FF00\"]]");
		WebView wv = a.getCurrentWebView();
		assertEquals("http://127.0.0.1/a", shadowOf(wv).getLastLoadedUrl());
		assertNull(a.getActionBar());
		TextView title = a.findViewById(R.id.tv_url_title);
		assertEquals("T", title.getText().toString());
		assertEquals(0xFF00FF00, title.getCurrentTextColor());
		assertEquals(0xFFFF0000, ((ColorDrawable) a.findViewById(R.id.topbar_url).getBackground()).getColor());
		a.findViewById(R.id.btn_url_more).performClick();
		// The menu is a dialog, so its items are reached through the root view of the latest
		// dialog.
		View menu = ShadowAlertDialog.getLatestDialog().findViewById(R.id.close_popup).getRootView();
		assertEquals(View.GONE, menu.findViewById(R.id.search_popup).getVisibility());
		menu.findViewById(R.id.copylink_popup).performClick();
		assertEquals("已复制网址", ShadowToast.getTextOfLatestToast());
		View back = a.findViewById(R.id.btn_url_back);
		// Back stays hidden while the page has no history. After two entries and a finished load,
		// it must appear.
		assertEquals(View.GONE, back.getVisibility());
		shadowOf(wv).pushEntryToHistory("a");
		shadowOf(wv).pushEntryToHistory("b");
		shadowOf(wv).getWebViewClient().onPageFinished(wv, "b");
		assertEquals(View.VISIBLE, back.getVisibility());
		// closeUrl sets the screen's result to 'r'. The test forwards it to the page as the system
		// would.
		a.execute("MobileUrl", "closeUrl", "[\"r\"]", "ok", "fail");
		shadowOf(main).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertEquals("(function(msg){ok(unescape(msg));})('r')", shadowOf(main.getCurrentWebView()).getLastEvaluatedJavascript());
	}

	@Test
	public void hiddenBarGivesFloatButtonThatClosesOnConfirm() {
		// Title, flags and colours are null, and the fifth argument hides the bar.
		IpuNewUrlActivity a = openUrl("[\"u\",null,null,null,true]");
		// Lets the screen finish its posted layout work, including placing the floating button.
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, a.findViewById(R.id.btn_url_more).getVisibility());
		// A title received from the page fills the title view.
		shadowOf(a.getCurrentWebView()).getWebChromeClient().onReceivedTitle(null, "P");
		assertEquals("P", ((TextView) a.findViewById(R.id.tv_url_title)).getText().toString());
		// The floating button is the first child of the second child of the content view, and its
		// centre must sit at half the screen width.
		View b = ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(1)).getChildAt(0);
		assertEquals(a.getResources().getDisplayMetrics().widthPixels / 2, (b.getLeft() + b.getRight()) / 2);
		// Down and up at the same point with no move count as a tap, which opens the confirm
		// dialog.
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		// -1 is the dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
		// Back after finishing must still leave SUCCESS_CODE as the result.
		a.onBackPressed();
		assertEquals(IpuNewUrlActivity.SUCCESS_CODE, shadowOf(a).getResultCode());
	}

	private IpuUrlActivity urlScreen(String buttons) {
		Intent it = new Intent(main, IpuUrlActivity.class).putExtra("url", "http://127.0.0.1/a").putExtra("buttons", buttons);
		return Robolectric.buildActivity(IpuUrlActivity.class, it).setup().get();
	}

	private Intent choose(IpuUrlActivity a, boolean camera) {
		WebView wv = a.getCurrentWebView();
		// isCaptureEnabled decides the path: true must start the camera, false a picker.
		shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, v -> chosen = v, new WebChromeClient.FileChooserParams() {
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return null; }
			public boolean isCaptureEnabled() { return camera; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return null; }
		});
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	@Test
	public void urlScreenBarPopupErrorPagesAndFileChooser() {
		// Registers the stub media store under its real authority for the camera path.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		IpuUrlActivity a = urlScreen("[true,false,true]");
		WebView wv = a.getCurrentWebView();
		assertNull(a.getActionBar());
		a.findViewById(R.id.btn_refresh).performClick();
		// The refresh button must reload the page exactly once.
		assertEquals(1, shadowOf(wv).getReloadInvocations());
		a.findViewById(R.id.btn_url_more).performClick();
		assertTrue(a.popupMore.isShowing());
		a.popupMore.getContentView().findViewById(R.id.copylink_popup).performClick();
		assertEquals("已复制网址", ShadowToast.getTextOfLatestToast());
		// Advancing the main looper by 30 s fires the load timeout, which loads a page containing
		// the text "page load timeout".
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertTrue(shadowOf(wv).getLastLoadData().data.contains("页面加载超时"));
		// -2 is WebViewClient.ERROR_HOST_LOOKUP. The error page must include the description given
		// here.
		shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "no host", "b");
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(wv).getLastLoadData().data.contains("no host"));
		Intent cam = choose(a, true);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		// -1 is RESULT_OK. With no data, the chosen URI must be the file the screen created under
		// externalFiles/img/, named with today's yyyyMMdd_ prefix.
		shadowOf(a).receiveResult(cam, -1, null);
		assertTrue(chosen[0].getPath().startsWith(a.getExternalFilesDir(null) + "/img/" + new SimpleDateFormat("yyyyMMdd_").format(new Date())));
		Intent pick = choose(a, false);
		Uri img = Uri.parse("content://media/1");
		// A picker result's data URI is passed on unchanged.
		shadowOf(a).receiveResult(pick, -1, new Intent().setData(img));
		assertEquals(img, chosen[0]);
		View close = a.popupMore.getContentView().findViewById(R.id.close_popup);
		// With these flags the close item is shown, and clicking it finishes the screen.
		assertEquals(View.VISIBLE, close.getVisibility());
		close.performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void moreButtonRunsTheOnlyItemOrIsHidden() {
		// With [false,true] the button shows one item's glyph, and clicking it runs that item
		// directly.
		TextView more = urlScreen("[false,true]").findViewById(R.id.btn_url_more);
		assertEquals("\uf002", more.getText().toString());
		more.performClick();
		// The toast means "not implemented yet". With null buttons the more button is INVISIBLE
		// rather than GONE.
		assertEquals("暂未实现", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, urlScreen(null).findViewById(R.id.btn_url_more).getVisibility());
	}

	@Test
	public void browserBarWalksHistoryAndHomeCloses() {
		Intent it = new Intent().putExtra("url", "http://127.0.0.1/a");
		IpuBrowserActivity a = Robolectric.buildActivity(IpuBrowserActivity.class, it).setup().get();
		// The content's first child holds the web view's container, a 1-pixel divider and the bar,
		// in that order.
		ViewGroup page = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		WebView wv = (WebView) ((ViewGroup) page.getChildAt(0)).getChildAt(0);
		assertEquals("http://127.0.0.1/a", shadowOf(wv).getLastLoadedUrl());
		assertEquals(1, page.getChildAt(1).getLayoutParams().height);
		ViewGroup bar = (ViewGroup) page.getChildAt(2);
		shadowOf(wv).pushEntryToHistory("a");
		shadowOf(wv).pushEntryToHistory("b");
		// Bar children 0, 1 and 2 are back, home and forward. Back and forward walk the two pushed
		// entries, and home finishes the screen.
		bar.getChildAt(0).performClick();
		assertEquals("a", wv.getOriginalUrl());
		bar.getChildAt(2).performClick();
		assertEquals("b", wv.getOriginalUrl());
		bar.getChildAt(1).performClick();
		assertTrue(a.isFinishing());
	}
}
