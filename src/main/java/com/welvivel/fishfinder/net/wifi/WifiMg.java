/*
 * Carries device packets over UDP. onInit reads the device address and port from the settings.
 * onStart opens an unbound datagram socket and starts one writer and one reader thread, both tied
 * to that socket and to a fresh send queue. onClose ends them by clearing bRun and mSocket. Both
 * threads loop only while bRun holds and their socket is still mSocket, so after onReset the old
 * pair stops even though bRun is true again. write() queues a PkgInfo, remove() marks one as
 * cancelled, and each received datagram marks the link connected and goes to
 * FishService.moduleToLib.
 */
package com.welvivel.fishfinder.net.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.welvivel.fishfinder.enums.EConnState;
import com.welvivel.fishfinder.info.PkgInfo;
import com.welvivel.fishfinder.ndk.FishService;
import com.welvivel.fishfinder.ndk.NDK;
import com.welvivel.fishfinder.net.INet;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.SharePreference;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Vector;

/**
 * Wi-Fi transport: UDP to the device address in the settings (device_ip:device_port). A reader
 * thread hands every datagram to FishService.moduleToLib, a writer thread sends the queued
 * packets the way BtMg does (nCount sends nOutTime apart, bReset keeps a packet until removed).
 */
public class WifiMg extends INet {
    private static final String TAG = "WifiMg";
    private static WifiMg instance;

    private String sIp = SharePreference.DEVICE_IP_DEFAULT;
    private int nPort = SharePreference.DEVICE_PORT_DEFAULT;
    /**
     * Identifies the current connection: each thread compares its own socket to this field, so
     * replacing or clearing it stops the old threads.
     */
    private DatagramSocket mSocket;
    // 每次连接一个新的发送队列,旧的写线程只处理自己的队列
    private Vector<PkgInfo> mWriteList = new Vector<>();
    /**
     * Read by both threads on every pass, hence volatile; write() refuses packets while it is
     * false.
     */
    private volatile boolean bRun = false;
    /**
     * Set to connecting by onStart, to connect by the first datagram, to error when the socket or
     * the address fails, and to disconnect by onInit and onClose.
     */
    private volatile EConnState eConnState = EConnState.disconnect;

    public static WifiMg getOb() {
        if (instance == null)
            instance = new WifiMg();
        return instance;
    }

