package com.welvivel.fishfinder.ndk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welvivel.fishfinder.enums.EConnState;
import com.welvivel.fishfinder.enums.EConnType;
import com.welvivel.fishfinder.enums.EDevType;
import com.welvivel.fishfinder.enums.ELatLon;
import com.welvivel.fishfinder.enums.EShipAction;
import com.welvivel.fishfinder.enums.EShipSpeed;
import com.welvivel.fishfinder.info.AlarmMsgInfo;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.info.FishInfo;
import com.welvivel.fishfinder.info.PLatLon;
import com.welvivel.fishfinder.info.PkgInfo;
import com.welvivel.fishfinder.info.RulerInfo;
import com.welvivel.fishfinder.info.ShipInfo;
import com.welvivel.fishfinder.map.MapManager;
import com.welvivel.fishfinder.net.INet;
import com.welvivel.fishfinder.net.bt.BtMg;
import com.welvivel.fishfinder.net.wifi.WifiMg;
import com.welvivel.fishfinder.tools.SharePreference;
import com.welvivel.fishfinder.tools.UINotice;

import java.util.List;
import java.util.Vector;

/**
 * Connection and ship hub. Owns the transport (WifiMg or BtMg), runs the connect flow, hands the
 * received bytes to the engine (NDK.moduleToLib) and turns every ship command into a packet
 * (NDK.buildCmd) queued on the transport. A tick on the main looper drains the engine's events
 * and keeps mShipInfo, mFishInfos, mRulerInfo and mAlarm current. Every notice is sent on the
 * main thread.
 */
public class FishService {
    private static final String TAG = "FishService";
    private static FishService instance;

    //连接超时(毫秒)
    private static final long CONN_OUT_TIME = 5000;
    //蓝牙先扫描10秒只找保存的设备,所以等久一点
    private static final long BT_CONN_OUT_TIME = 15000;
    //收不到数据多久算断开
    private static final long LINK_OUT_TIME = 3000;
    private static final long TICK_TIME = 100;
    //重发间隔和次数
    private static final long RESEND_TIME = 1000;
    private static final int RESEND_COUNT = 5;
    private static final int MAX_ALARM = 100;

    public ShipInfo mShipInfo = new ShipInfo();
    public List<AlarmMsgInfo> mAlarm = new Vector<>();
    public FishInfo mFishInfos = new FishInfo();
    public RulerInfo mRulerInfo = new RulerInfo();
    /**
     * Wi-Fi-state polls that still show the lost-link icon (SonarSPLayout counts it down).
     */
    public int nConnOutTime = 0;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private INet mNet;
    private boolean bDemo = false;
    private boolean bTick = false;
    private boolean bHelloAck = false;
    private boolean bBtHelloSent = false;
    private volatile boolean bShipInfo = false;
    private volatile long nLastRecvTime = 0;
    private boolean bLinkLost = false;

    private int nPkgIndex = 0;
    private int nHelloIndex = -1;
    private int nMasterIndex = -1;
    private int nPasswordIndex = -1;
    private int nExtendIndex = -1;
    private int nHomeIndex = -1;
    private boolean bMasterRole;
    private String sNewPassword;
    private int nExtendCmd;

    //引擎填的原始船数据,坐标是设备(GPS)坐标
    private ShipInfo mRawShip = new ShipInfo();
    private PLatLon mDevHome;
    private int nLastDirection = 0;
    //设置返航点时保存的旧返航点(每次编辑只保存第一次)
    private PLatLon mOldHome;
    private boolean bOldHomeSaved = false;
    private final int[] mEventArgs = new int[8];

    public static synchronized FishService getOb() {
        if (instance == null)
            instance = new FishService();
        return instance;
    }

    /*********************************connect*********************************/

