/*
 * Stand-in for the vendor's iBridge Bluetooth LE library (com.ivt.bluetooth.ibridge), which can't
 * be had here. Written from its callers (BtMg, NetSettingDialog): only the members they use, the
 * work done through android.bluetooth. One remote LE device as the adapter found it.
 */
package com.ivt.bluetooth.ibridge;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BluetoothIBridgeDevice {
    final BluetoothDevice mDevice;
    volatile String sName;
    volatile BluetoothGatt mGatt;
    // the callback of the current connect; callbacks of older ones are dropped
    volatile Object mCallback;
    volatile boolean bConnected = false;
    // the live list: callers may clear it
    private final List<BluetoothGattService> mServices = new ArrayList<>();
    volatile BluetoothGattCharacteristic mNotifyChar;
    volatile BluetoothGattCharacteristic mWriteChar;
    volatile String sServiceUuid;
    // bytes per write
    volatile int nChunk = 20;
    // one GATT write in flight at a time
    private final Semaphore mWriteLock = new Semaphore(1);

    BluetoothIBridgeDevice(BluetoothDevice device, String name) {
        mDevice = device;
        sName = name;
    }

    public String getDeviceName() {
        if (sName == null) {
            try {
                sName = mDevice.getName();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return sName;
    }

    public String getDeviceAddress() {
        return mDevice.getAddress();
    }

    public boolean isConnected() {
        return bConnected;
    }

    public List<BluetoothGattService> getGattServices() {
        return mServices;
    }

    boolean lockWrite(long ms) {
        try {
            return mWriteLock.tryAcquire(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    void unlockWrite() {
        synchronized (mWriteLock) {
            if (mWriteLock.availablePermits() == 0) mWriteLock.release();
        }
    }
}
