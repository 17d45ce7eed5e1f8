/*
 * One-shot broadcast receiver that waits for the Bluetooth adapter to report STATE_ON, then
 * unregisters itself and tells the optional listener, passing the adapter it was built with.
 */
package com.ai.ipu.mobile.common.bluetooth.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ai.ipu.mobile.common.bluetooth.listener.OnOpenBluetoothListener;

/**
 * 开启蓝牙,开启完成后通知监听并注销自身
 * 
 * 
 */
public class OpenBluetoothReceiver extends BroadcastReceiver
{
    private OnOpenBluetoothListener openListener;

    private BluetoothAdapter adapter;

    /**
     * @param openListener
     *            可为null
     * @param adapter
     */
    public OpenBluetoothReceiver(OnOpenBluetoothListener openListener, BluetoothAdapter adapter)
    {
        this.openListener = openListener;
        this.adapter = adapter;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Intermediate states such as STATE_TURNING_ON are ignored, and a missing state extra
        // reads as ERROR and is ignored too.
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
                && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON)
        {
            // Unregisters before notifying, so the receiver is removed even if the listener
            // throws.
            context.unregisterReceiver(this);
            if (openListener != null)
            {
                openListener.OnOpened(adapter);
            }
        }
    }
}