    /**
     * Opens the link of the given type and says HELLO. The answer comes as "conn_dev": 1 ready,
     * 0 master setup needed, -1 nothing answered in time.
     */
    public void onConnect(EConnType type) {
        // a fresh start: closes what is open and forgets the old link data
        exit();
        boolean bOk;
        long nOutTime;
        if (type == EConnType.bt) {
            BtMg bt = BtMg.getBT();
            mNet = bt;
            bt.setIBtReceive(null);
            bt.onInit();
            // HELLO goes out from the tick once BtMg reports the link up
            bOk = bt.onStart();
            nOutTime = BT_CONN_OUT_TIME;
        } else {
            WifiMg wifi = WifiMg.getOb();
            mNet = wifi;
            wifi.onInit();
            bOk = wifi.onStart();
            if (bOk) sendHello();
            nOutTime = CONN_OUT_TIME;
        }
        Log.i(TAG, "sonar onConnect type=" + type + ",start=" + bOk);
        if (!bOk) {
            closeNet();
            postNotice(UINotice.CONN_DEV, -1);
            return;
        }
        startTick();
        mHandler.removeCallbacks(mConnOutRun);
        mHandler.postDelayed(mConnOutRun, nOutTime);
    }

    private final Runnable mConnOutRun = new Runnable() {
        @Override
        public void run() {
            if (bHelloAck) return;
            Log.i(TAG, "sonar connect time out ...");
            closeNet();
            stopTick();
            UINotice.getOb().sendNotice(UINotice.CONN_DEV, -1);
        }
    };

    private void sendHello() {
        nHelloIndex = send(NDK.CMD_HELLO, null, null, RESEND_COUNT, true);
    }

    /**
     * Starts the polling for a loaded link or the demo. Returns 0 when there is data to show.
     */
    public int load(EConnType type) {
        if (type == EConnType.demo) {
            if (!bDemo) {
                NDK.startDemo(ConfigInfo.nDeviceType.getValue());
                bDemo = true;
            }
            ConfigInfo.isMasterDevice = 1;
            startTick();
            return 0;
        }
        if (mNet == null) return -1;
        startTick();
        return 0;
    }

    /**
     * Says BYE, closes the link, stops the tick and forgets the link data. Safe to call when
     * nothing is open; onConnect works again afterwards.
     */
    public void exit() {
        mHandler.removeCallbacks(mConnOutRun);
        stopTick();
        if (mNet != null && bHelloAck) {
            send(NDK.CMD_BYE, null, null, 1, false);
        }
        closeNet();
        NDK.reset();
        ConfigInfo.eConnState = EConnState.disconnect;
        bDemo = false;
        bHelloAck = false;
        bBtHelloSent = false;
        bShipInfo = false;
        bLinkLost = false;
        nLastRecvTime = 0;
        nConnOutTime = 0;
        nHelloIndex = nMasterIndex = nPasswordIndex = nExtendIndex = nHomeIndex = -1;
        mShipInfo = new ShipInfo();
        mRawShip = new ShipInfo();
        mFishInfos = new FishInfo();
        mRulerInfo = new RulerInfo();
        mAlarm.clear();
        mDevHome = null;
        mOldHome = null;
        bOldHomeSaved = false;
        nLastDirection = 0;
    }

    private void closeNet() {
        if (mNet != null) {
            mNet.onClose();
            mNet = null;
        }
    }

    /**
     * True once the device has sent its status at least once.
     */
    public boolean receiveShipInfo() {
        return bShipInfo;
    }

    /**
     * Bytes from the transport (any thread) to the engine.
     */
    public int moduleToLib(byte[] data, int len) {
        nLastRecvTime = System.currentTimeMillis();
        return NDK.moduleToLib(data, len);
    }

    /*********************************tick*********************************/

    private void startTick() {
        if (bTick) return;
        bTick = true;
        mHandler.postDelayed(mTickRun, TICK_TIME);
    }

    private void stopTick() {
        bTick = false;
        mHandler.removeCallbacks(mTickRun);
    }

    private final Runnable mTickRun = new Runnable() {
        @Override
        public void run() {
            if (!bTick) return;
            onTick();
            if (bTick) mHandler.postDelayed(mTickRun, TICK_TIME);
        }
    };

