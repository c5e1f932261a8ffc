package com.welvivel.fishfinder.ndk;

import android.graphics.Bitmap;

import com.welvivel.fishfinder.info.Define;
import com.welvivel.fishfinder.info.FishInfo;
import com.welvivel.fishfinder.info.PLatLon;
import com.welvivel.fishfinder.info.RulerInfo;
import com.welvivel.fishfinder.info.ShipInfo;
import com.welvivel.fishfinder.info.SonarInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Random;

/**
 * STAND-IN for the maker's native sonar engine (a JNI library behind this class in the product),
 * which can't be had. Plain Java, all static and synchronized.
 * It keeps the sonar settings (menuOption items, gain, zoom, lock, frequency work mode, view size),
 * decodes the frames of the device stand-in (wire format: top of stubs/device/Device.java),
 * draws a plain waterfall (one column per echo frame) and makes its own frames in demo.
 */
public class NDK {
    // 事件 getEvent
    public static final int EV_HELLO = 1;
    public static final int EV_ACK = 2;
    public static final int EV_HOME = 3;
    public static final int EV_ALARM = 4;
    public static final int EV_LED = 5;
    public static final int EV_NET_FAIL = 6;

    // 命令 buildCmd (app -> device)
    public static final int CMD_HELLO = 0x80;
    public static final int CMD_MASTER = 0x81;
    public static final int CMD_PASSWORD = 0x82;
    public static final int CMD_DIRECTION = 0x83;
    public static final int CMD_SPEED = 0x84;
    public static final int CMD_ROUTE = 0x85;
    public static final int CMD_TURN_BACK = 0x86;
    public static final int CMD_SET_HOME = 0x87;
    public static final int CMD_GET_HOME = 0x88;
    public static final int CMD_LED = 0x89;
    public static final int CMD_EXTEND = 0x8A;
    public static final int CMD_COMPASS_CALIB = 0x8B;
    public static final int CMD_BYE = 0x8C;

    // 帧类型 (device -> app)
    private static final int FR_HELLO_ACK = 0x01;
    private static final int FR_STATUS = 0x02;
    private static final int FR_ECHO = 0x03;
    private static final int FR_ACK = 0x04;
    private static final int FR_HOME = 0x05;

    private static final int MAX_PAYLOAD = 2048;
    private static final int MAX_EVENTS = 256;

    /******************************* settings *******************************/
    private static final int MENU_ITEMS = 32;
    private static final int[] sMenu = new int[MENU_ITEMS];
    private static int nGain = 50;
    private static int nZoom = 0;
    private static int nLock = 0;
    private static boolean bFreq200 = true;
    private static int nViewMode = 0;
    private static int nViewW = 0, nViewH = 0;
    private static int[] mPixels;
    private static boolean bHaveImage = false;
    private static final int[] sShowDetails = new int[]{1, 0, 1, 1};
    private static int nBtDevType = 0;

    static {
        sMenu[4] = 1;   // fish symbols on / depth off
        sMenu[7] = 0;   // M / °C
        sMenu[9] = 5;   // chart speed 60
        sMenu[14] = 30; // keel offset "Off" (metric list index)
        sMenu[15] = 1;  // blue background
    }

    /******************************* link data *******************************/
    private static final byte[] mRx = new byte[8192];
    private static int nRxLen = 0;
    private static final ArrayDeque<int[]> mEvents = new ArrayDeque<>();

    private static boolean bStatus = false;
    private static boolean bEcho = false;
    private static int nDevType = 0;
    private static int nDepthCm = 0, nRangeCm = 1000, nTempDeci = 0;
    private static int nPowerLevel = 0, nPowerMv = 0;
    private static int nLat = 0, nLon = 0, nCompass = 0, nSats = 0, nShipStatus = 0;
    private static int nMode = 1, nAction = 0, nSpeed = 0, nRoll = 0, nPitch = 0;
    private static int nHomeSet = 0, nHomeLat = 0, nHomeLon = 0;
    private static boolean bHomeGiven = false;
    private static int nGivenHomeLat = 0, nGivenHomeLon = 0;
    private static int nSlave = 0, nLed = 0;
    private static int nNewEcho = 0;
    private static int[] mFishDepth = new int[0];
    private static int[] mFishSize = new int[0];
    private static int nEchoFrames = 0, nStatusFrames = 0;
    private static int nLastFishAlarm = -1000, nLastWaterAlarm = -1000, nLastPowerAlarm = -1000;

