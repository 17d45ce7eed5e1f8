/*
 * Lets the user pick a nearby Bluetooth device and send the current app's APK to it. The
 * constructor starts a background HandlerThread and creates the BluetoothTool, recording whether
 * Bluetooth was already on. onCreate wires the buttons and list, restores a device list kept
 * across a configuration change, and may start a search. findDevices runs the search through the
 * tool, waiting on the background thread while the tool is busy; found devices are appended to the
 * shared list and the adapter is refreshed on the UI thread. A list tap asks for confirmation,
 * then sends the file.
 */
package com.ai.ipu.mobile.common.bluetooth.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ai.ipu.mobile.R;
import com.ai.ipu.mobile.app.ApkUtil;
import com.ai.ipu.mobile.common.bluetooth.listener.OnSearchDeviceListener;
import com.ai.ipu.mobile.common.bluetooth.util.BluetoothTool;
import com.ai.ipu.mobile.ui.HintUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 此类功能描述<p>
 * 通过蓝牙分享APP
 */
public class ShareByBluetoothActivity extends Activity {

	private static final String TAG = "ShareByBluetoothActivity";
	private Handler bluetoothHandler;
	private ListView deviceListView;
	private List<BluetoothDevice> deviceList;
	private BluetoothTool tool;
	private Button searchBtn;
	private Button exitBtn;
	private ProgressDialog mProgressDialog;
	/**
	 * Whether Bluetooth was enabled when the activity was built; onDestroy closes Bluetooth only
	 * when this is false, leaving a radio the user already had on untouched.
	 */
	private boolean initState;

	/**
	 * 初始化蓝牙工具及后台处理线程
	 */
	public ShareByBluetoothActivity() {
		HandlerThread handlerThread = new HandlerThread("bluetoothHandler");
		handlerThread.start();
		// Handler on its own thread, used only to wait out a busy tool without blocking the UI
		// thread; onDestroy quits its looper.
		bluetoothHandler = new Handler(handlerThread.getLooper());
		try {
			tool = new BluetoothTool(this);
		} catch (Exception e) {
			Log.w(TAG, e.getMessage(), e);
		}
		// False when the tool could not be created or Bluetooth is off.
		initState = tool != null && tool.isEnabled();
	}

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a Bluetooth tool there is nothing to share with; the toast needs the attached context.
		if (tool == null) {
			Toast.makeText(getApplicationContext(), "蓝牙初始化出错!", Toast.LENGTH_LONG).show();
			this.finish();
			return;
		}
		setContentView(R.layout.share_apk_activity);

