/*
 * Robolectric tests that drive device plugins through MainActivity.execute and then check the
 * script the web view evaluated. Each call passes a plugin name, an action, JSON parameter text
 * and the callback names ok and fail. Each test fakes the system side: activity results, content
 * resolver cursors, the fingerprint manager and location providers. The outcome is read with page,
 * which drains the main looper first so that posted scripts have run.
 */
package com.ai.ipu.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ai.ipu.mobile.common.keyboard.KeyboardActivity;
import com.ai.ipu.mobile.common.keyboard.KeyboardConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest {

	/**
	 * A field initializer, so each test's fresh instance gets its own created and resumed
	 * activity.
	 */
	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	private String page() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity.getCurrentWebView()).getLastEvaluatedJavascript();
	}

	private static String ok(String escaped) {
		// Builds the success script that Plugin.toJs makes; escaped must already be in escaped
		// form.
		return "(function(msg){ok(unescape(msg));})('" + escaped + "')";
	}

	@Test
	public void chooseFileHandsBackPaths() {
		activity.execute("MobileChooseFile", "chooseFile", "[\"image/*\",true]", "ok", "fail");
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The type filter and the several-files flag from the parameters become the GET_CONTENT
		// intent's type and its EXTRA_ALLOW_MULTIPLE extra.
		assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
		assertEquals("image/*", asked.getType());
		assertTrue(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		// A file URI comes back as its plain path.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.png")));
		assertEquals(ok("/sdcard/a.png"), page());
		// This content URI's cursor has only a display name and no _data column, so it resolves to
		// no path and ok is called with null.
		Uri shared = Uri.parse("content://com.example.filemanager.fileprovider/root/Download/report.pdf");
		RoboCursor named = new RoboCursor();
		named.setColumnNames(Arrays.asList("_display_name"));
		named.setResults(new Object[][] { { "report.pdf" } });
		shadowOf(activity.getContentResolver()).setCursor(shared, named);
		activity.execute("MobileChooseFile", "chooseFile", "[\"*/*\"]", "ok", "fail");
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(shared));
		assertEquals("ok(null);", page());

		// Several picks arrive as ClipData with one item per URI, and each URI gets a cursor
		// giving a _data path.
		ClipData clip = null;
		for (String id : new String[] { "1", "2" }) {
			Uri uri = Uri.parse("content://picker/" + id);
			RoboCursor cursor = new RoboCursor();
			cursor.setColumnNames(Arrays.asList("_data"));
			cursor.setResults(new Object[][] { { "/sdcard/" + id + ".jpg" } });
			shadowOf(activity.getContentResolver()).setCursor(uri, cursor);
			if (clip == null) {
				clip = ClipData.newRawUri("", uri);
			} else {
				clip.addItem(new ClipData.Item(uri));
			}
		}
		activity.execute("MobileChooseFile", "chooseFile", "[\"image/*\",true]", "ok", "fail");
		Intent data = new Intent();
		data.setClipData(clip);
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, data);
		// Several paths are sent as one escaped JSON array string, whereas the single pick above
		// was sent as a bare path.
		assertEquals(ok("%5B%22%5C/sdcard%5C/1.jpg%22%2C%22%5C/sdcard%5C/2.jpg%22%5D"), page());
	}

	@Test
	public void fingerprintAnswersAndShowsDialog() {
		ShadowFingerprintManager fingerprints = Shadow.extract(activity.getSystemService(FingerprintManager.class));
		// Before any fingerprint setup, the support check answers 1 and authentication answers 2
		// straight away.
		activity.execute("FingerPrint", "isSupportFingerprintAuthentication", "[]", "ok", "fail");
		assertEquals(ok("1"), page());
		activity.execute("FingerPrint", "fingerprintAuthentication", "[]", "ok", "fail");
		assertEquals(ok("2"), page());

		// The system feature, detected hardware and one enrolled print together make the support
		// check answer 0.
		shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.fingerprint", true);
		fingerprints.setIsHardwareDetected(true);
		fingerprints.setDefaultFingerprints(1);
		activity.execute("FingerPrint", "isSupportFingerprintAuthentication", "[]", "ok", "fail");
		assertEquals(ok("0"), page());

		// Parameters are title, message and icon name. The dialog's private title and message
		// views are read by reflection.
		activity.execute("FingerPrint", "fingerprintAuthentication", "[\"T\",\"M\",\"ic_launcher\"]", "ok", "fail");
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView title = ReflectionHelpers.getField(dialog, "title");
		assertEquals("T", title.getText().toString());
		assertEquals("M", ((TextView) ReflectionHelpers.getField(dialog, "message")).getText().toString());
		// A failed attempt changes the dialog title to the mismatch text. Success then answers 0
		// and closes the dialog.
		fingerprints.authenticationFails();
		page();
		assertEquals("指纹不匹配", title.getText().toString());
		fingerprints.authenticationSucceeds();
		assertEquals(ok("0"), page());
		assertFalse(dialog.isShowing());

		// Error codes 5 and 7 go to the callback that the shadow kept in its static
		// pendingCallback field, and the plugin answers 1 and 2 respectively. Empty texts and an
		// unknown icon name still reach authentication.
		for (int code : new int[] { 5, 7 }) {
			activity.execute("FingerPrint", "fingerprintAuthentication", "[\"\",\"\",\"no_such_icon\"]", "ok", "fail");
			FingerprintManager.AuthenticationCallback system = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
			system.onAuthenticationError(code, "e");
			assertEquals(ok(code == 5 ? "1" : "2"), page());
		}
	}

	@Test
	public void locationHandsBackFirstFixAndTimesOut() {
		ShadowLocationManager locations = shadowOf(activity.getSystemService(LocationManager.class));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// With both providers on, the first call registers a GPS listener.
		activity.execute("NativeLocation", "startLocation", "[]", "ok", "fail");
		page();
		assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		// Disabling GPS while waiting makes the plugin register a network listener.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		page();
		assertEquals(1, locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(22.5);
		fix.setLongitude(114.25);
		// The first fix is sent as escaped JSON with latitude and longtitude keys. A success toast
		// shows, and all listeners are removed.
		locations.simulateLocation(fix);
		assertEquals(ok("%7B%22latitude%22%3A22.5%2C%22longtitude%22%3A114.25%7D"), page());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("定位成功:"));
		assertTrue(locations.getLocationUpdateListeners().isEmpty());

		activity.execute("NativeLocation", "startLocation", "[]", "ok", "fail");
		// Without a fix, the timeout toast appears within ten seconds of the call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("定位超时,建议打开GPS定位", ShadowToast.getTextOfLatestToast());
		// Turning off the last enabled provider, without a new call, brings the toast asking the
		// user to enable location.
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		page();
		assertEquals("请打开定位功能", ShadowToast.getTextOfLatestToast());
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		activity.execute("NativeLocation", "startLocation", "[]", "ok", "fail");
		page();
		assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void keyboardKeysReachThePageFunction() {
		// openKeyboard takes the name of the page function that receives each key, and starts
		// KeyboardActivity for a result.
		activity.execute("MobileKeyboard", "openKeyboard", "[\"onKey\"]", "ok", "fail");
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(KeyboardActivity.class.getName(), asked.getComponent().getClassName());
		KeyboardActivity keyboard = Robolectric.buildActivity(KeyboardActivity.class, asked).setup().get();
		ViewGroup content = (ViewGroup) keyboard.findViewById(android.R.id.content);
		// The keyboard builds its rows in code; the content view's first child holds one
		// LinearLayout per row.
		LinearLayout rows = (LinearLayout) content.getChildAt(0);
		((LinearLayout) rows.getChildAt(1)).getChildAt(1).performClick();
		// The second key of the second row sends 5 to onKey itself, not to the ok callback.
		assertEquals("(function(msg){onKey(unescape(msg));})('5')", page());
		// Close finishes the keyboard. Delivering the cancelled result afterwards clears the
		// handler shared through KeyboardConstants.
		Button close = (Button) ((LinearLayout) rows.getChildAt(3)).getChildAt(2);
		close.performClick();
		assertTrue(keyboard.isFinishing());
		shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
		assertNull(KeyboardConstants.getHandler());
	}
}