    // scene view fish marks (bitmap coords), scrolled with the waterfall
    private static final ArrayList<int[]> mMarks = new ArrayList<>();

    /******************************* demo *******************************/
    private static boolean bDemo = false;
    private static int nDemoFrame = 0;
    private static int nDemoRange = 0;
    private static double fDemoTemp = 215;
    private static final ArrayList<int[]> mDemoFish = new ArrayList<>(); // {baseCm, size, age, life}
    private static Random mDemoRnd = new Random(7);
    private static final Random mNoise = new Random(11);

    /**
     * 1 when echo frames arrived since the last call (0 while the picture is locked).
     */
    public static synchronized int checkPacketFromWiFi() {
        int n = nNewEcho;
        nNewEcho = 0;
        return (n > 0 && nLock == 0) ? 1 : 0;
    }

    /**
     * Demo: makes the next echo frame (and a status frame every other call). 1 = new picture.
     */
    public static synchronized int updatePacket() {
        if (!bDemo)
            return 0;
        nDemoFrame++;
        byte[] echo = demoEchoFrame();
        parse(echo, echo.length);
        if (nDemoFrame % 2 == 0) {
            byte[] st = demoStatusFrame();
            parse(st, st.length);
        }
        nNewEcho = 0; // 已在本次返回
        return nLock == 0 ? 1 : 0;
    }

    /**
     * Delay (ms) of the next image poll, from chart speed item 9 (0..9): 202 ms .. 40 ms.
     */
    public static synchronized int getScreenUpdateSeconds() {
        return 40 + (9 - sMenu[9]) * 18;
    }

    /**
     * mode 0 landscape / 1 portrait; w,h = bitmap size of the sonar view.
     */
    public static synchronized void setViewMode(int mode, int w, int h) {
        nViewMode = mode;
        if (w <= 0 || h <= 0)
            return;
        if (w != nViewW || h != nViewH || mPixels == null) {
            nViewW = w;
            nViewH = h;
            mPixels = new int[w * h];
            java.util.Arrays.fill(mPixels, palette()[0]);
            bHaveImage = false;
            mMarks.clear();
        }
    }

    /**
     * (big, 0, waterfall, grid): big 1 = big view (-1 small), waterfall 0 = only the fish data is
     * needed (scene view), grid 1 = depth lines in the picture.
     */
    public static synchronized void libUIShowDetails(int big, int b, int waterfall, int grid) {
        sShowDetails[0] = big;
        sShowDetails[1] = b;
        sShowDetails[2] = waterfall;
        sShowDetails[3] = grid;
    }

    /**
     * type 2 get, type 4 set (returns the value kept), type 0 = sync (returns 0).
     */
    public static synchronized int menuOption(int type, int item, int value) {
        if (type == 0)
            return 0;
        if (item < 0 || item >= MENU_ITEMS)
            return -1;
        if (type == 4) {
            sMenu[item] = value;
            return value;
        }
        return sMenu[item];
    }

    public static synchronized int getSonarGain() {
        return nGain;
    }

    public static synchronized void setSonarGain(int gain) {
        if (gain < 0) gain = 0;
        if (gain > 99) gain = 99;
        nGain = gain;
    }

    public static synchronized int getZoomState() {
        return nZoom;
    }

    public static synchronized void onKey(int key) {
        if (key == Define.BTN_ZOOM) {
            nZoom = nZoom == 0 ? 1 : 0;
        } else if (key == Define.BTN_ESC) {
            bFreq200 = !bFreq200;
        } else if (key == Define.BTN_PLAY) {
            nLock = nLock == 0 ? 1 : 0;
        }
    }

    /**
     * 1 single 200 kHz, 2 single 83 kHz, 4 zoom 200 kHz, 5 zoom 83 kHz.
     */
    public static synchronized int getFrequencyWorkMode() {
        return (bFreq200 ? 1 : 2) + (nZoom != 0 ? 3 : 0);
    }

    public static synchronized int getLockState() {
        return nLock;
    }

