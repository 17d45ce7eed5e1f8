/*
 * Wraps the default BluetoothAdapter for one Activity to turn the radio on and off, make the phone
 * discoverable, scan, pair and send files. Each asynchronous step registers a broadcast receiver
 * with a listener on the activity and then starts the adapter operation, so results arrive later
 * through listener callbacks. searchDevice chains opening and scanning; sendFileByAutoPair chains
 * pairing and sending. If the device is not bonded, a socket connect on a background handler
 * thread triggers pairing, and a wrapped listener sends the file when the matching device reports
 * bonded.
 */
package com.ai.ipu.mobile.common.bluetooth.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.ai.ipu.mobile.common.bluetooth.listener.OnBondStateChangedListener;
import com.ai.ipu.mobile.common.bluetooth.listener.OnOpenBluetoothListener;
import com.ai.ipu.mobile.common.bluetooth.listener.OnSearchDeviceListener;
import com.ai.ipu.mobile.common.bluetooth.receiver.BondBluetoothReceiver;
import com.ai.ipu.mobile.common.bluetooth.receiver.OpenBluetoothReceiver;
import com.ai.ipu.mobile.common.bluetooth.receiver.ScanBluetoothReceiver;
import com.ai.ipu.mobile.util.IpuMobileUtility;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Set;

/**
 * 蓝牙设备管理工具
 * 
 * 
 */
public class BluetoothTool
{
    /**
     * Request code for the discoverable request; the activity's onActivityResult receives the
     * user's answer under this code.
     */
    private static final int BLUETOOTH_RES_CODE = 1000;

    protected static final String TAG = "BluetoothTool";

    private Activity mActivity;

    private BluetoothAdapter mBluetoothAdapter;

    private BluetoothSocket socket;
    /**
     * This initial handler is replaced in the constructor by one bound to a dedicated thread, so
     * posted socket work never runs on the caller's thread.
     */
    private Handler socketHandler = new Handler();// 蓝牙配对蓝牙套接字的线程

    public BluetoothTool(Activity activity)
    {
        // Each instance starts its own looper thread for blocking socket work.
        HandlerThread handlerThread = new HandlerThread("other_thread");
        handlerThread.start();
        socketHandler = new Handler(handlerThread.getLooper());
        this.mActivity = activity;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on hardware without Bluetooth; failing here lets every
        // other method use the adapter without null checks.
        if (mBluetoothAdapter == null)
        {
            throw new RuntimeException("bluetooth is unavailable ");
        }
    }

    /**
     * 检查是否开启蓝牙
     *
     * @return 是否开启
     */
    public boolean isEnabled()
    {
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * 获取当前是否正在处理搜索蓝牙设备
     * @return
     */
    public boolean isDiscovering()
    {
        return mBluetoothAdapter.isDiscovering();
    }

    /**
     * 判断蓝牙设备是否正在开启或关闭
     * 
     * @return
     */
    public boolean isBusy()
    {
        int state = mBluetoothAdapter.getState();
        // Only the two transitional states count as busy; STATE_ON and STATE_OFF both give false.
        if (state != BluetoothAdapter.STATE_TURNING_OFF && state != BluetoothAdapter.STATE_TURNING_ON)
        {
            return false;
        }
        return true;
    }

    /**
     * The receiver is registered before enable() so the state-change broadcast is not missed; the
     * return says whether the enable request was accepted, not whether Bluetooth is already on.
     */
    public boolean openBluetooth(OnOpenBluetoothListener openListener)
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        OpenBluetoothReceiver openReceiver = new OpenBluetoothReceiver(openListener,mBluetoothAdapter);
        mActivity.registerReceiver(openReceiver, intentFilter);
        return mBluetoothAdapter.enable();
    }

    public boolean openBluetooth()
    {
        return openBluetooth(null);
    }

    public void closeBluetooth()
    {
        mBluetoothAdapter.disable();
    }

