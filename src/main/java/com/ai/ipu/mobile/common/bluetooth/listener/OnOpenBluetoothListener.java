package com.ai.ipu.mobile.common.bluetooth.listener;

import android.bluetooth.BluetoothAdapter;

/**
 * 开启蓝牙的监听
 */
public interface OnOpenBluetoothListener
{
    /**
     * 蓝牙已开启
     * 
     * @param adapter
     */
    void OnOpened(BluetoothAdapter adapter);
}
