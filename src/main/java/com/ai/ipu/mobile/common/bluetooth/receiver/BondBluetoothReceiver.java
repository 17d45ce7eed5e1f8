/*
 * Handles the Bluetooth broadcasts for a pairing attempt and lets an OnBondStateChangedListener
 * make each decision. On a pairing request it asks the listener whether to pair. If the answer is
 * yes, it sets a PIN and starts bonding through reflection. On bond-state changes it reports
 * progress and unregisters itself when bonding ends: on BOND_BONDED once the listener accepts the
 * device, or on BOND_NONE. It must be registered with both actions in its filter, as BluetoothTool
 * does, because it unregisters itself from the context that delivers the broadcast.
 */
package com.ai.ipu.mobile.common.bluetooth.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ai.ipu.mobile.common.bluetooth.listener.OnBondStateChangedListener;

import java.lang.reflect.Method;

/**
 * 配对蓝牙设备
 * 
 * 
 */
public class BondBluetoothReceiver extends BroadcastReceiver
{
    private static final String TAG = "BondBluetoothReceiver";

    /**
     * Consulted on every broadcast; exceptions it throws are caught and logged here instead of
     * reaching the broadcast dispatcher.
     */
    private OnBondStateChangedListener bondListener;

    /**
     * 配对蓝牙设备
     * 
     * @param bondListener
     */
    public BondBluetoothReceiver(OnBondStateChangedListener bondListener)
    {
        this.bondListener = bondListener;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST))
        {
            // 得到蓝牙设备
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // 配对使用的 PIN 码
            String pin;
            try
            {
                // A false answer skips the PIN and bond steps entirely, and the receiver does
                // nothing more for this request.
                boolean isPair = bondListener.onPairingRequest(device);
                if (isPair)
                {
                    // 自动配对，设置 PIN
                    pin = "123";
                    try
                    {
                        // setPin and createBond are looked up by reflection; a failure in either
                        // is logged by the inner catch, so the outer catch only sees listener
                        // failures.
                        Method setPinMethod = device.getClass().getDeclaredMethod("setPin", byte[].class);
                        setPinMethod.invoke(device, new Object[] { pin.getBytes() });
                        // 配对
                        Method createBondMethod = device.getClass().getMethod("createBond");
                        createBondMethod.invoke(device);
                    }
                    catch (Exception e)
                    {
                        Log.w(TAG, e.getMessage(), e);
                    }
                }
            }
            catch (Exception e1)
            {
                Log.w(TAG, e1.getMessage(), e1);
            }
        }
        else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
        {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The state is read from the device object, not from the intent's bond-state extras.
            int bondState = device.getBondState();
            if (bondState == BluetoothDevice.BOND_BONDING)
            {
                try
                {
                    bondListener.onBonding(device);
                }
                catch (Exception e)
                {
                    Log.w(TAG, e.getMessage(), e);
                }
            }
            else
            {
                try
                {
                    // BOND_BONDED unregisters only when onBonded returns true, so a listener can
                    // keep the receiver for another device; BOND_NONE unregisters unconditionally.
                    if (bondState == BluetoothDevice.BOND_BONDED)
                    {
                        if (bondListener.onBonded(device))
                        {
                            // After this the receiver gets no further broadcasts; unregistering a
                            // receiver twice throws IllegalArgumentException, which the catch
                            // below logs.
                            context.unregisterReceiver(this);
                        }
                    }
                    else if (bondState == BluetoothDevice.BOND_NONE)
                    {
                        // 配对失败或被拒绝
                        context.unregisterReceiver(this);
                    }
                }
                catch (Exception e)
                {
                    Log.w(TAG, e.getMessage(), e);
                }
            }
        }
    }
}