    /**
     * Depth and temperature in the units of item 7. 0 ok, -1 no data yet.
     */
    public static synchronized int getSonarInfo(SonarInfo info) {
        if (!bStatus && !bEcho)
            return -1;
        int unit = sMenu[7];
        boolean metric = unit < 2;
        boolean celsius = unit % 2 == 0;
        double depthM = (nDepthCm + keelOffsetCm()) / 100.0;
        if (depthM < 0) depthM = 0;
        info.depth_reading_state = nDepthCm > 0 ? 0 : 1;
        info.water_depth = (float) (metric ? depthM : depthM / 0.3048);
        info.IsMetricUnit = metric ? 1 : 0;
        double c = nTempDeci / 10.0;
        info.temperature = (float) (celsius ? c : c * 9 / 5 + 32);
        info.IsCelsiusUnit = celsius ? 1 : 0;
        return 0;
    }

    /**
     * Battery level 1..10 (0 = nothing reported yet).
     */
    public static synchronized int getDevicePowerState() {
        return nPowerLevel;
    }

    /**
     * Battery voltage in mV.
     */
    public static synchronized int getDevicePower() {
        return nPowerMv;
    }

    public static synchronized int isSlaveMode() {
        return nSlave;
    }

    /**
     * LED wanted by the UI. In demo it is shown back at once; on a link EV_LED asks for the
     * command and the device reports the state.
     */
    public static synchronized void ledState(int state) {
        if (bDemo)
            nLed = state;
        else
            event(EV_LED, state);
    }

    public static synchronized void setBtDevType(int type) {
        nBtDevType = type;
    }

    /**
     * state 2 = queued packet nIndex failed: EV_NET_FAIL with its index.
     */
    public static synchronized void setNetState(int state, int nIndex) {
        if (state == 2)
            event(EV_NET_FAIL, nIndex);
    }

    /**
     * Feeds received bytes; frames may be split or joined. Returns the number of frames decoded.
     */
    public static synchronized int moduleToLib(byte[] data, int len) {
        return parse(data, len);
    }

    /**
     * Next event (EV_*) with its args, or -1.
     */
    public static synchronized int getEvent(int[] args) {
        int[] ev = mEvents.poll();
        if (ev == null)
            return -1;
        System.arraycopy(ev, 1, args, 0, ev.length - 1);
        return ev[0];
    }

    /**
     * 0 once a status arrived (info filled), else -1.
     */
    public static synchronized int getShipInfo(ShipInfo info) {
        if (!bStatus)
            return -1;
        info.nLat = nLat / 1e6;
        info.nLon = nLon / 1e6;
        info.nCompass = nCompass;
        info.nStatus = nShipStatus;
        info.nSatellitesVisible = nSats;
        info.nDirection = nAction;
        info.nSpeed = nSpeed;
        info.nMode = nMode;
        info.nRoll = nRoll;
        info.nPitch = nPitch;
        info.nSetShipHome = nHomeSet;
        // 船上的返航点变化时才覆盖(界面编辑中的点不动)
        if (nHomeSet != 0 && (!bHomeGiven || nGivenHomeLat != nHomeLat || nGivenHomeLon != nHomeLon)) {
            bHomeGiven = true;
            nGivenHomeLat = nHomeLat;
            nGivenHomeLon = nHomeLon;
            info.mShipHomeLatLon = new PLatLon(nHomeLat / 1e6, nHomeLon / 1e6);
        }
        return 0;
    }

    public static synchronized int getLedState() {
        return nLed;
    }

