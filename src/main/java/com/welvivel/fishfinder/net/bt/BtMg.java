/*
 * Keeps one Bluetooth link to a sonar device through the iBridge adapter, from scanning and device
 * choice through GATT setup to queued writes and buffered reads. onStart begins a scan.
 * onDeviceFound picks a device by its saved MAC, or by name substrings when no MAC is saved or the
 * connect timer has fired, and startConnBLE then posts message 25, which connects it and starts
 * one writer thread and one reader thread. Both threads loop while the static bRun flag is true,
 * so closeBle, called on disconnect, connect failure or Bluetooth off, stops them, and the
 * callbacks then scan again while bAppRuning holds. Outgoing packets enter mWriteList through
 * write(PkgInfo), and the writer sends, rotates or fails them back to the native layer; received
 * chunks queue in mReadList and reach the fish library in order. When an external EventReceiver is
 * set, most events go to it instead of driving the automatic reconnect.
 */
package com.welvivel.fishfinder.net.bt;

import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.ivt.bluetooth.ibridge.BluetoothIBridgeAdapter;
import com.ivt.bluetooth.ibridge.BluetoothIBridgeDevice;
import com.welvivel.fishfinder.enums.EConnState;
import com.welvivel.fishfinder.info.BLEDataInfo;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.info.PkgInfo;
import com.welvivel.fishfinder.ndk.FishService;
import com.welvivel.fishfinder.ndk.NDK;
import com.welvivel.fishfinder.net.INet;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.HandlerMg;
import com.welvivel.fishfinder.tools.SharePreference;

import java.util.List;
import java.util.Vector;

public class BtMg extends INet implements BluetoothIBridgeAdapter.EventReceiver, BluetoothIBridgeAdapter.DataReceiver {
    private static BtMg instance;
    /**
     * Set by onStart and cleared by onClose; while true and no listener is set, disconnect,
     * connect-failure, Bluetooth-off and discovery-finished events restart scanning.
     */
    private static boolean bAppRuning;
    private static final String TAG = "BtMg";
    public static final int BT_DEV_BR = 0x03;
    public static final int BT_SCAN_TIME = 60;

    private String sCurrentMac = null;
    private BluetoothIBridgeDevice mDevice = null;
    private E_CONN_STATE eBleConnState = E_CONN_STATE.DISCONN;
    /**
     * Shared by the writer thread, write(PkgInfo), removePkg and the message 24 handler; Vector
     * makes single calls atomic, and only the timeout loop holds the lock across several calls.
     */
    private static Vector<PkgInfo> mWriteList = new Vector<>();
    /**
     * Appended by onDataReceived and drained head first by the reader thread.
     */
    private static Vector<BLEDataInfo> mReadList = new Vector<>();
    /**
     * Loop flag for both worker threads and the guard in startConnBLE; once true, further connect
     * attempts do nothing until closeBle or a writer exception clears it.
     */
    private static boolean bRun = false;
    /**
     * 0 until message 24 fires, then 1; at 1, onDeviceFound accepts any device whose name matches
     * instead of only the saved MAC. onInit and onClose reset it to 0.
     */
    private int bConnOutTime = 0;
    private BluetoothIBridgeAdapter mAdapter;
    /**
     * Optional external listener; when set, most adapter events go to it and the automatic
     * selection, reconnect and rescan steps are skipped.
     */
    private BluetoothIBridgeAdapter.EventReceiver iReceive;

    /**
     * Two known service layouts, each a service with a notify and a write characteristic;
     * getGattServices picks the first one the device offers.
     */
    private static final String IVT_GATT_SERVICE_UUID = "0000ff00-0000-1000-8000-00805f9b34fb";
    private static final String IVT_GATT_NOTIFY_CHARC_UUID = "0000ff01-0000-1000-8000-00805f9b34fb";
    private static final String IVT_GATT_WRITE_CHARC_UUID = "0000ff02-0000-1000-8000-00805f9b34fb";
    private static final String AI_THK_SERVICE_UUID = "55535343-fe7d-4ae5-8fa9-9fafd205e455";
    private static final String AI_THK_NOTIFY_CHARC_UUID = "49535343-1e4d-4bd9-ba61-23c647249616";
    private static final String AI_THK_WRITE_CHARC_UUID = "49535343-8841-43f4-a8d4-ecbe34729bb3";

