/*
 * Relays one Bluetooth discovery run to an OnSearchDeviceListener: every ACTION_FOUND device goes
 * to onFound, and ACTION_DISCOVERY_FINISHED unregisters the receiver and calls onFinished. It has
 * to be registered for both actions, and a listener returning true ends discovery early through
 * BluetoothTool.cancelDiscovery.
 */
package com.ai.ipu.mobile.common.bluetooth.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ai.ipu.mobile.common.bluetooth.listener.OnSearchDeviceListener;
import com.ai.ipu.mobile.common.bluetooth.util.BluetoothTool;

/**
 * 搜索蓝牙设备,搜索结束后注销自身
 * 
 * 
 */
public class ScanBluetoothReceiver extends BroadcastReceiver
{
    private BluetoothTool tool;

    private OnSearchDeviceListener searchListener;

    /**
     * @param tool
     *            监听要求停止时用来取消搜索
     * @param searchListener
     */
    public ScanBluetoothReceiver(BluetoothTool tool, OnSearchDeviceListener searchListener)
    {
        this.tool = tool;
        this.searchListener = searchListener;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
        {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (searchListener.onFound(device))
            {
                // 结束搜索,随后的ACTION_DISCOVERY_FINISHED会回调onFinished
                tool.cancelDiscovery();
            }
        }
        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction()))
        {
            // Unregisters first so no later broadcast reaches a search that has already finished.
            context.unregisterReceiver(this);
            searchListener.onFinished();
        }
    }
}