    /**
     * A whole frame for command type. args: MASTER {role}, DIRECTION {action, angle}, SPEED {level},
     * ROUTE {hemi, lat1, lon1, lat2, lon2, ...} (1e6), SET_HOME {hemi, lat, lon}, LED {on},
     * EXTEND {cmd}; text = password for MASTER/PASSWORD. null for an unknown type.
     */
    public static synchronized byte[] buildCmd(int type, int[] args, String text) {
        if (args == null)
            args = new int[0];
        byte[] txt = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        Buf p = new Buf();
        switch (type) {
            case CMD_HELLO:
            case CMD_TURN_BACK:
            case CMD_GET_HOME:
            case CMD_COMPASS_CALIB:
            case CMD_BYE:
                break;
            case CMD_MASTER:
                p.u8(arg(args, 0));
                p.bytes(txt);
                break;
            case CMD_PASSWORD:
                p.bytes(txt);
                break;
            case CMD_DIRECTION:
                p.u8(arg(args, 0));
                p.u8(arg(args, 1));
                break;
            case CMD_SPEED:
            case CMD_LED:
            case CMD_EXTEND:
                p.u8(arg(args, 0));
                break;
            case CMD_ROUTE: {
                int count = Math.min((args.length - 1) / 2, 255);
                p.u8(arg(args, 0));
                p.u8(count);
                for (int i = 0; i < count; i++) {
                    p.i32(args[1 + i * 2]);
                    p.i32(args[2 + i * 2]);
                }
                break;
            }
            case CMD_SET_HOME:
                p.u8(arg(args, 0));
                p.i32(arg(args, 1));
                p.i32(arg(args, 2));
                break;
            default:
                return null;
        }
        return frame(type, p.toArray());
    }

    /**
     * Demo: the engine makes its own echo and status frames. 0 ok.
     */
    public static synchronized int startDemo(int devType) {
        reset();
        bDemo = true;
        nDevType = devType;
        mDemoRnd = new Random(7);
        nDemoFrame = 0;
        nDemoRange = 0;
        fDemoTemp = 215;
        nLed = 0;
        byte[] st = demoStatusFrame();
        parse(st, st.length);
        return 0;
    }

    /**
     * Forgets the link data and the demo; the settings stay.
     */
    public static synchronized void reset() {
        bDemo = false;
        nRxLen = 0;
        mEvents.clear();
        bStatus = false;
        bEcho = false;
        nDevType = 0;
        nDepthCm = 0;
        nRangeCm = 1000;
        nTempDeci = 0;
        nPowerLevel = 0;
        nPowerMv = 0;
        nLat = nLon = nCompass = nSats = nShipStatus = 0;
        nMode = 1;
        nAction = nSpeed = nRoll = nPitch = 0;
        nHomeSet = nHomeLat = nHomeLon = 0;
        bHomeGiven = false;
        nSlave = 0;
        nLed = 0;
        nNewEcho = 0;
        mFishDepth = new int[0];
        mFishSize = new int[0];
        nEchoFrames = nStatusFrames = 0;
        nLastFishAlarm = nLastWaterAlarm = nLastPowerAlarm = -1000;
        mMarks.clear();
        mDemoFish.clear();
        nLock = 0;
        if (mPixels != null)
            java.util.Arrays.fill(mPixels, palette()[0]);
        bHaveImage = false;
    }

    /**
     * Copies the waterfall into bmp. 0 ok, -1 nothing drawn yet.
     */
    public static synchronized int getSonarImage(Bitmap bmp) {
        if (mPixels == null || !bHaveImage)
            return -1;
        int w = Math.min(bmp.getWidth(), nViewW);
        int h = Math.min(bmp.getHeight(), nViewH);
        bmp.setPixels(mPixels, 0, nViewW, 0, 0, w, h);
        return 0;
    }

    /**
     * Fish icons of the scene view in bitmap coords. 0 ok, -1 while the view draws them.
     */
    public static synchronized int getFishInfo(FishInfo info) {
        if (info.bDraw)
            return -1;
        int n = 0;
        if (sMenu[4] != 0) {
            for (int i = 0; i < mMarks.size() && n < FishInfo.MAX_FISH; i++) {
                int[] m = mMarks.get(i);
                info.x[n] = m[0];
                info.y[n] = m[1];
                info.type[n] = m[2];
                n++;
            }
        }
        info.fish_icon_cnt = (short) n;
        return 0;
    }

    /**
     * Depth range shown, in tenths of the unit of item 7. 0 ok, -1 no echo yet.
     */
    public static synchronized int getRulerInfo(RulerInfo info) {
        if (!bEcho)
            return -1;
        int[] r = viewRangeCm();
        boolean metric = sMenu[7] < 2;
        info.upper = toTenths(r[0], metric);
        info.lower = toTenths(r[1], metric);
        if (info.lower <= info.upper)
            info.lower = info.upper + 1;
        info.decimal_count = 1;
        info.ruler_x = nViewW - nViewW / (nViewMode == 0 ? 32 : 16);
        info.ruler_type = 1;
        return 0;
    }