    /**
     * Lazily creates the instance on the first call; later calls return that same object.
     */
    public static BtMg getBT() {
        if (instance == null)
            instance = new BtMg();
        return instance;
    }

    @Override
    public boolean onInit() {
        // If no adapter is held yet, getIVTBluetoothAdapter creates, enables and registers one, so
        // callbacks to this object can begin from here.
        mAdapter = getIVTBluetoothAdapter();
        eBleConnState = E_CONN_STATE.DISCONN;
        NDK.setBtDevType(BT_DEV_BR);
        bConnOutTime = 0;
        return true;
    }

    @Override
    public boolean onStart() {
        // After onClose sets mAdapter to null, onInit has to run again before a start can succeed.
        if (mAdapter == null) {
            Log.i(TAG, "sonar onStart mAdapter = null ...");
            Toast.makeText(ContextUtil.getContext(), "Ble mAdapter = null ", Toast.LENGTH_LONG).show();
            return false;
        }
        bAppRuning = true;
        bleScan();
        return true;
    }

    public void bleScan() {
        if (mAdapter != null) mAdapter.bleStartScan(BT_SCAN_TIME);
        startConnBLE();
    }

    private boolean startConnBLE() {
        try {
            // Once bRun is set, a connect is already pending or running, so repeated calls from
            // scans and events change nothing.
            if (bRun) return true;
            Log.i(TAG, "sonar startBle ..." + bRun);
            if (mDevice != null) {
                // bRun is set before the threads exist so that their loops run once message 25
                // starts them.
                bRun = true;
                // Withdrawing message 24 keeps the no-device timer from marking a timeout and
                // failing queued packets after a device has been chosen.
                HandlerMg.getOb().removeUIMessage(24);
                HandlerMg.getOb().removeUIMessage(25);
                HandlerMg.getOb().sendUIMessage(25, 200, call);
            } else {
                // With no device yet, message 24 fires after 10 s, sets bConnOutTime so
                // onDeviceFound falls back to name matching, and fails the queued packets.
                HandlerMg.getOb().sendUIMessage(24, 10000, call);
            }
        } catch (Exception e) {
            e.printStackTrace();
            bRun = false;
            return false;
        }
        return true;
    }

    // message 24: connection timed out, message 25: connect to the selected device
    HandlerMg.IMsgCall call = new HandlerMg.IMsgCall() {
        public void onCall(int msg) {
            if (msg == 24) {
                bConnOutTime = 1;
                // Queued packets are failed back to the native side with state 2 and flagged, so
                // callers are not left waiting while no link exists. The lock keeps the writer
                // from removing while they are read; the writer drops them as they come up, and
                // one already flagged is not failed again.
                synchronized (mWriteList) {
                    for (int i = 0; i < mWriteList.size(); i++) {
                        if (mWriteList.get(i).bRemove) continue;
                        NDK.setNetState(2, mWriteList.get(i).nIndex);
                        mWriteList.get(i).bRemove = true;
                    }
                }
            } else if (msg == 25) {
                // Any existing link is dropped before connecting again; the writer only transmits
                // once onDeviceConnected has set CONN.
                if (mDevice != null && mAdapter != null) {
                    if (mDevice.isConnected()) {
                        mAdapter.disconnectDevice(mDevice);
                    }
                    mAdapter.connectDevice(mDevice);
                    write();
                    read();
                }
            }
        }

        @Override
        public void onCall(int msg, Object obj) {

        }
    };

    @Override
    public void onBluetoothOn() {
        Log.i(TAG, "sonar onBluetoothOn ");
        if (iReceive != null) iReceive.onBluetoothOn();
    }