    /**
     * 将本机设置成可被搜索蓝牙设备，返回结果码为{@link #BLUETOOTH_RES_CODE}
     * 
     * @param discoverableTime
     *            可被搜索时间，单位为秒
     */
    public void discoverable(int discoverableTime)
    {
        // The system asks the user to confirm, and the outcome returns to the activity under
        // BLUETOOTH_RES_CODE; the duration is in seconds, e.g. 120.
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, discoverableTime);
        mActivity.startActivityForResult(intent, BLUETOOTH_RES_CODE);
    }

    /**
     * 开启蓝牙并搜索附近设备
     * 
     * @param searchListener
     * @param autoOpenBluetooth
     */
    public void searchDevice(final OnSearchDeviceListener searchListener, boolean autoOpenBluetooth)
    {
        // Three cases: disabled without auto-open throws; disabled with auto-open enables the
        // radio and defers the scan to OnOpened; already enabled scans at once.
        if (!isEnabled() && !autoOpenBluetooth)
        {
            throw new RuntimeException("BluetoothTools:Bluetooth device is unavailable!");
        }

        if (!isEnabled())
        {
            OnOpenBluetoothListener openListener = new OnOpenBluetoothListener()
            {
                public void OnOpened(BluetoothAdapter adapter)
                {
                    search(searchListener);
                }

            };
            // Only a rejected enable request throws here; the scan itself waits for the OnOpened
            // callback.
            if (!openBluetooth(openListener))
            {
                throw new RuntimeException("BluetoothTools:Bluetooth device open failed!");
            }
        }
        else
        {
            search(searchListener);
        }
    }

    private boolean search(OnSearchDeviceListener searchListener)
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The scan receiver gets this tool as well as the listener, and startDiscovery's result is
        // ignored by searchDevice.
        ScanBluetoothReceiver mScanBluetoothReceiver = new ScanBluetoothReceiver(this, searchListener);
        mActivity.registerReceiver(mScanBluetoothReceiver, intentFilter);
        return mBluetoothAdapter.startDiscovery();
    }

    /**
     * 取消搜索
     */
    public void cancelDiscovery()
    {
        mBluetoothAdapter.cancelDiscovery();
    }

    /**
     * 判断给定的蓝牙设备是否已经配对
     * 
     * @param device
     * @return true表示该设备已经配对
     */
    public boolean isPaired(BluetoothDevice device)
    {
        // A device still in BOND_BONDING counts as not paired.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED)
        {
            return true;
        }
        return false;
    }

    /**
     * 获得所有已经配对的蓝牙设备
     * 
     * @return
     */
    public Set<BluetoothDevice> getBondedDevices()
    {
        return mBluetoothAdapter.getBondedDevices();
    }

    /**
     * 与给定的设备进行配对
     * 
     * @param device
     * @param bondListener
     * @return true表示之前已经配对
     * @throws Exception
     */
    public boolean doPair(BluetoothDevice device, OnBondStateChangedListener bondListener) throws Exception
    {
        // An already bonded device returns true without registering anything. Otherwise the
        // outcome arrives only through bondListener, and false is returned even if createBond
        // refuses to start.
        if (isPaired(device))
        {
            return true;
        }

        BondBluetoothReceiver mBondBluetoothReceiver = new BondBluetoothReceiver(bondListener);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Registered before createBond so the first bonding and pairing-request broadcasts reach
        // the receiver, which unregisters itself when bonding ends.
        mActivity.registerReceiver(mBondBluetoothReceiver, intentFilter);
        device.createBond();
        return false;
    }

    /**
     * 取消配对
     * 
     * @param device
     * @return
     * @throws Exception
     */
    public boolean cancelBondProcess(BluetoothDevice device) throws Exception
    {
        // cancelBondProcess is reached by reflection; lookup or invoke failures propagate to the
        // caller, and the Boolean result is unboxed.
        Method cancelBondMethod = device.getClass().getMethod("cancelBondProcess");
        Boolean returnValue = (Boolean) cancelBondMethod.invoke(device);
        return returnValue.booleanValue();
    }

    /**
     * 自动配对后向蓝牙设备发送文件
     * 
     * @param file
     * @param device
     * @param bondListener
     * @throws Exception
     */
    public void sendFileByAutoPair(final File file, final BluetoothDevice device, final OnBondStateChangedListener bondListener) throws Exception
    {
        // Wraps the caller's listener so the caller still sees every callback, while the bonded
        // callback also sends the file.
        OnBondStateChangedListener sysBondListener = new OnBondStateChangedListener()
        {
            @Override
            public boolean onBonded(BluetoothDevice mDevice) throws Exception
            {
                bondListener.onBonded(mDevice);
                // The receiver hears bond changes for any device, so the file is sent only when
                // the address matches. Returning true unregisters the receiver; false keeps it
                // waiting.
                if (mDevice.getAddress().equals(device.getAddress()))
                {
                    sendFile(file, mDevice);
                    return true;
                }
                return false;
            }

            @Override
            public void onBonding(BluetoothDevice device) throws Exception
            {
                bondListener.onBonding(device);
            }

            @Override
            public boolean onPairingRequest(BluetoothDevice device) throws Exception
            {
                return bondListener.onPairingRequest(device);
            }
        };
        BondBluetoothReceiver mBondBluetoothReceiver = new BondBluetoothReceiver(sysBondListener);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // If the device is already bonded, the file is sent immediately and the receiver built
        // above is never registered.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED)
        {
            sendFile(file, device);
        }
        else
        {
            mActivity.registerReceiver(mBondBluetoothReceiver, intentFilter);
            // Pairing is triggered here by connecting an RFCOMM socket, not by createBond; the
            // registered receiver then handles the pairing request and the bond result.
            initSocketByThread(device);
        }
    }

    private void initSocket(BluetoothDevice device) throws Exception
    {
        // createRfcommSocket(int) is reached by reflection on channel 1, and the result goes into
        // the shared socket field that the handler thread connects.
        Method m = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
        socket = (BluetoothSocket) m.invoke(device, 1);
    }

    private void initSocketByThread(final BluetoothDevice device)
    {
        socketHandler.post(new Runnable()
        {
            public void run()
            {
                try
                {
                    initSocket(device);
                    // connect blocks until it succeeds or fails, which is why this runs on the
                    // handler thread.
                    socket.connect();
                }
                catch (Exception e)
                {
                    Log.w(TAG, e.getMessage(), e);
                }
                // The connect only serves to pair; the socket is closed once it has ended either way.
                try
                {
                    // socket stays null if initSocket failed; otherwise the field keeps the closed
                    // socket until the next call replaces it.
                    if (socket != null)
                    {
                        socket.close();
                    }
                }
                catch (IOException e)
                {
                    Log.w(TAG, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * 向已经配对的蓝牙设备发送文件
     * 
     * @param file
     * @param device
     * @throws Exception
     */
    public void sendFile(File file, BluetoothDevice device) throws Exception
    {
        // A missing file is reported through IpuMobileUtility.error instead of throwing.
        if (file.exists())
        {
            Uri uri = Uri.fromFile(file);
            ContentValues cv = new ContentValues();
            cv.put("uri", uri.toString()); // 文件路径
            cv.put("destination", device.getAddress()); // 接收文件的地址
            cv.put("direction", 0); // 传送方向 0表示发送
            cv.put("timestamp", System.currentTimeMillis());
            // Inserting a row into the Bluetooth OPP provider queues the transfer to the
            // destination address, with direction 0 meaning outgoing; the returned Uri is ignored.
            mActivity.getContentResolver().insert(Uri.parse("content://com.android.bluetooth.opp/btopp"), cv);
        }
        else
        {
            IpuMobileUtility.error("The file " + file.getName() + " does not exist.");
        }
    }

    /**
     * 向已经配对的蓝牙设备发送文件
     * 
     * @param file
     * @throws Exception
     */
    public void sendFile(File file) throws Exception
    {
        if (file.exists())
        {
            Uri uri = Uri.fromFile(file);
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            // The MIME type is always image/jpeg whatever the file holds, and no device is named,
            // so the receiving device is chosen in the Bluetooth activity.
            sharingIntent.setType("image/jpeg"); // 设置要传输的文件类型
            sharingIntent.setComponent(new ComponentName("com.android.bluetooth", "com.android.bluetooth.opp.BluetoothOppLauncherActivity"));
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            mActivity.startActivity(sharingIntent);
        }
        else
        {
            IpuMobileUtility.error("The file " + file.getName() + " does not exist.");
        }
    }
}
