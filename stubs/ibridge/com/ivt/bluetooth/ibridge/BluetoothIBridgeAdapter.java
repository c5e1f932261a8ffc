/*
 * Stand-in for the vendor's iBridge Bluetooth LE library (com.ivt.bluetooth.ibridge), which can't
 * be had here. Written from its callers (BtMg, NetSettingDialog): only the members they use. The
 * work is done through android.bluetooth: LE scan (BluetoothLeScanner), connectGatt, service
 * discovery, notifications on the target characteristic and writes to the write characteristic.
 * Events reach the EventReceivers on the main thread; received data reaches the DataReceivers on
 * the thread that delivered it.
 */
package com.ivt.bluetooth.ibridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothIBridgeAdapter {
    private static final String TAG = "BluetoothIBridgeAdapter";
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BluetoothIBridgeAdapter sInstance;

    public interface EventReceiver {
        void onBluetoothOn();

        void onBluetoothOff();

        void onDiscoveryFinished();

        void onDeviceBonding(BluetoothIBridgeDevice device);

        void onDeviceBonded(BluetoothIBridgeDevice device);

        void onDeviceBondNone(BluetoothIBridgeDevice device);

        void onDeviceFound(BluetoothIBridgeDevice device);

        void onDeviceConnected(BluetoothIBridgeDevice device);

        void onDeviceDisconnected(BluetoothIBridgeDevice device, String reason);

        void onDeviceConnectFailed(BluetoothIBridgeDevice device, String reason);

        void onWriteFailed(BluetoothIBridgeDevice device, String reason);

        void onLeServiceDiscovered(BluetoothIBridgeDevice device, String serviceUuid);
    }

    public interface DataReceiver {
        void onDataReceived(BluetoothIBridgeDevice device, byte[] data, int len);
    }

    private final Context mContext;
    private final BluetoothAdapter mAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<EventReceiver> mEventReceivers = new CopyOnWriteArrayList<>();
    private final List<DataReceiver> mDataReceivers = new CopyOnWriteArrayList<>();
    // one object per address, so callers can compare what they were given
    private final Map<String, BluetoothIBridgeDevice> mDevices = new HashMap<>();
    // waiting for bonding before the GATT connect
    private final Set<String> mBondThenConnect = new HashSet<>();
    private BluetoothLeScanner mScanner;
    private boolean bScanning = false;
    private boolean bLinkKeyNeedAuthenticated = true;
    private boolean bAutoBondBeforConnect = false;

    public static synchronized BluetoothIBridgeAdapter sharedInstance(Context context) {
        if (sInstance == null)
            sInstance = new BluetoothIBridgeAdapter(context);
        return sInstance;
    }

    private BluetoothIBridgeAdapter(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        mAdapter = adapter != null ? adapter : BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mContext.registerReceiver(mSystemReceiver, filter);
    }

    public boolean isEnabled() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        if (mAdapter == null) return;
        try {
            if (enabled) mAdapter.enable();
            else mAdapter.disable();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * True: a device must be bonded (authenticated link key) before its GATT connect.
     */
    public void setLinkKeyNeedAuthenticated(boolean need) {
        bLinkKeyNeedAuthenticated = need;
    }

    /**
     * True: connectDevice bonds first by itself when a bond is needed.
     */
    public void setAutoBondBeforConnect(boolean auto) {
        bAutoBondBeforConnect = auto;
    }

    public void registerEventReceiver(EventReceiver receiver) {
        if (receiver != null && !mEventReceivers.contains(receiver)) mEventReceivers.add(receiver);
    }

    public void unregisterEventReceiver(EventReceiver receiver) {
        mEventReceivers.remove(receiver);
    }

    public void registerDataReceiver(DataReceiver receiver) {
        if (receiver != null && !mDataReceivers.contains(receiver)) mDataReceivers.add(receiver);
    }

    public void unregisterDataReceiver(DataReceiver receiver) {
        mDataReceivers.remove(receiver);
    }

    /*********************************scan*********************************/

    /**
     * LE scan for the given time; every advertisement seen is reported through onDeviceFound (callers
     * skip repeats), and onDiscoveryFinished follows when the time is up. A running scan starts over.
     */
    public synchronized boolean bleStartScan(int seconds) {
        if (!isEnabled()) return false;
        stopScan();
        BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        if (scanner == null) return false;
        try {
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            mScanner = scanner;
            bScanning = true;
            scanner.startScan(null, settings, mScanCallback);
        } catch (Exception e) {
            e.printStackTrace();
            mScanner = null;
            bScanning = false;
            return false;
        }
        mHandler.postDelayed(mScanEnd, seconds * 1000L);
        return true;
    }

    public synchronized void bleStopScan() {
        stopScan();
    }

    private void stopScan() {
        mHandler.removeCallbacks(mScanEnd);
        if (bScanning && mScanner != null) {
            try {
                mScanner.stopScan(mScanCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        bScanning = false;
        mScanner = null;
    }

    private final Runnable mScanEnd = new Runnable() {
        @Override
        public void run() {
            synchronized (BluetoothIBridgeAdapter.this) {
                stopScan();
            }
            for (EventReceiver r : mEventReceivers) r.onDiscoveryFinished();
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onFound(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.i(TAG, "scan failed " + errorCode);
            mHandler.removeCallbacks(mScanEnd);
            mHandler.post(mScanEnd);
        }
    };

    private void onFound(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        String name = null;
        if (result.getScanRecord() != null) name = result.getScanRecord().getDeviceName();
        final BluetoothIBridgeDevice dev = getDevice(device, name);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventReceiver r : mEventReceivers) r.onDeviceFound(dev);
            }
        });
    }

    private BluetoothIBridgeDevice getDevice(BluetoothDevice device, String name) {
        synchronized (mDevices) {
            BluetoothIBridgeDevice dev = mDevices.get(device.getAddress());
            if (dev == null) {
                dev = new BluetoothIBridgeDevice(device, name);
                mDevices.put(device.getAddress(), dev);
            } else if (name != null) {
                dev.sName = name;
            }
            return dev;
        }
    }

    /*********************************connect*********************************/

    /**
     * GATT connect; onDeviceConnected follows once the services are discovered, or
     * onDeviceConnectFailed.
     */
    public boolean connectDevice(BluetoothIBridgeDevice dev) {
        if (dev == null || mAdapter == null) return false;
        if (bLinkKeyNeedAuthenticated && bAutoBondBeforConnect) {
            try {
                if (dev.mDevice.getBondState() == BluetoothDevice.BOND_NONE && dev.mDevice.createBond()) {
                    synchronized (mBondThenConnect) {
                        mBondThenConnect.add(dev.getDeviceAddress());
                    }
                    return true;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return connectGatt(dev);
    }

    private boolean connectGatt(final BluetoothIBridgeDevice dev) {
        closeGatt(dev);
        dev.getGattServices().clear();
        GattCallback callback = new GattCallback(dev);
        dev.mCallback = callback;
        BluetoothGatt gatt = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                gatt = dev.mDevice.connectGatt(mContext, false, callback, BluetoothDevice.TRANSPORT_LE);
            else
                gatt = dev.mDevice.connectGatt(mContext, false, callback);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (gatt == null) {
            if (dev.mCallback == callback) dev.mCallback = null;
            postEvent(dev, EV_CONNECT_FAILED, "connectGatt failed");
            return false;
        }
        // a fast callback may have set it already
        if (dev.mCallback == callback && dev.mGatt == null) dev.mGatt = gatt;
        return true;
    }

    /**
     * Closes the link at once; no disconnect event follows for it.
     */
    public void disconnectDevice(BluetoothIBridgeDevice dev) {
        if (dev == null) return;
        synchronized (mBondThenConnect) {
            mBondThenConnect.remove(dev.getDeviceAddress());
        }
        closeGatt(dev);
    }

    private void closeGatt(BluetoothIBridgeDevice dev) {
        BluetoothGatt gatt = dev.mGatt;
        dev.mCallback = null;
        dev.mGatt = null;
        dev.bConnected = false;
        dev.mNotifyChar = null;
        dev.mWriteChar = null;
        dev.unlockWrite();
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Selects the service: notifications on notifyUuid, writes to writeUuid. onLeServiceDiscovered
     * follows once the notifications are on.
     */
    public void bleSetTargetUUIDs(BluetoothIBridgeDevice dev, String serviceUuid, String notifyUuid, String writeUuid) {
        if (dev == null) return;
        BluetoothGatt gatt = dev.mGatt;
        if (gatt == null) return;
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
        if (service == null) {
            for (BluetoothGattService s : dev.getGattServices()) {
                if (s.getUuid().toString().equalsIgnoreCase(serviceUuid)) service = s;
            }
        }
        if (service == null) return;
        dev.sServiceUuid = serviceUuid;
        dev.mWriteChar = service.getCharacteristic(UUID.fromString(writeUuid));
        BluetoothGattCharacteristic notify = service.getCharacteristic(UUID.fromString(notifyUuid));
        dev.mNotifyChar = notify;
        if (notify == null) return;
        try {
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD_UUID);
            if (cccd == null) {
                postEvent(dev, EV_SERVICE, serviceUuid);
                return;
            }
            byte[] value = (notify.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                    ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
            dev.lockWrite(0);
            boolean ok;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ok = gatt.writeDescriptor(cccd, value) == BluetoothStatusCodes.SUCCESS;
            } else {
                cccd.setValue(value);
                ok = gatt.writeDescriptor(cccd);
            }
            if (!ok) {
                dev.unlockWrite();
                postEvent(dev, EV_WRITE_FAILED, "notification descriptor");
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bytes per write.
     */
    public void bleSetMtu(BluetoothIBridgeDevice dev, int mtu) {
        dev.nChunk = mtu;
    }

    /**
     * Writes len bytes to the write characteristic, in pieces of the MTU, each after the last one
     * was confirmed. Called from a worker thread.
     */
    public void send(BluetoothIBridgeDevice dev, byte[] data, int len) {
        BluetoothGatt gatt = dev.mGatt;
        BluetoothGattCharacteristic c = dev.mWriteChar;
        if (gatt == null || c == null) {
            postEvent(dev, EV_WRITE_FAILED, "not connected");
            return;
        }
        int chunk = dev.nChunk;
        int type = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        for (int off = 0; off < len; off += chunk) {
            byte[] part = Arrays.copyOfRange(data, off, Math.min(len, off + chunk));
            // a lost confirmation does not block the link for good
            dev.lockWrite(1000);
            boolean ok = false;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ok = gatt.writeCharacteristic(c, part, type) == BluetoothStatusCodes.SUCCESS;
                } else {
                    c.setWriteType(type);
                    c.setValue(part);
                    ok = gatt.writeCharacteristic(c);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            if (!ok) {
                dev.unlockWrite();
                postEvent(dev, EV_WRITE_FAILED, "write failed");
                return;
            }
        }
    }

    private class GattCallback extends BluetoothGattCallback {
        private final BluetoothIBridgeDevice dev;

        GattCallback(BluetoothIBridgeDevice dev) {
            this.dev = dev;
        }

        // callbacks of a closed or replaced link are dropped
        private boolean isCurrent(BluetoothGatt gatt) {
            if (dev.mCallback != this) return false;
            if (dev.mGatt == null) dev.mGatt = gatt;
            return dev.mGatt == gatt;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (!isCurrent(gatt)) return;
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                dev.bConnected = true;
                boolean bDiscover = false;
                try {
                    bDiscover = gatt.discoverServices();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
                // no services to look up: connected with an empty list
                if (!bDiscover) postEvent(dev, EV_CONNECTED, null);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                boolean bWas = dev.bConnected;
                closeGatt(dev);
                if (bWas) postEvent(dev, EV_DISCONNECTED, "status " + status);
                else postEvent(dev, EV_CONNECT_FAILED, "status " + status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (!isCurrent(gatt)) return;
            List<BluetoothGattService> list = dev.getGattServices();
            list.clear();
            if (status == BluetoothGatt.GATT_SUCCESS) list.addAll(gatt.getServices());
            postEvent(dev, EV_CONNECTED, null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (!isCurrent(gatt)) return;
            dev.unlockWrite();
            if (!CCCD_UUID.equals(descriptor.getUuid())) return;
            if (status == BluetoothGatt.GATT_SUCCESS) postEvent(dev, EV_SERVICE, dev.sServiceUuid);
            else postEvent(dev, EV_WRITE_FAILED, "notification status " + status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (!isCurrent(gatt)) return;
            dev.unlockWrite();
            if (status != BluetoothGatt.GATT_SUCCESS) postEvent(dev, EV_WRITE_FAILED, "status " + status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (!isCurrent(gatt)) return;
            onData(dev, value);
        }

        // before Android 13 the value comes in the characteristic
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (!isCurrent(gatt)) return;
            onData(dev, characteristic.getValue());
        }
    }

    private void onData(BluetoothIBridgeDevice dev, byte[] value) {
        if (value == null || value.length == 0) return;
        for (DataReceiver r : mDataReceivers) r.onDataReceived(dev, value, value.length);
    }

    /*********************************events*********************************/

    private static final int EV_CONNECTED = 1;
    private static final int EV_DISCONNECTED = 2;
    private static final int EV_CONNECT_FAILED = 3;
    private static final int EV_WRITE_FAILED = 4;
    private static final int EV_SERVICE = 5;
    private static final int EV_BONDING = 6;
    private static final int EV_BONDED = 7;
    private static final int EV_BOND_NONE = 8;

    private void postEvent(final BluetoothIBridgeDevice dev, final int ev, final String s) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventReceiver r : mEventReceivers) {
                    if (ev == EV_CONNECTED) r.onDeviceConnected(dev);
                    else if (ev == EV_DISCONNECTED) r.onDeviceDisconnected(dev, s);
                    else if (ev == EV_CONNECT_FAILED) r.onDeviceConnectFailed(dev, s);
                    else if (ev == EV_WRITE_FAILED) r.onWriteFailed(dev, s);
                    else if (ev == EV_SERVICE) r.onLeServiceDiscovered(dev, s);
                    else if (ev == EV_BONDING) r.onDeviceBonding(dev);
                    else if (ev == EV_BONDED) r.onDeviceBonded(dev);
                    else if (ev == EV_BOND_NONE) r.onDeviceBondNone(dev);
                }
            }
        });
    }

    private final BroadcastReceiver mSystemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    for (EventReceiver r : mEventReceivers) r.onBluetoothOn();
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    synchronized (BluetoothIBridgeAdapter.this) {
                        stopScan();
                    }
                    for (EventReceiver r : mEventReceivers) r.onBluetoothOff();
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) return;
                BluetoothIBridgeDevice dev = getDevice(device, null);
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                boolean bPending;
                synchronized (mBondThenConnect) {
                    bPending = state != BluetoothDevice.BOND_BONDING && mBondThenConnect.remove(dev.getDeviceAddress());
                }
                if (state == BluetoothDevice.BOND_BONDING) {
                    postEvent(dev, EV_BONDING, null);
                } else if (state == BluetoothDevice.BOND_BONDED) {
                    postEvent(dev, EV_BONDED, null);
                    if (bPending) connectGatt(dev);
                } else {
                    postEvent(dev, EV_BOND_NONE, null);
                    if (bPending) postEvent(dev, EV_CONNECT_FAILED, "bond failed");
                }
            }
        }
    };
}