    /***************************** parser *****************************/

    private static int parse(byte[] data, int len) {
        int frames = 0;
        for (int i = 0; i < len; i++) {
            if (nRxLen >= mRx.length)
                nRxLen = 0; // 溢出丢弃
            mRx[nRxLen++] = data[i];
        }
        int pos = 0;
        while (nRxLen - pos >= 6) {
            if ((mRx[pos] & 0xFF) != 0xAA || (mRx[pos + 1] & 0xFF) != 0x55) {
                pos++;
                continue;
            }
            int type = mRx[pos + 2] & 0xFF;
            int plen = ((mRx[pos + 3] & 0xFF) << 8) | (mRx[pos + 4] & 0xFF);
            if (plen > MAX_PAYLOAD) {
                pos++;
                continue;
            }
            if (nRxLen - pos < 6 + plen)
                break; // 等待更多数据
            int sum = type + (mRx[pos + 3] & 0xFF) + (mRx[pos + 4] & 0xFF);
            for (int k = 0; k < plen; k++)
                sum += mRx[pos + 5 + k] & 0xFF;
            if ((sum & 0xFF) != (mRx[pos + 5 + plen] & 0xFF)) {
                pos++;
                continue;
            }
            byte[] payload = new byte[plen];
            System.arraycopy(mRx, pos + 5, payload, 0, plen);
            pos += 6 + plen;
            if (onFrame(type, payload))
                frames++;
        }
        if (pos > 0) {
            System.arraycopy(mRx, pos, mRx, 0, nRxLen - pos);
            nRxLen -= pos;
        }
        return frames;
    }

    private static boolean onFrame(int type, byte[] p) {
        switch (type) {
            case FR_HELLO_ACK:
                if (p.length < 4) return false;
                nDevType = u8(p, 0);
                event(EV_HELLO, nDevType, u8(p, 1), u16(p, 2));
                return true;
            case FR_STATUS:
                if (p.length < 35) return false;
                onStatus(p);
                return true;
            case FR_ECHO:
                if (p.length < 5 || p.length < 5 + 3 * u8(p, 4)) return false;
                onEcho(p);
                return true;
            case FR_ACK:
                if (p.length < 2) return false;
                event(EV_ACK, u8(p, 0), u8(p, 1));
                return true;
            case FR_HOME:
                if (p.length < 8) return false;
                nHomeLat = i32(p, 0);
                nHomeLon = i32(p, 4);
                nHomeSet = 1;
                event(EV_HOME, nHomeLat, nHomeLon);
                return true;
            default:
                return false;
        }
    }

    private static void onStatus(byte[] p) {
        bStatus = true;
        nStatusFrames++;
        nDepthCm = u16(p, 0);
        nTempDeci = (short) u16(p, 2);
        nPowerLevel = u8(p, 4);
        nPowerMv = u16(p, 5);
        nLat = i32(p, 7);
        nLon = i32(p, 11);
        nCompass = u16(p, 15);
        nSats = u8(p, 17);
        nShipStatus = u8(p, 18);
        nMode = u8(p, 19);
        nAction = u8(p, 20);
        nSpeed = u8(p, 21);
        nRoll = p[22];
        nPitch = p[23];
        nHomeSet = u8(p, 24);
        if (nHomeSet != 0) {
            nHomeLat = i32(p, 25);
            nHomeLon = i32(p, 29);
        }
        nSlave = u8(p, 33);
        nLed = u8(p, 34);
        // 电池报警 (item 12)
        if (sMenu[12] != 0 && nPowerLevel > 0 && nPowerLevel <= 2 && nStatusFrames - nLastPowerAlarm >= 50) {
            nLastPowerAlarm = nStatusFrames;
            event(EV_ALARM, Define.PWMID_POWER);
        }
    }