    private WifiManager getWifiManager() {
        return (WifiManager) ContextUtil.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The SSID of the current Wi-Fi without Android's surrounding quotes, "" when there is none.
     */
    public String getConnectWifiSsid() {
        // Any exception during the lookup also yields "".
        try {
            WifiInfo info = getWifiManager().getConnectionInfo();
            if (info == null || info.getSSID() == null) return "";
            String ssid = info.getSSID();
            // Android reports a plain SSID wrapped in quotes, so "\"Boat\"" becomes "Boat"; the
            // length check leaves a lone quote unchanged.
            if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            return ssid;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public List<ScanResult> getWifiList() {
        WifiManager wifiManager = getWifiManager();
        // Returns null, not an empty list, while Wi-Fi is off, so callers must check for it.
        if (!wifiManager.isWifiEnabled()) return null;
        return wifiManager.getScanResults();
    }

    /**
     * Adds the network to the phone's Wi-Fi list (WPA or WEP key from the capabilities, open
     * otherwise) and switches to it.
     */
    public boolean connWifi(String ssid, String password, ScanResult sr) {
        WifiManager wifiManager = getWifiManager();
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration takes the SSID and the keys as quoted strings.
        config.SSID = "\"" + ssid + "\"";
        String caps = sr != null && sr.capabilities != null ? sr.capabilities : "";
        // Only the scan result's capabilities pick the security; with no scan result the network
        // is added as open.
        if (caps.contains("WPA")) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else if (caps.contains("WEP")) {
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        // addNetwork returns -1 when the system rejects the configuration.
        int netId = wifiManager.addNetwork(config);
        if (netId == -1) {
            Log.i(TAG, "sonar add wifi fail ssid=" + ssid);
            return false;
        }
        // Passing true makes the phone drop its other networks in favour of this one.
        return wifiManager.enableNetwork(netId, true);
    }

    @Override
    public boolean onInit() {
        // Must run before onStart for the saved address to be used; onReset calls it between close
        // and start so that a changed address takes effect.
        sIp = SharePreference.getOb().getStringConfig(SharePreference.DEVICE_IP_KEY, SharePreference.DEVICE_IP_DEFAULT);
        nPort = SharePreference.getOb().getIntConfig(SharePreference.DEVICE_PORT_KEY, SharePreference.DEVICE_PORT_DEFAULT);
        eConnState = EConnState.disconnect;
        return true;
    }

    @Override
    public boolean onStart() {
        // A second start while running keeps the current threads and socket.
        if (bRun) return true;
        try {
            mSocket = new DatagramSocket();
            // receive() wakes every 200 ms, so the reader notices onClose even when nothing
            // arrives.
            mSocket.setSoTimeout(200);
        } catch (Exception e) {
            e.printStackTrace();
            eConnState = EConnState.error;
            return false;
        }
        // A new queue per connection: the old writer keeps and flushes its own list, and write()
        // feeds only the new one.
        mWriteList = new Vector<>();
        bRun = true;
        eConnState = EConnState.connecting;
        Log.i(TAG, "sonar udp start " + sIp + ":" + nPort);
        // Both threads get this socket rather than the field, so each can tell when it has been
        // replaced.
        write(mSocket, mWriteList, sIp, nPort);
        read(mSocket);
        return true;
    }

    /**
     * Each datagram is handed on at once, in arrival order.
     */
    private void read(final DatagramSocket socket) {
        new Thread("WifiMgRead") {
            @Override
            public void run() {
                byte[] buf = new byte[2048];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                while (bRun && socket == mSocket) {
                    try {
                        // receive() shrinks the packet length to the last datagram, so it is reset
                        // to the whole buffer each time; longer datagrams are cut to 2048 bytes.
                        packet.setLength(buf.length);
                        socket.receive(packet);
                        // Copied because buf is reused for the next datagram.
                        byte[] data = new byte[packet.getLength()];
                        System.arraycopy(buf, 0, data, 0, data.length);
                        read(data);
                    } catch (SocketTimeoutException e) {
                        // 没有数据,继续等
                    } catch (Exception e) {
                        // An error after onClose is the expected end of a closed socket and is not
                        // printed; either way the reader stops.
                        if (bRun && socket == mSocket) e.printStackTrace();
                        break;
                    }
                }
            }
        }.start();
    }

    private void write(final DatagramSocket socket, final Vector<PkgInfo> list, final String ip, final int port) {
        new Thread("WifiMgWrite") {
            @Override
            public void run() {
                InetAddress addr = null;
                try {
                    // If the address cannot be resolved, the state becomes error and the send loop
                    // is skipped, but the socket is still closed below.
                    addr = InetAddress.getByName(ip);
                } catch (Exception e) {
                    e.printStackTrace();
                    eConnState = EConnState.error;
                }
                while (bRun && socket == mSocket && addr != null) {
                    try {
                        // An empty queue is polled every 5 ms.
                        if (list.size() == 0) {
                            Thread.sleep(5);
                            continue;
                        }
                        PkgInfo mPkg = list.get(0);
                        // A cancelled packet is dropped only when it reaches the head.
                        if (mPkg.bRemove) {
                            list.remove(0);
                            continue;
                        }
                        // Example: nCount 3, nOutTime 500 and nUseTime 0 send at once, then at 500
                        // and 1000 ms. At 1500 ms, with no count left and no remove() in between,
                        // the packet is dropped and reported with NDK.setNetState(2, nIndex).
                        if (mPkg.nCount < 1 && mPkg.nOutTime <= (System.currentTimeMillis() - mPkg.nUseTime)) {
                            // 没有发送次数的包失败(最后一次发送后先等nOutTime的回应)
                            list.remove(0);
                            NDK.setNetState(2, mPkg.nIndex);
                            continue;
                        }
                        boolean bSent = false;
                        if (mPkg.nOutTime <= (System.currentTimeMillis() - mPkg.nUseTime)) {
                            mPkg.nCount--;
                            mPkg.nUseTime = System.currentTimeMillis();
                            socket.send(new DatagramPacket(mPkg.data, mPkg.data.length, addr, port));
                            bSent = true;
                        }
                        // A packet without bReset is sent once and leaves the queue, whatever its
                        // nCount; if it is not due yet, it stays at the head.
                        if (!mPkg.bReset) {
                            if (bSent) list.remove(0);
                        } else if (mPkg.nCount < 1 && mPkg.nOutTime <= (System.currentTimeMillis() - mPkg.nUseTime)) {
                            list.remove(0);
                            NDK.setNetState(2, mPkg.nIndex);
                        } else if (list.size() > 1) {
                            // 让其他包也有机会发送
                            list.remove(0);
                            list.add(mPkg);
                        } else if (!bSent) {
                            // A lone packet waiting for its next send naps 5 ms instead of
                            // spinning.
                            Thread.sleep(5);
                        }
                    } catch (Exception e) {
                        // Any error, such as a failed send, is printed, and the loop goes on with
                        // the same head packet.
                        e.printStackTrace();
                    }
                }
                // 关闭前把还没取消的包(如BYE)再发一次,然后关掉socket
                if (addr != null) {
                    for (int i = 0; i < list.size(); i++) {
                        PkgInfo mPkg = list.get(i);
                        // Packets that were cancelled or have used up their sends are not flushed;
                        // each remaining one goes out once more.
                        if (mPkg.bRemove || mPkg.nCount < 1) continue;
                        try {
                            socket.send(new DatagramPacket(mPkg.data, mPkg.data.length, addr, port));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                list.clear();
                // Closing here is what ends a reader blocked in receive().
                socket.close();
            }
        }.start();
    }

    @Override
    public boolean onReset() {
        // Closing first clears bRun, so onStart does not return early, and the new socket makes
        // the old threads exit.
        onClose();
        onInit();
        return onStart();
    }

    @Override
    public boolean onClose() {
        // The writer flushes what is left and closes the socket; the reader stops with it.
        bRun = false;
        // The field is cleared, not the socket closed, so the writer can still send its flush on
        // the old socket before closing it.
        mSocket = null;
        eConnState = EConnState.disconnect;
        return true;
    }

    @Override
    public EConnState getConnState() {
        return eConnState;
    }

    @Override
    public EConnState setConnState(EConnState state) {
        eConnState = state;
        return eConnState;
    }

    /**
     * Bytes received from the device: the link counts as up and they go to the engine.
     */
    @Override
    public boolean read(byte[] data) {
        // Empty input is ignored and does not mark the link connected.
        if (data == null || data.length == 0) return false;
        eConnState = EConnState.connect;
        FishService.getOb().moduleToLib(data, data.length);
        return true;
    }

    @Override
    public boolean write(PkgInfo pkgInfo) {
        // Packets written while stopped are refused, not kept for the next start.
        if (!bRun) return false;
        mWriteList.add(pkgInfo);
        return true;
    }

    @Override
    public boolean remove(int nIndex) {
        Vector<PkgInfo> list = mWriteList;
        // Locking the Vector keeps any add or remove out during the scan; only the first packet
        // with that index is marked, and the writer removes it later.
        synchronized (list) {
            for (int i = 0; i < list.size(); i++) {
                PkgInfo pkg = list.get(i);
                if (pkg.nIndex == nIndex) {
                    pkg.bRemove = true;
                    return true;
                }
            }
        }
        // false when no queued packet has that index, for example one already sent and dropped.
        return false;
    }
}
