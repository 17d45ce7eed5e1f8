/*
 * Tests BluetoothTool against the shadow Bluetooth adapter and devices, sending system broadcasts
 * by hand to drive its receivers. Each send idles the main looper so the receivers run before the
 * next assertion. The calls buffer records, in order, which listener callbacks fired. The tests
 * cover turning the adapter on, searching, making the device discoverable, pairing, sending
 * through the content resolver and sharing through ACTION_SEND.
 */
package com.ai.ipu.mobile.common.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.ai.ipu.mobile.common.bluetooth.listener.OnBondStateChangedListener;
import com.ai.ipu.mobile.common.bluetooth.util.BluetoothTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BluetoothToolTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final BluetoothTool tool = new BluetoothTool(activity);
	/**
	 * Records the order of listener callbacks so one string comparison checks both which ones ran
	 * and how often.
	 */
	private final StringBuilder calls = new StringBuilder();

	/**
	 * Every broadcast carries both a device and STATE_ON, so one helper serves adapter-state and
	 * device broadcasts alike.
	 */
	private void send(String action, BluetoothDevice device) {
		activity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensSearchesAndAsksDiscoverable() {
		// Searching with the adapter off must throw.
		shadowOf(adapter).setEnabled(false);
		try {
			tool.searchDevice(null, false);
			fail();
		} catch (RuntimeException expected) {
		}
		tool.openBluetooth();
		// The second openBluetooth gets a listener; two STATE_ON broadcasts still produce one
		// "opened", so the listener fires only once.
		assertTrue(tool.openBluetooth(a -> calls.append("opened ")));
		send(BluetoothAdapter.ACTION_STATE_CHANGED, null);
		send(BluetoothAdapter.ACTION_STATE_CHANGED, null);
		assertEquals("opened ", calls.toString());
		tool.discoverable(120);
		// The discoverable request is started for a result with request code 1000.
		assertEquals(1000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void pairsAndSendsFiles() throws Exception {
		OnBondStateChangedListener listener = new OnBondStateChangedListener() {
			public boolean onPairingRequest(BluetoothDevice d) { calls.append("request "); return true; }
			public void onBonding(BluetoothDevice d) { calls.append("bonding "); }
			public boolean onBonded(BluetoothDevice d) { calls.append("bonded "); return false; }
		};
		// setCreatedBond(true) lets createBond succeed, so doPair returns false while the bond
		// state becomes BONDED at once.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77");
		shadowOf(device).setCreatedBond(true);
		assertFalse(tool.doPair(device, listener));
		assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
		send(BluetoothDevice.ACTION_PAIRING_REQUEST, device);
		// Answering the pairing request sets the PIN 123 on the device.
		assertEquals("123", new String(shadowOf(device).getPin()));
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDING);
		send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device);
		File file = File.createTempFile("share", ".jpg");
		// Registers a second listener for the same device before the BONDED broadcast.
		tool.sendFileByAutoPair(file, device, listener);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device);
		// The final BONDED broadcast reaches onBonded twice, giving the second "bonded" in the
		// string.
		assertEquals("request bonding bonded bonded ", calls.toString());
		// Sending after bonding leaves exactly one insert in the content resolver.
		assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
		// Once the device is bonded, doPair reports true.
		assertTrue(tool.doPair(device, listener));

		tool.sendFile(file);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(file.getPath(), share.getParcelableExtra(Intent.EXTRA_STREAM).toString().substring(7));
		try {
			tool.sendFile(new File("/no/such.jpg"));
			fail();
		} catch (RuntimeException e) {
			// A missing file fails with a RuntimeException that names only the file, not its
			// folder.
			assertEquals("The file such.jpg does not exist.", e.getMessage());
		}
	}
}
