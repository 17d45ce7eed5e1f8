package com.ai.ipu.mobile.common.bluetooth.listener;

import android.bluetooth.BluetoothDevice;

/**
 * 搜索蓝牙设备的监听
 */
public interface OnSearchDeviceListener
{
    /**
     * 搜索到一个设备(同一设备可能多次回调)
     * 
     * @param device
     * @return true表示停止搜索
     */
    boolean onFound(BluetoothDevice device);

    /**
     * 搜索结束
     */
    void onFinished();
}