    private void onTick() {
        // BT: HELLO once BtMg has the link up (again after a reconnect)
        if (mNet != null && mNet == BtMg.getBT()) {
            if (mNet.getConnState() != EConnState.connect) {
                bBtHelloSent = false;
            } else if (!bBtHelloSent) {
                bBtHelloSent = true;
                sendHello();
            }
        }
        int ev;
        while ((ev = NDK.getEvent(mEventArgs)) != -1) {
            onEvent(ev, mEventArgs);
        }
        if (NDK.getShipInfo(mRawShip) == 0) {
            bShipInfo = true;
            updateShipInfo();
        }
        if (!mFishInfos.bDraw) NDK.getFishInfo(mFishInfos);
        NDK.getRulerInfo(mRulerInfo);
        checkLink();
    }

    /**
     * Copies the engine's ship data into mShipInfo. The home point is converted to map
     * coordinates only when the device reports a new one, so a home being placed on the map stays.
     */
    private void updateShipInfo() {
        ShipInfo s = mShipInfo;
        ShipInfo r = mRawShip;
        s.nLat = r.nLat;
        s.nLon = r.nLon;
        s.nCompass = r.nCompass;
        s.nStatus = r.nStatus;
        s.nSatellitesVisible = r.nSatellitesVisible;
        s.nDirection = r.nDirection;
        s.nSpeed = r.nSpeed;
        s.nMode = r.nMode;
        s.nSetShipHome = r.nSetShipHome;
        s.nRoll = r.nRoll;
        s.nPitch = r.nPitch;
        PLatLon h = r.mShipHomeLatLon;
        if (h != null && (mDevHome == null || mDevHome.nLat != h.nLat || mDevHome.nLon != h.nLon)) {
            mDevHome = new PLatLon(h.nLat, h.nLon);
            s.mShipHomeLatLon = MapManager.getOb().gpsConvertToWGS(h.nLat, h.nLon);
        }
        // 低电自动返航
        if (s.nDirection == EShipAction.M_LP_AUTO_HOME.getValue() && nLastDirection != s.nDirection) {
            postNotice(UINotice.SHIP_LW_RERURN_BACK_HOME, 1);
        }
        nLastDirection = s.nDirection;
    }

    /**
     * A link that was up and stays silent for LINK_OUT_TIME counts as lost until data comes back.
     */
    private void checkLink() {
        if (mNet == null || !bHelloAck) return;
        boolean bSilent = System.currentTimeMillis() - nLastRecvTime > LINK_OUT_TIME;
        if (bSilent) {
            nConnOutTime = 3;
            if (!bLinkLost) {
                bLinkLost = true;
                ConfigInfo.eConnState = EConnState.disconnect;
                postNotice(UINotice.CONN_DEV, 2);
            }
        } else if (bLinkLost) {
            bLinkLost = false;
            ConfigInfo.eConnState = EConnState.connect;
        }
    }

    private void onEvent(int ev, int[] args) {
        if (ev == NDK.EV_HELLO) {
            onHelloAck(args[0], args[1], args[2]);
        } else if (ev == NDK.EV_ACK) {
            onAck(args[0], args[1]);
        } else if (ev == NDK.EV_HOME) {
            removePkg(nHomeIndex);
            nHomeIndex = -1;
            if (args[0] != 0 || args[1] != 0) {
                double lat = args[0] / 1000000.0;
                double lon = args[1] / 1000000.0;
                mDevHome = new PLatLon(lat, lon);
                mShipInfo.mShipHomeLatLon = MapManager.getOb().gpsConvertToWGS(lat, lon);
            }
        } else if (ev == NDK.EV_LED) {
            send(NDK.CMD_LED, new int[]{args[0]}, null, 1, false);
        } else if (ev == NDK.EV_ALARM) {
            if (mAlarm.size() < MAX_ALARM) {
                AlarmMsgInfo info = new AlarmMsgInfo();
                info.nType = args[0];
                mAlarm.add(info);
            }
        } else if (ev == NDK.EV_NET_FAIL) {
            // resends ran out: answered as a refusal (HELLO keeps its connect timeout)
            if (args[0] == nMasterIndex) onAck(NDK.CMD_MASTER, 1);
            else if (args[0] == nPasswordIndex) onAck(NDK.CMD_PASSWORD, 1);
            else if (args[0] == nExtendIndex) onAck(NDK.CMD_EXTEND, 1);
        }
    }

