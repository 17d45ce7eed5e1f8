/*
 * Runs ShareByBluetoothActivity through its full flow. On start it turns Bluetooth on and
 * searches, showing a progress dialog. It lists each found device once. After the user confirms,
 * it shares the app's own APK file to that device. It sets a distinct result code per outcome and
 * turns Bluetooth off again on destroy. Broadcasts are sent through the application and the main
 * looper is idled so the activity's receivers run at once. The APK path is taken from the
 * application info's sourceDir, which the tests point at a temporary file or at a missing one.
 */
package com.ai.ipu.mobile.common.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ai.ipu.mobile.R;
import com.ai.ipu.mobile.common.bluetooth.activity.ShareByBluetoothActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShareByBluetoothActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks the first list row, confirms the dialog that follows and lets the share work queued
	 * on the main looper run.
	 */
	private void shareFirst(ListView list) {
		list.performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The adapter starts off, so the activity must turn it on itself and later turn it off on
	 * destroy.
	 */
	@Test
	public void searchesListsAndSharesTheApk() throws Exception {
		shadowOf(adapter).setEnabled(false);
		// The activity shares the file at sourceDir, so a real temporary file stands in for the
		// installed package here.
		app.getApplicationInfo().sourceDir = File.createTempFile("app", ".apk").getPath();
		ActivityController<ShareByBluetoothActivity> controller = Robolectric.buildActivity(ShareByBluetoothActivity.class).setup();
		ShareByBluetoothActivity activity = controller.get();
		assertTrue(adapter.isEnabled());
		// 991 is the result code set once the activity has started with Bluetooth on and a search
		// in progress.
		assertEquals(991, shadowOf(activity).getResultCode());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("pad");
		// The same device is reported twice, yet the list must hold one row.
		for (int i = 0; i < 2; i++) {
			send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		ListView list = activity.findViewById(R.id.deviceListView);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("pad", ((TextView) row.findViewById(R.id.deviceNameTV)).getText());
		assertEquals("00:11:22:33:44:55", ((TextView) row.findViewById(R.id.macAddressTV)).getText());
		send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// The discovery-finished broadcast closes the search dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		shareFirst(list);
		// 981 marks a successful share; the insert into the content resolver carries the device
		// address as its destination.
		assertEquals(981, shadowOf(activity).getResultCode());
		assertEquals("00:11:22:33:44:55", shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString("destination"));

		activity.findViewById(R.id.exit).performClick();
		assertTrue(activity.isFinishing());
		controller.destroy();
		// Destroying the activity switches the adapter off again.
		assertFalse(adapter.isEnabled());
	}

	@Test
	public void withoutBluetoothToastsAndFinishes() {
		// With no Bluetooth support the activity shows an init-error toast and closes.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ActivityController<ShareByBluetoothActivity> controller = Robolectric.buildActivity(ShareByBluetoothActivity.class).setup();
		assertTrue(controller.get().isFinishing());
		assertEquals("蓝牙初始化出错!", ShadowToast.getTextOfLatestToast());
		controller.destroy();
	}

	/**
	 * While the adapter is still turning on, setup starts no search; the search must begin on its
	 * own once the state becomes on.
	 */
	@Test
	public void busyAdapterWaitsThenSearchAgainAndFailedShare() throws Exception {
		shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_ON);
		ShareByBluetoothActivity activity = Robolectric.buildActivity(ShareByBluetoothActivity.class).setup().get();
		assertFalse(adapter.isDiscovering());
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		// Polls up to 100 times at 50 ms, about 5 s, because the search starts off the test
		// thread.
		for (int i = 0; i < 100 && !adapter.isDiscovering(); i++) {
			Thread.sleep(50);
		}
		assertTrue(adapter.isDiscovering());
		send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("00:11:22:33:44:66")));
		ListView list = activity.findViewById(R.id.deviceListView);

		// A missing APK makes the share fail with result 982 and a dialog that appends the
		// exception message to the error prefix.
		app.getApplicationInfo().sourceDir = "/no/such.apk";
		shareFirst(list);
		assertEquals(982, shadowOf(activity).getResultCode());
		assertEquals("文件分享异常:The file such.apk does not exist.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		activity.findViewById(R.id.search).performClick();
		// Searching again empties the device list before new results arrive.
		assertEquals(0, list.getCount());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}