    @Override
    public void onBluetoothOff() {
        Log.i(TAG, "sonar onBluetoothOff ");
        // The link is torn down first; the event then goes to the listener, or with none, scanning
        // restarts while the app runs.
        closeBle();
        if (iReceive != null) iReceive.onBluetoothOff();
        else if (bAppRuning) {
            bleScan();
        }
    }

    @Override
    public void onDiscoveryFinished() {
        Log.i(TAG, "sonar onDiscoveryFinished ");
        if (iReceive != null) iReceive.onDiscoveryFinished();
        else if (eBleConnState == E_CONN_STATE.DISCONN && bAppRuning) {
            if (getIVTBluetoothAdapter() != null)
                getIVTBluetoothAdapter().bleStartScan(BT_SCAN_TIME);
        }
    }

    @Override
    public void onDeviceBonding(BluetoothIBridgeDevice device) {
        Log.i(TAG, "sonar onDeviceBonding ");
        if (iReceive != null) iReceive.onDeviceBonding(device);
    }

    @Override
    public void onDeviceBonded(BluetoothIBridgeDevice device) {
        Log.i(TAG, "sonar onDeviceBonded ");
        if (iReceive != null) iReceive.onDeviceBonded(device);
    }

    @Override
    public void onDeviceBondNone(BluetoothIBridgeDevice device) {
        Log.i(TAG, "sonar onDeviceBondNone ");
        if (iReceive != null) iReceive.onDeviceBondNone(device);
    }