    private void onHelloAck(int devType, int masterFlag, int devId) {
        removePkg(nHelloIndex);
        if (bHelloAck) return;
        bHelloAck = true;
        nLastRecvTime = System.currentTimeMillis();
        mHandler.removeCallbacks(mConnOutRun);
        ConfigInfo.nDeviceType = EDevType.getType(devType);
        ConfigInfo.nFDConnDevId = devId;
        Log.i(TAG, "sonar hello ack type=" + ConfigInfo.nDeviceType + ",master=" + masterFlag + ",id=" + devId);
        if (ConfigInfo.nDeviceType == EDevType.TBOX && devId == 0) {
            postNotice(UINotice.FD_CONN_DEV_ID, devId);
        } else if (masterFlag == 0) {
            postNotice(UINotice.CONN_DEV, 0);
        } else {
            ConfigInfo.isMasterDevice = 1;
            postNotice(UINotice.CONN_DEV, 1);
        }
    }

    private void onAck(int cmd, int result) {
        if (cmd == NDK.CMD_MASTER) {
            removePkg(nMasterIndex);
            nMasterIndex = -1;
            if (result == 0) {
                ConfigInfo.isMasterDevice = bMasterRole ? 1 : 0;
                postNotice(UINotice.SET_MASTER, 0);
                postNotice(UINotice.CONN_DEV, 1);
            } else {
                postNotice(UINotice.SET_MASTER, 1);
            }
        } else if (cmd == NDK.CMD_PASSWORD) {
            removePkg(nPasswordIndex);
            nPasswordIndex = -1;
            if (result == 0) {
                SharePreference.getOb().setStringConfig(SharePreference.PASSWORD_KEY, sNewPassword);
                postNotice(UINotice.SET_PASSWORD, 0);
            } else {
                postNotice(UINotice.SET_PASSWORD, 1);
            }
        } else if (cmd == NDK.CMD_EXTEND) {
            removePkg(nExtendIndex);
            nExtendIndex = -1;
            postNotice(result == 0 ? UINotice.SHIP_EXTEND_CMD_OK : UINotice.SHIP_EXTEND_CMD_FAIL, nExtendCmd);
        }
    }

    /*********************************packets*********************************/

    /**
     * Builds the packet and queues it on the current transport. bReset packets are resent every
     * RESEND_TIME until nCount runs out or removePkg cancels them. Returns the packet index, or -1
     * when there is no transport (demo).
     */
    private int send(int type, int[] args, String text, int nCount, boolean bReset) {
        INet net = mNet;
        if (net == null) return -1;
        PkgInfo pkg = new PkgInfo();
        pkg.data = NDK.buildCmd(type, args, text);
        pkg.nIndex = ++nPkgIndex;
        pkg.nCount = nCount;
        pkg.nOutTime = RESEND_TIME;
        pkg.bReset = bReset;
        net.write(pkg);
        return pkg.nIndex;
    }

    private void removePkg(int nIndex) {
        if (nIndex > 0 && mNet != null) mNet.remove(nIndex);
    }

