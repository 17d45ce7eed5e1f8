package com.ai.ipu.mobile.common.bluetooth.listener;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙配对状态的监听
 */
public interface OnBondStateChangedListener
{
    /**
     * 收到配对请求
     * 
     * @param device
     * @return true表示自动配对
     * @throws Exception
     */
    boolean onPairingRequest(BluetoothDevice device) throws Exception;

    /**
     * 正在配对
     * 
     * @param device
     * @throws Exception
     */
    void onBonding(BluetoothDevice device) throws Exception;

    /**
     * 配对完成
     * 
     * @param device
     * @return true表示不再监听配对状态
     * @throws Exception
     */
    boolean onBonded(BluetoothDevice device) throws Exception;
}