    @Override
    public void onDeviceFound(BluetoothIBridgeDevice mDevice) {
        try {
            if (iReceive != null) iReceive.onDeviceFound(mDevice);
            else if (eBleConnState == E_CONN_STATE.DISCONN && bAppRuning && this.mDevice == null) {
                String sMac = getCurrentMac();
                // Name matching applies when no MAC was saved or after the timeout, and a match
                // becomes the new saved MAC through setConnDev. indexOf is case-sensitive, so a
                // name such as "FISH-01" matches, but only lowercase "ai" counts.
                if (sMac.equals("") || bConnOutTime == 1) {
                    int iGamma = mDevice.getDeviceName().indexOf("Joylog");
                    int iRadar = mDevice.getDeviceName().indexOf("BLU");
                    int iIvt_GATT = mDevice.getDeviceName().indexOf("TSBK");
                    int iBt = mDevice.getDeviceName().indexOf("sonar");
                    int iAi = mDevice.getDeviceName().indexOf("ai");
                    int iFish = mDevice.getDeviceName().indexOf("FISH");
                    if (iGamma > -1 || iRadar > -1 || iIvt_GATT > -1 || iBt > -1 || iAi > -1 || iFish > -1) {
                        setConnDev(mDevice);
                        this.mDevice = mDevice;
                        startConnBLE();
                    }
                } else {
                    // Otherwise only the device whose address equals the saved MAC is taken, and
                    // it is not saved again.
                    if (sMac.equals(mDevice.getDeviceAddress())) {
                        this.mDevice = mDevice;
                        startConnBLE();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeviceConnected(BluetoothIBridgeDevice device) {
        Log.i(TAG, "sonar onDeviceConnected ");
        // With a listener, service selection is left to it; either way the link is marked
        // connected.
        if (iReceive != null) iReceive.onDeviceConnected(device);
        else getGattServices(device);
        ConfigInfo.eConnState = EConnState.connect;
        // The writer sends only while this is CONN.
        eBleConnState = E_CONN_STATE.CONN;
    }

    @Override
    public void onDeviceDisconnected(BluetoothIBridgeDevice device, String reason) {
        Log.i(TAG, "sonar onDeviceDisconnected ");
        // Closing clears bRun and ends both worker threads before a new scan can start a new pair.
        closeBle();
        if (iReceive != null) iReceive.onDeviceDisconnected(device, reason);
        else if (bAppRuning) bleScan();
    }

    @Override
    public void onDeviceConnectFailed(BluetoothIBridgeDevice device, String reason) {
        Log.i(TAG, "sonar onDeviceConnectFailed ");
        Toast.makeText(ContextUtil.getContext(), "sonar Connect failed ", Toast.LENGTH_LONG).show();
        if (iReceive != null) iReceive.onDeviceConnectFailed(device, reason);
        else {
            // Unlike a disconnect, a failed connect closes the link only when no listener is set.
            closeBle();
            if (bAppRuning) bleScan();
        }
    }

    @Override
    public void onWriteFailed(BluetoothIBridgeDevice device, String reason) {
        Log.i(TAG, "sonar onWriteFailed ");
        Toast.makeText(ContextUtil.getContext(), "sonar Write failed ", Toast.LENGTH_LONG).show();
        if (iReceive != null) iReceive.onWriteFailed(device, reason);
    }

    @Override
    public void onLeServiceDiscovered(BluetoothIBridgeDevice device, String s) {
        Log.i(TAG, "sonar onLeServiceDiscovered " + s);
        if (iReceive != null) iReceive.onLeServiceDiscovered(device, s);
    }

    /**
     * The first service with a known UUID fixes the notify and write characteristics for the
     * adapter; the IVT layout also gets an MTU value of 20, whichever API level runs.
     */
    private void getGattServices(BluetoothIBridgeDevice device) {
        boolean bState = false;
        List<BluetoothGattService> mList = device.getGattServices();
        if (mList != null) {
            for (int i = 0; i < mList.size(); i++) {
                String suuid = mList.get(i).getUuid().toString();
                Log.i(TAG, "sonar suuid=" + suuid);
                if (IVT_GATT_SERVICE_UUID.equals(suuid)) {
                    bState = true;
                    mAdapter.bleSetTargetUUIDs(device, IVT_GATT_SERVICE_UUID,
                            IVT_GATT_NOTIFY_CHARC_UUID, IVT_GATT_WRITE_CHARC_UUID);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) mAdapter.bleSetMtu(device, 20);
                    else mAdapter.bleSetMtu(device, 20);
                    break;
                } else if (AI_THK_SERVICE_UUID.equals(suuid)) {
                    bState = true;
                    mAdapter.bleSetTargetUUIDs(device, AI_THK_SERVICE_UUID,
                            AI_THK_NOTIFY_CHARC_UUID, AI_THK_WRITE_CHARC_UUID);
                    break;
                }
            }
            Log.i(TAG, "sonar list size=" + mList.size());
        }
        // If no known service was found, or the list was null, message 24 follows in 5 s; it marks
        // a timeout and fails queued packets but does not disconnect.
        if (!bState) HandlerMg.getOb().sendUIMessage(24, 5000, call);
    }

    @Override
    public void onDataReceived(BluetoothIBridgeDevice bluetoothIBridgeDevice, byte[] data, int len) {
        Log.i(TAG, "sonar rrrrr size=" + len);
        if (len <= 0 || data == null) return;
        try {
            Log.i(TAG, "sonar rrrrr size=" + len);
            BLEDataInfo dataInfo = new BLEDataInfo();
            // Each chunk gets its own BLEDataInfo; if dt is shorter than len, the index error is
            // caught and the chunk is never queued.
            for (int i = 0; i < len; i++) dataInfo.dt[i] = data[i];
            dataInfo.len = len;
            mReadList.add(dataInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a listener set, events go to it and automatic selection, reconnect and rescanning stop;
     * passing null restores them.
     */
    public void setIBtReceive(BluetoothIBridgeAdapter.EventReceiver receive) {
        iReceive = receive;
    }

    /**
     * The reader passes chunks in arrival order and removes each only after moduleToLib returns,
     * so one that throws stays at the head and is tried again. It polls every 2 ms while empty and
     * ends when bRun turns false.
     */
    private void read() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                while (bRun) {
                    try {
                        if (mReadList.size() > 0) {
                            BLEDataInfo dataInfo = mReadList.get(0);
                            if (dataInfo != null)
                                FishService.getOb().moduleToLib(dataInfo.dt, dataInfo.len);
                            mReadList.remove(0);
                        } else Thread.sleep(2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Each pass handles only the head packet: null and flagged ones are dropped, and the rest are
     * sent within their budget, rotated to the tail, or failed with state 2. An exception clears
     * bRun, which also ends the reader.
     */
    private void write() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                Log.i(TAG, "BLE start write,state=" + bRun + ",size=" + mWriteList.size());
                while (bRun) {
                    try {
                        if (mWriteList.size() > 0) {
                            PkgInfo mPkg = mWriteList.get(0);
                            if (mPkg == null) {
                                removePkg(0, 0);
                                continue;
                            }
                            if (mPkg.bRemove) {
                                removePkg(0, 0);
                                continue;
                            }
                            // nCount is the send budget, and each timed send uses one. Example:
                            // nCount 3 and nOutTime 500 gives up to 3 sends at least 500 ms apart,
                            // then state 2 is reported.
                            // After the last send the packet waits nOutTime for its answer before
                            // it fails.
                            if (mPkg.nCount > 0
                                    || mPkg.nOutTime > (System.currentTimeMillis() - mPkg.nUseTime)) {
                                if (mPkg.nCount > 0
                                        && mPkg.nOutTime <= (System.currentTimeMillis() - mPkg.nUseTime)) {
                                    mPkg.nCount--;
                                    mPkg.nUseTime = System.currentTimeMillis();
                                    mPkg.bSend = true;
                                }
                                if (mPkg.bSend) {
                                    mPkg.bSend = false;
                                    // A timed send that comes due while not connected is skipped
                                    // but still uses one unit of the budget.
                                    if (eBleConnState == E_CONN_STATE.CONN) {
                                        Log.i(TAG, "sonar bt send " + mPkg.data.length);
                                        mAdapter.send(mDevice, mPkg.data, mPkg.data.length);
                                    }
                                }
                                // A packet without bReset is dropped after its first pass, whether
                                // or not it was sent.
                                if (!mPkg.bReset) {
                                    removePkg(0, 0);
                                } else {
                                    if (mPkg.nCount < 1
                                            && mPkg.nOutTime <= (System.currentTimeMillis() - mPkg.nUseTime)) {
                                        removePkg(0, 0);
                                        NDK.setNetState(2, mPkg.nIndex);
                                    } else if (mWriteList.size() > 1) {
                                        write(mPkg);
                                        removePkg(0, 0);
                                    }
                                }
                            } else {
                                // A packet queued with no budget is failed at once, one with its
                                // budget used up once nOutTime has passed since its last send.
                                removePkg(0, 0);
                                NDK.setNetState(2, mPkg.nIndex);
                            }
                        } else Thread.sleep(5);
                    } catch (Exception e) {
                        e.printStackTrace();
                        bRun = false;
                        Log.i(TAG, "BLE " + e.toString());
                    }
                }
            }
        }.start();

    }

    /**
     * Mode 0 drops the head. Any other mode flags the first packet whose nIndex matches, dropping
     * null entries passed on the way, and leaves the removal to the writer.
     */
    private void removePkg(int nIndex, int mode) {
        try {
            if (mode == 0) {
                mWriteList.remove(0);
            } else {
                for (int i = 0; i < mWriteList.size(); i++) {
                    if (mWriteList.get(i) == null) {
                        mWriteList.remove(i);
                        i--;
                    } else {
                        if (mWriteList.get(i).nIndex == nIndex) {
                            mWriteList.get(i).bRemove = true;
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the address in memory, in ConfigInfo as text and as bytes, and in preferences under
     * bt_mac_key. Example: "0A:1B:2C:3D:4E:5F" becomes the six bytes 0x0A, 0x1B, 0x2C, 0x3D, 0x4E,
     * 0x5F.
     */
    public void setConnDev(BluetoothIBridgeDevice mDevice) {
        if (mDevice == null) return;
        try {
            sCurrentMac = mDevice.getDeviceAddress();
            String[] mac = sCurrentMac.split(":");
            byte[] macByte = new byte[mac.length];
            for (int i = 0; i < macByte.length; i++) {
                // A part that is not hex throws after sCurrentMac is already set, so ConfigInfo
                // and the preferences keep their old values.
                macByte[i] = (byte) Integer.parseInt(mac[i], 16);
            }
            ConfigInfo.sConnMac = sCurrentMac;
            ConfigInfo.mConnMac = macByte;
            SharePreference.getOb().setStringConfig("bt_mac_key", mDevice.getDeviceAddress());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The saved MAC is read from preferences only once and then cached; an empty result makes
     * onDeviceFound fall back to name matching.
     */
    public String getCurrentMac() {
        if (sCurrentMac == null)
            sCurrentMac = SharePreference.getOb().getStringConfig("bt_mac_key", "");
        return sCurrentMac;
    }

    @Override
    public boolean onReset() {
        return false;
    }

    @Override
    public boolean onClose() {
        Log.i(TAG, "onClose Ble  ...");
        // Cleared first so that events caused by the teardown below do not restart scanning.
        bAppRuning = false;
        mWriteList.clear();
        // getIVTBluetoothAdapter creates and registers an adapter if none is held, so mAdapter is
        // set by the check that follows.
        getIVTBluetoothAdapter().bleStopScan();
        if (mAdapter != null) {
            mAdapter.unregisterEventReceiver(this);
            mAdapter.unregisterDataReceiver(this);
        }
        closeBle();
        // With the adapter dropped, onInit must run again before onStart can succeed.
        mAdapter = null;
        bConnOutTime = 0;
        return true;
    }

    public boolean closeBle() {
        // Clearing bRun ends both worker threads at their next loop check and lets startConnBLE
        // run again.
        bRun = false;
        eBleConnState = E_CONN_STATE.DISCONN;
        if (mDevice != null) {
            if (mDevice.getGattServices() != null) {
                mDevice.getGattServices().clear();
                Log.i(TAG, "BLE gatt clear ...");
            }
            mAdapter.disconnectDevice(mDevice);
            HandlerMg.getOb().removeUIMessage(25);
            mDevice = null;
        }
        ConfigInfo.eConnState = EConnState.disconnect;
        Log.i(TAG, "sonar close bt ...");
        return true;
    }

    /**
     * Reports the shared ConfigInfo state, which onDeviceConnected and closeBle update.
     */
    @Override
    public EConnState getConnState() {
        return ConfigInfo.eConnState;
    }

    @Override
    public EConnState setConnState(EConnState eConnState) {
        return null;
    }

    @Override
    public boolean read(byte[] data) {
        return false;
    }

    @Override
    public boolean write(PkgInfo pkgInfo) {
        mWriteList.add(pkgInfo);
        return true;
    }

    @Override
    public boolean remove(int nIndex) {
        // This only flags the packet, and the writer drops it when it reaches the head. The method
        // returns false in every case.
        removePkg(nIndex, 1);
        return false;
    }

    /**
     * On first use it gets the shared adapter, turns Bluetooth on if it is off, turns off link-key
     * authentication from GINGERBREAD_MR1 on, enables bonding before connect, and registers this
     * object for events and data.
     */
    public BluetoothIBridgeAdapter getIVTBluetoothAdapter() {
        if (mAdapter == null) {
            mAdapter = BluetoothIBridgeAdapter.sharedInstance(ContextUtil.getContext());

            if (!mAdapter.isEnabled()) mAdapter.setEnabled(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
                mAdapter.setLinkKeyNeedAuthenticated(false);
            else
                mAdapter.setLinkKeyNeedAuthenticated(true);

            mAdapter.setAutoBondBeforConnect(true);

            mAdapter.registerEventReceiver(this);
            mAdapter.registerDataReceiver(this);
        }
        return mAdapter;
    }

    /**
     * Set to CONN only in onDeviceConnected, and back to DISCONN by onInit and closeBle; it gates
     * sending and auto-selection.
     */
    public enum E_CONN_STATE {
        CONN,
        DISCONN
    }
}