    private static void onEcho(byte[] p) {
        bEcho = true;
        nEchoFrames++;
        nNewEcho++;
        nDepthCm = u16(p, 0);
        nRangeCm = Math.max(100, u16(p, 2));
        int n = u8(p, 4);
        mFishDepth = new int[n];
        mFishSize = new int[n];
        boolean fishAlarm = false;
        int level = sMenu[10];
        for (int i = 0; i < n; i++) {
            mFishDepth[i] = u16(p, 5 + i * 3);
            mFishSize[i] = u8(p, 7 + i * 3);
            // 1 大鱼, 2 大+中, 3 全部
            if (level > 0 && mFishSize[i] >= 3 - level)
                fishAlarm = true;
        }
        if (fishAlarm && nEchoFrames - nLastFishAlarm >= 30) {
            nLastFishAlarm = nEchoFrames;
            event(EV_ALARM, Define.PWMID_FISH);
        }
        int alarmCm = depthAlarmCm();
        if (alarmCm > 0 && nDepthCm > 0 && nDepthCm + keelOffsetCm() < alarmCm && nEchoFrames - nLastWaterAlarm >= 50) {
            nLastWaterAlarm = nEchoFrames;
            event(EV_ALARM, Define.PWMID_WATER);
        }
        if (mPixels != null && nLock == 0)
            drawColumn();
    }

    private static void event(int type, int... args) {
        if (mEvents.size() >= MAX_EVENTS)
            mEvents.poll();
        int[] ev = new int[args.length + 1];
        ev[0] = type;
        System.arraycopy(args, 0, ev, 1, args.length);
        mEvents.add(ev);
    }

    /***************************** waterfall *****************************/

    // [scheme][0] = water, [1..8] = weak .. strong echo
    private static final int[][] PALETTES = {
            {0xFFFFFFFF, 0xFFB8DCFF, 0xFF70A8FF, 0xFF2868F0, 0xFF20B848, 0xFFE0E000, 0xFFFF9800, 0xFFFF3000, 0xFFA00000},
            {0xFF0A2A6A, 0xFF1C4C9C, 0xFF2E70CC, 0xFF20A0C0, 0xFF30C060, 0xFFE0E020, 0xFFFFA000, 0xFFFF4000, 0xFFD00000},
            {0xFFF2F2F2, 0xFFD4D4D4, 0xFFB4B4B4, 0xFF949494, 0xFF747474, 0xFF545454, 0xFF3A3A3A, 0xFF202020, 0xFF000000},
            {0xFF003C64, 0xFF005482, 0xFF0070A0, 0xFF00A0A0, 0xFF40C080, 0xFFA0E040, 0xFFFFE000, 0xFFFF8000, 0xFFFFFFFF},
    };

    private static int[] palette() {
        return PALETTES[sMenu[15]];
    }

    /**
     * Scrolls the picture one column left and draws the latest echo at the right edge.
     */
    private static void drawColumn() {
        int w = nViewW, h = nViewH;
        int[] pal = palette();
        int[] r = viewRangeCm();
        double top = r[0], span = Math.max(1, r[1] - r[0]);
        double cmPerRow = span / h;

        // scene fish marks follow the scroll
        for (int i = mMarks.size() - 1; i >= 0; i--) {
            int[] m = mMarks.get(i);
            m[0]--;
            if (m[0] < 0)
                mMarks.remove(i);
        }
        for (int i = 0; i < mFishDepth.length; i++)
            addMark(w - 1, (int) ((mFishDepth[i] - top) / cmPerRow), mFishSize[i]);

        if (sShowDetails[2] == 0) {
            bHaveImage = true; // 场景图: 只需要鱼的数据
            return;
        }
        for (int y = 0; y < h; y++) {
            int row = y * w;
            System.arraycopy(mPixels, row + 1, mPixels, row, w - 1);
        }
        double gainK = 0.6 + nGain / 125.0;
        double noiseP = 0.02 * (1 + nGain / 50.0) / (1 + sMenu[17]);
        double clutterCm = 80 - 20 * Math.max(0, Math.min(3, sMenu[16]));
        int gridCm = gridStepCm(span);
        int lastGrid = -1;
        for (int y = 0; y < h; y++) {
            double d = top + y * cmPerRow;
            int level = 0;
            if (d < clutterCm && mNoise.nextDouble() < 0.5)
                level = 1 + (int) (2 * (1 - d / clutterCm));
            if (mNoise.nextDouble() < noiseP)
                level = Math.max(level, 1 + mNoise.nextInt(2));
            for (int i = 0; i < mFishDepth.length; i++) {
                double half = span * (0.012 + 0.008 * mFishSize[i]);
                if (half < cmPerRow) half = cmPerRow;
                double dist = Math.abs(d - mFishDepth[i]);
                if (dist <= half)
                    level = Math.max(level, 4 + mFishSize[i] + (dist < half / 2 ? 1 : 0));
            }
            if (nDepthCm > 0 && d >= nDepthCm) {
                double below = d - nDepthCm;
                double band = Math.max(span * 0.03, cmPerRow * 2);
                if (below < band)
                    level = 8;
                else
                    level = Math.max(level, Math.max(2, 7 - (int) ((below - band) / (span * 0.05))) - mNoise.nextInt(2));
            }
            if (level > 0 && level < 8)
                level = Math.max(1, Math.min(8, (int) Math.round(level * gainK)));
            int c = pal[level];
            if (sShowDetails[3] != 0 && level == 0) {
                int g = (int) (d / gridCm);
                if (g != lastGrid && y > 0 && (nEchoFrames % 4) < 2)
                    c = pal[2];
                lastGrid = g;
            } else {
                lastGrid = (int) (d / gridCm);
            }
            mPixels[y * w + w - 1] = c;
        }
        bHaveImage = true;
    }