		searchBtn = (Button) findViewById(R.id.search);
		exitBtn = (Button) findViewById(R.id.exit);
		searchBtn.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				// The adapter holds this same list, so the view is told at once that it was
				// emptied and old results do not mix with the new search.
				deviceList.clear();
				updateDeviceList();
				findDevices();
			}
		});
		exitBtn.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				ShareByBluetoothActivity.this.finish();
			}
		});
		// On a configuration change onRetainNonConfigurationInstance hands back the previous list,
		// so devices found before rotation stay shown; only a first start makes a new empty list.
		if (deviceList == null) {
			if (getLastNonConfigurationInstance() == null) {
				deviceList = new ArrayList<BluetoothDevice>();
			} else {
				deviceList = (List<BluetoothDevice>) getLastNonConfigurationInstance();
			}
		}
		deviceListView = (ListView) findViewById(R.id.deviceListView);
		deviceListView.setAdapter(new DeviceListAdapter(this, deviceList, R.layout.share_apk_device_list_item));
		deviceListView.setOnItemClickListener(deviceListViewItemClickListener);
		// A restored, non-empty list skips both the tip and the automatic search; the "autosearch"
		// extra defaults to true.
		if (deviceList.size() == 0) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.sa_tip), Toast.LENGTH_LONG).show();
			boolean autosearch = getIntent().getBooleanExtra("autosearch", true);
			if (autosearch && deviceList.size() == 0) {
				findDevices();
			}
		}
	}

	OnItemClickListener deviceListViewItemClickListener = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final BluetoothDevice device = (BluetoothDevice) parent.getItemAtPosition(position);
			initAlertDialog(ShareByBluetoothActivity.this.getResources().getString(R.string.sa_confirm_share), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					try {
						// Result 981 is set only when sendFile returns; a thrown error sets 982
						// and shows its message.
						tool.sendFile(ApkUtil.getCurrApk(), device);
						setResult(981);
					} catch (Exception e) {
						setResult(982);
						HintUtil.alert(ShareByBluetoothActivity.this, "文件分享异常:" + e.getMessage());
						Log.w(TAG, e.getMessage(), e);
					}
				}
			}).show();
		}
	};

	/**
	 * 搜索蓝牙设备,蓝牙忙时等待空闲后再搜索
	 */
	private void findDevices() {
		try {
			// The same ProgressDialog is reused for each search and is dismissed by onFinished or
			// by the catch below.
			initDialog(getResources().getString(R.string.sa_searching)).show();
			if (tool.isBusy()) {
				bluetoothHandler.post(new Runnable() {

					public void run() {
						try {
							// Polls every 500 ms on the background thread until the tool is free;
							// an interrupt ends the wait, and the search still starts.
							while (tool.isBusy()) {
								Thread.sleep(500);
							}
						} catch (InterruptedException e) {
						}
						tool.searchDevice(searchDeviceListener, true);
					}
				});
			} else {
				tool.searchDevice(searchDeviceListener, true);
			}
			// 991 is set once the search is started or queued, before any device is found.
			setResult(991);
		} catch (Exception e) {
			closeDialog();
			setResult(992);
			HintUtil.alert(this, "搜索蓝牙设备异常:" + e.getMessage());
			Log.w(TAG, e.getMessage(), e);
		}
	}

	OnSearchDeviceListener searchDeviceListener = new OnSearchDeviceListener() {

		public boolean onFound(BluetoothDevice device) {
			// contains uses equals, so a device reported twice in one search is listed once.
			if (!deviceList.contains(device)) {
				deviceList.add(device);
				updateDeviceList();
			}
			return false;
		}

		public void onFinished() {
			closeDialog();
		}
	};

	private void updateDeviceList() {
		runOnUiThread(new Runnable() {

			public void run() {
				((BaseAdapter) deviceListView.getAdapter()).notifyDataSetChanged();
			}
		});
	}

	private ProgressDialog initDialog(String task) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}
		mProgressDialog.setMessage(task);
		return mProgressDialog;
	}

	/**
	 * 关闭进度框
	 */
	private void closeDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	private AlertDialog.Builder initAlertDialog(String msg, DialogInterface.OnClickListener onClickListener) {
		return new AlertDialog.Builder(this).setTitle("确认").setMessage(msg).setPositiveButton("是", onClickListener).setNegativeButton("否", null);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back press without key repeat finishes the activity; the event is still passed on to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (tool != null && tool.isEnabled() && !initState) {
			tool.closeBluetooth();
		}
		tool = null;
		// Stops the background thread; the handler is dropped afterwards.
		bluetoothHandler.getLooper().quit();
		bluetoothHandler = null;
	}

	@Deprecated
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the current device list to the next instance after a configuration change;
		// onCreate reads it back through getLastNonConfigurationInstance.
		return deviceList;
	}

	/**
	 * 此类功能描述<p>
	 * DeviceListAdapter
	 */
	public static class DeviceListAdapter extends BaseAdapter {

		private List<BluetoothDevice> mDeviceList;
		private Activity mActivity;
		private int mLayoutId;

		/**
		 * @param activity
		 *            activity
		 * @param deviceList
		 *            设备List
		 * @param layoutId
		 *            设备布局Id
		 */
		public DeviceListAdapter(Activity activity, List<BluetoothDevice> deviceList, int layoutId) {
			// Keeps the list by reference, so changes made by the activity appear after
			// notifyDataSetChanged without any copying.
			mDeviceList = deviceList;
			mActivity = activity;
			mLayoutId = layoutId;
		}

		/** {@inheritDoc} */
		public int getCount() {
			return mDeviceList.size();
		}

		/** {@inheritDoc} */
		public Object getItem(int position) {
			return mDeviceList.get(position);
		}

		/** {@inheritDoc} */
		public long getItemId(int position) {
			return position;
		}

		/** {@inheritDoc} */
		public View getView(int position, View convertView, ViewGroup parent) {
			BluetoothDevice bluetoothDevice = mDeviceList.get(position);
			View currView = convertView;
			// A recycled row is reused; a new one is inflated only when none is given.
			if (currView == null) {
				currView = LayoutInflater.from(mActivity).inflate(mLayoutId, null);
			}
			TextView mDeviceNameTV = (TextView) currView.findViewById(R.id.deviceNameTV);
			TextView mMacAddressTV = (TextView) currView.findViewById(R.id.macAddressTV);
			mDeviceNameTV.setText(bluetoothDevice.getName());
			mMacAddressTV.setText(bluetoothDevice.getAddress());
			return currView;
		}

	}
}