    private void postNotice(final String key, final int value) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                UINotice.getOb().sendNotice(key, value);
            }
        });
    }

    /*********************************master*********************************/

    /**
     * Master (with the password the device checks) or slave. Answer: "set_master" 0 ok / 1 wrong
     * password; on ok ConfigInfo.isMasterDevice is set and "conn_dev" 1 follows.
     */
    public void setMaster(boolean master, String password) {
        bMasterRole = master;
        removePkg(nMasterIndex);
        nMasterIndex = send(NDK.CMD_MASTER, new int[]{master ? 1 : 0}, password, RESEND_COUNT, true);
    }

    /**
     * New master password. Answer: "set_password" 0 ok (saved as password_key) / 1 fail.
     */
    public void setPassword(String password) {
        sNewPassword = password;
        removePkg(nPasswordIndex);
        nPasswordIndex = send(NDK.CMD_PASSWORD, null, sNewPassword, RESEND_COUNT, true);
    }

    /*********************************ship*********************************/

    public void addNotice(String text) {
        if (mAlarm.size() < MAX_ALARM) {
            AlarmMsgInfo info = new AlarmMsgInfo();
            info.sText = text;
            mAlarm.add(info);
        }
    }

    /**
     * Bait or hook (Define.SHIP_EXT_*). Answer: "ship_extend_cmd_ok" / "ship_extend_cmd_fail"
     * with the same value.
     */
    public void extendCmd(int cmd) {
        nExtendCmd = cmd;
        removePkg(nExtendIndex);
        nExtendIndex = send(NDK.CMD_EXTEND, new int[]{cmd}, null, RESEND_COUNT, true);
    }

    public int getLedState() {
        return NDK.getLedState();
    }

    public void updateShipDirection(EShipAction action, int angle) {
        send(NDK.CMD_DIRECTION, new int[]{action.getValue(), angle}, null, 1, false);
    }

    public void setShipSpeed(EShipSpeed speed) {
        send(NDK.CMD_SPEED, new int[]{speed.getValue()}, null, 1, false);
    }

    public void turnBack() {
        send(NDK.CMD_TURN_BACK, null, null, 1, false);
    }

    public void compassCalc() {
        send(NDK.CMD_COMPASS_CALIB, null, null, 1, false);
    }

    /**
     * Asks the boat for its home point (answered by a HOME frame).
     */
    public void getHomeMarkers() {
        removePkg(nHomeIndex);
        nHomeIndex = send(NDK.CMD_GET_HOME, null, null, RESEND_COUNT, true);
    }

    /**
     * Starts a set-home edit: the placement state becomes nState (the set-home dialog turns it to
     * 1) and the next saveOldHomeMarker takes a new snapshot.
     */
    public void setHomeMarkers(int nState) {
        ConfigInfo.nSetHomeBtnState = nState;
        mOldHome = null;
        bOldHomeSaved = false;
    }

    /**
     * Keeps the home point as it was before the first map tap of this edit.
     */
    public void saveOldHomeMarker() {
        if (bOldHomeSaved) return;
        bOldHomeSaved = true;
        PLatLon home = mShipInfo.mShipHomeLatLon;
        mOldHome = home == null ? null : new PLatLon(home.nLat, home.nLon);
    }

    /**
     * Cancel of a set-home edit: puts the saved home point back.
     */
    public void recoverHomeMarker() {
        if (bOldHomeSaved) {
            mShipInfo.mShipHomeLatLon = mOldHome;
        }
        mOldHome = null;
        bOldHomeSaved = false;
    }

    /**
     * Sends the home point (map coordinates) to the boat. eloc 0 takes the hemisphere from the
     * signs.
     */
    public void setHomeMarker(int eloc, double lat, double lon) {
        PLatLon gps = MapManager.getOb().wgsConvertToGps(new PLatLon(lat, lon));
        if (eloc == 0) {
            eloc = (gps.nLat >= 0 ? ELatLon.N.getValue() : ELatLon.S.getValue())
                    | (gps.nLon >= 0 ? ELatLon.E.getValue() : ELatLon.W.getValue());
        }
        mOldHome = null;
        bOldHomeSaved = false;
        send(NDK.CMD_SET_HOME, new int[]{eloc & 0xFF, (int) (gps.nLat * 1000000), (int) (gps.nLon * 1000000)}, null, 1, false);
    }

    /**
     * Route in device coordinates, degrees x1e6, lat/lon pairs.
     */
    public void markerNavigationEx(int hemi, int[] latLon) {
        // {hemi, lat1, lon1, lat2, lon2, ...}; the engine counts the points
        int[] args = new int[1 + latLon.length];
        args[0] = hemi & 0xFF;
        System.arraycopy(latLon, 0, args, 1, latLon.length);
        send(NDK.CMD_ROUTE, args, null, 1, false);
    }

    /**
     * Same route with degrees x1e5.
     */
    public void markerNavigation(int hemi, int[] latLon) {
        int[] ll = new int[latLon.length];
        for (int i = 0; i < latLon.length; i++) ll[i] = latLon[i] * 10;
        markerNavigationEx(hemi, ll);
    }
}