    private static int gridStepCm(double spanCm) {
        int[] steps = {100, 200, 500, 1000, 2000, 5000};
        for (int s : steps)
            if (spanCm / s <= 6)
                return s;
        return 10000;
    }

    private static void addMark(int x, int y, int size) {
        if (y < 0 || y >= nViewH)
            return;
        int near = Math.max(4, nViewH * 3 / 100);
        for (int[] m : mMarks) {
            if (m[2] == size && m[0] > x - 30 && Math.abs(m[1] - y) < near)
                return;
        }
        if (mMarks.size() >= FishInfo.MAX_FISH)
            mMarks.remove(0);
        mMarks.add(new int[]{x, y, size});
    }

    /**
     * Displayed range [upper, lower] in cm: the device range, halved near the bottom when zoomed,
     * kept around the bottom with bottom lock (item 21).
     */
    private static int[] viewRangeCm() {
        int range = nRangeCm;
        int upper = 0;
        if (nZoom != 0) {
            range = range / 2;
            upper = Math.max(0, nDepthCm - range * 3 / 4);
        } else if (sMenu[21] != 0) {
            upper = Math.max(0, nDepthCm - range * 3 / 4);
        }
        return new int[]{upper, upper + range};
    }

    private static int toTenths(int cm, boolean metric) {
        return metric ? cm / 10 : (int) Math.round(cm / 3.048);
    }

    /**
     * Keel offset item 14: metric index 30 = 0 (0.1 m steps), feet index 90 = 0 (0.1 ft steps).
     */
    private static int keelOffsetCm() {
        int idx = sMenu[14];
        if (sMenu[7] < 2)
            return (idx - 30) * 10;
        return (int) Math.round((idx - 90) * 3.048);
    }

    /**
     * Depth alarm item 11: 0 off; metric n = n M; feet n = (n + 2) Ft.
     */
    private static int depthAlarmCm() {
        int n = sMenu[11];
        if (n <= 0)
            return 0;
        if (sMenu[7] < 2)
            return n * 100;
        return (int) Math.round((n + 2) * 30.48);
    }

    /***************************** demo frames *****************************/

    private static byte[] demoEchoFrame() {
        int t = nDemoFrame;
        double depth = 1000 + 450 * Math.sin(t / 300.0) + 120 * Math.sin(t / 47.0) + mDemoRnd.nextInt(7) - 3;
        int depthCm = (int) depth;
        int range = Math.max(500, (int) Math.ceil(depthCm * 1.3 / 500.0) * 500);
        if (range < nDemoRange && depthCm * 1.3 > nDemoRange - 750)
            range = nDemoRange; // 量程不来回跳
        nDemoRange = range;
        if (mDemoFish.size() < 2 && mDemoRnd.nextInt(25) == 0) {
            int life = 10 + mDemoRnd.nextInt(16);
            int base = 150 + mDemoRnd.nextInt(Math.max(1, depthCm - 250));
            mDemoFish.add(new int[]{base, mDemoRnd.nextInt(3), 0, life});
        }
        Buf p = new Buf();
        p.u16(depthCm);
        p.u16(range);
        ArrayList<int[]> out = new ArrayList<>();
        for (int i = mDemoFish.size() - 1; i >= 0; i--) {
            int[] f = mDemoFish.get(i);
            int mid = f[3] / 2;
            int d = f[0] + 3 * (f[2] - mid) * (f[2] - mid); // 鱼弧
            if (d < depthCm - 30)
                out.add(new int[]{d, f[1]});
            f[2]++;
            if (f[2] > f[3])
                mDemoFish.remove(i);
        }
        p.u8(out.size());
        for (int[] f : out) {
            p.u16(f[0]);
            p.u8(f[1]);
        }
        return frame(FR_ECHO, p.toArray());
    }

    private static byte[] demoStatusFrame() {
        int t = nDemoFrame;
        fDemoTemp += (mDemoRnd.nextInt(3) - 1) * 0.5;
        if (fDemoTemp < 190) fDemoTemp = 190;
        if (fDemoTemp > 240) fDemoTemp = 240;
        boolean ship = nDevType == 8;
        Buf p = new Buf();
        p.u16(bEcho ? nDepthCm : 1000);
        p.u16((int) fDemoTemp);
        p.u8(7);
        p.u16(12600 - (t / 20) % 40);
        p.i32(ship ? 22531200 : 0);
        p.i32(ship ? 113954800 : 0);
        p.u16(ship ? (int) (90 + 10 * Math.sin(t / 80.0) + 360) % 360 : 0);
        p.u8(ship ? 9 : 0);
        p.u8(ship ? 0x07 : 0);
        p.u8(1);                // mode manual
        p.u8(0);                // action stop
        p.u8(0);                // speed
        p.u8(ship ? (int) Math.round(2 * Math.sin(t / 9.0)) : 0);
        p.u8(ship ? (int) Math.round(Math.cos(t / 13.0)) : 0);
        p.u8(ship ? 1 : 0);     // home set
        p.i32(ship ? 22531650 : 0);
        p.i32(ship ? 113955200 : 0);
        p.u8(0);                // slave
        p.u8(nLed);
        return frame(FR_STATUS, p.toArray());
    }

    /***************************** bytes *****************************/

    private static byte[] frame(int type, byte[] payload) {
        byte[] f = new byte[payload.length + 6];
        f[0] = (byte) 0xAA;
        f[1] = (byte) 0x55;
        f[2] = (byte) type;
        f[3] = (byte) (payload.length >> 8);
        f[4] = (byte) payload.length;
        int sum = type + (f[3] & 0xFF) + (f[4] & 0xFF);
        for (int i = 0; i < payload.length; i++) {
            f[5 + i] = payload[i];
            sum += payload[i] & 0xFF;
        }
        f[5 + payload.length] = (byte) sum;
        return f;
    }

    private static int arg(int[] a, int i) {
        return i < a.length ? a[i] : 0;
    }

    private static int u8(byte[] p, int o) {
        return p[o] & 0xFF;
    }

    private static int u16(byte[] p, int o) {
        return ((p[o] & 0xFF) << 8) | (p[o + 1] & 0xFF);
    }

    private static int i32(byte[] p, int o) {
        return ((p[o] & 0xFF) << 24) | ((p[o + 1] & 0xFF) << 16) | ((p[o + 2] & 0xFF) << 8) | (p[o + 3] & 0xFF);
    }

    private static class Buf {
        private byte[] b = new byte[64];
        private int n = 0;

        private void put(int v) {
            if (n == b.length)
                b = java.util.Arrays.copyOf(b, n * 2);
            b[n++] = (byte) v;
        }

        void u8(int v) {
            put(v);
        }

        void u16(int v) {
            put(v >> 8);
            put(v);
        }

        void i32(int v) {
            put(v >> 24);
            put(v >> 16);
            put(v >> 8);
            put(v);
        }

        void bytes(byte[] a) {
            for (byte x : a)
                put(x);
        }

        byte[] toArray() {
            return java.util.Arrays.copyOf(b, n);
        }
    }
}
