/*
 * STAND-IN for the Wi-Fi boat / sonar device (the real hardware can't be had here).
 * A small separate program, JDK only:
 *     java stubs/device/Device.java TYPE [--port N] [--video-port N] [--shared --password P] [--no-id] [--battery LEVEL]
 * TYPE = SHIP | TBOX | TPOD | BT. It listens for UDP on 127.0.0.1:port (default 8899), answers the
 * app's HELLO, then sends STATUS (5/s) and ECHO (10/s) to the last client, applies each command to
 * its own state, and serves the camera as MJPEG at http://127.0.0.1:videoPort/stream (default 8080).
 * It reports battery LEVEL 1..10 (default 7) with a voltage that follows it; a SHIP at level 2 or below
 * starts its low-power return by itself (action 0xb0, heading home as after TURN_BACK, then waiting
 * there); driven out again, it turns back once more than 3 m from home.
 * Tests may run it in-process: new Device(type, port, videoPort).start() ... stop() (port 0 = any free port).
 *
 * Wire format (shared with the engine stand-in, stubs/sonar-engine/.../ndk/NDK.java, which decodes it)
 * Byte stream (UDP datagrams or BLE notification chunks may split/join frames; the parser must reassemble):
 *   frame = 0xAA 0x55 | type (1) | len (2, big-endian) | payload (len bytes) | sum (1) = (type + len bytes + payload bytes) & 0xFF
 * All multi-byte ints big-endian; lat/lon as signed int32 degrees*1e6.
 * Device -> app:
 *   0x01 HELLO_ACK  payload: devType u8 (EDevType value: 1 TPOD, 2 TBOX, 7 BT, 8 SHIP), masterFlag u8 (0 = shared device:
 *                   master/password setup needed, 1 = ready), devId u16
 *   0x02 STATUS     payload: depthCm u16, tempDeci i16 (0.1 °C), powerLevel u8 (1..10), powerMv u16, lat i32, lon i32, compass u16 deg,
 *                   satellites u8, status u8 (bit0 GPS, bit1 compass, bit2 calibrated), mode u8 (1 manual, 2 route), action u8 (EShipAction code),
 *                   speed u8 (EShipSpeed code), roll i8, pitch i8, homeSet u8, homeLat i32, homeLon i32, slave u8 (1 = this client is no longer master), led u8
 *   0x03 ECHO       payload: depthCm u16, rangeCm u16, fishCount u8, then fishCount x (depthCm u16, size u8 0 small/1 medium/2 big)
 *   0x04 ACK        payload: cmd u8 (the command type acknowledged), result u8 (0 ok, 1 fail)
 *   0x05 HOME       payload: lat i32, lon i32
 * App -> device (built by NDK.buildCmd):
 *   0x80 HELLO (empty)            0x81 MASTER role u8 (1 master, 0 slave) + password bytes (UTF-8)   0x82 PASSWORD new password bytes
 *   0x83 DIRECTION action u8, angle u8        0x84 SPEED level u8 (EShipSpeed code)
 *   0x85 ROUTE hemi u8 (ELatLon N|E OR-ed), count u8, count x (lat i32, lon i32)   (signed degrees*1e6)
 *   0x86 TURN_BACK   0x87 SET_HOME hemi u8, lat i32, lon i32   0x88 GET_HOME   0x89 LED on u8
 *   0x8A EXTEND cmd u8 (Define.SHIP_EXT_*)   0x8B COMPASS_CALIB   0x8C BYE
 * Device replies ACK for 0x81, 0x82, 0x8A (result ok/fail), HOME for 0x88, and after 0x87 reports the new home in STATUS.
 * Lat/lon are taken as signed; the hemi byte is kept only for information.
 */

package device;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class Device {
    public static final int HELLO_ACK = 0x01, STATUS = 0x02, ECHO = 0x03, ACK = 0x04, HOME = 0x05;
    public static final int CMD_HELLO = 0x80, CMD_MASTER = 0x81, CMD_PASSWORD = 0x82, CMD_DIRECTION = 0x83,
            CMD_SPEED = 0x84, CMD_ROUTE = 0x85, CMD_TURN_BACK = 0x86, CMD_SET_HOME = 0x87, CMD_GET_HOME = 0x88,
            CMD_LED = 0x89, CMD_EXTEND = 0x8A, CMD_COMPASS_CALIB = 0x8B, CMD_BYE = 0x8C;

    private static final int MAX_PAYLOAD = 2048;
    private static final double M_PER_DEG = 111320.0;

    static {
        System.setProperty("java.awt.headless", "true");
    }

    // ---- configuration
    private final String sType;
    private final int nDevType;
    private int nPort, nVideoPort;
    private boolean bShared = false;
    private String sPassword = "12345678";
    private int nDevId = 1001;
    private int nBattery = 7;

    // ---- boat / sonar state (guarded by this)
    private double fLat = 22.531200, fLon = 113.954800;
    private final double fStartLat = fLat, fStartLon = fLon;
    private double fCompass = 90;
    private int nMode = 1, nAction = 0, nSpeed = 0x10, nAngle = 0;
    private boolean bHomeSet = false;
    private double fHomeLat, fHomeLon;
    private final List<double[]> mRoute = new ArrayList<>();
    private int nRouteIndex = 0;
    private int nRouteHemi = 0;
    private int nLed = 0;
    private int nLastExtend = -1;
    private boolean bCalibrated = false;
    private long nCalibStart = 0;
    private boolean bSlave = false;
    private int nLastCommand = -1;
    private double fTime = 0;
    private int nEchoCount = 0;
    private final Random mRnd = new Random(3);
    private final List<int[]> mFish = new ArrayList<>(); // {baseCm, size, age, life}
    private int nDepthCm = 900;
    private int nRangeCm = 0;

    // ---- I/O
    private final byte[] mRx = new byte[8192];
    private int nRxLen = 0;
    private volatile boolean bRunning = false;
    private DatagramSocket mUdp;
    private ServerSocket mHttp;
    private volatile SocketAddress mClient;
    private final List<Thread> mThreads = new ArrayList<>();
    private final List<Socket> mVideoSockets = new CopyOnWriteArrayList<>();
    private final AtomicInteger nVideoClients = new AtomicInteger();
    private final AtomicInteger nVideoFrame = new AtomicInteger();

    public Device(String type, int port, int videoPort) {
        sType = type.toUpperCase();
        nDevType = typeCode(sType);
        nPort = port;
        nVideoPort = videoPort;
    }

    private static int typeCode(String t) {
        switch (t) {
            case "TPOD": return 1;
            case "TBOX": return 2;
            case "BT": return 7;
            case "SHIP": return 8;
            default: throw new IllegalArgumentException("device type must be SHIP, TBOX, TPOD or BT: " + t);
        }
    }

    // =====================================================================================
    // life cycle

    public synchronized void start() throws IOException {
        if (bRunning)
            return;
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        mUdp = new DatagramSocket(new InetSocketAddress(lo, nPort));
        nPort = mUdp.getLocalPort();
        mHttp = new ServerSocket();
        mHttp.setReuseAddress(true);
        mHttp.bind(new InetSocketAddress(lo, nVideoPort));
        nVideoPort = mHttp.getLocalPort();
        bRunning = true;
        thread("device-udp", this::udpLoop);
        thread("device-tick", this::tickLoop);
        thread("device-http", this::httpLoop);
    }

    public void stop() {
        bRunning = false;
        if (mUdp != null)
            mUdp.close();
        try {
            if (mHttp != null)
                mHttp.close();
        } catch (IOException ignored) {
        }
        for (Socket s : mVideoSockets) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        List<Thread> threads;
        synchronized (this) {
            threads = new ArrayList<>(mThreads);
            mThreads.clear();
        }
        for (Thread t : threads) {
            t.interrupt();
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private synchronized void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        mThreads.add(t);
        t.start();
    }

    // =====================================================================================
    // UDP

    private void udpLoop() {
        byte[] buf = new byte[4096];
        while (bRunning) {
            DatagramPacket pk = new DatagramPacket(buf, buf.length);
            try {
                mUdp.receive(pk);
            } catch (IOException e) {
                break; // closed by stop()
            }
            List<byte[]> replies = parse(pk.getData(), pk.getLength(), pk.getSocketAddress());
            for (byte[] r : replies)
                send(r, pk.getSocketAddress());
        }
    }

    private void tickLoop() {
        long tick = 0;
        while (bRunning) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
            tick++;
            SocketAddress to = mClient;
            byte[] echo = echoFrame();
            if (to != null)
                send(echo, to);
            if (tick % 2 == 0) {
                step(0.2);
                byte[] st = statusFrame();
                if (to != null)
                    send(st, to);
            }
        }
    }

    private void send(byte[] data, SocketAddress to) {
        try {
            mUdp.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            if (bRunning)
                log("send failed: " + e.getMessage());
        }
    }

    /**
     * Bytes from the app (any split or join of frames). Applies the commands and returns the
     * reply frames. The UDP server uses it; tests can play the device with it over Bluetooth.
     */
    public List<byte[]> receive(byte[] data, int len) {
        return parse(data, len, null);
    }

    private synchronized List<byte[]> parse(byte[] data, int len, SocketAddress from) {
        List<byte[]> out = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            if (nRxLen >= mRx.length)
                nRxLen = 0;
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
                break;
            int sum = type + (mRx[pos + 3] & 0xFF) + (mRx[pos + 4] & 0xFF);
            for (int k = 0; k < plen; k++)
                sum += mRx[pos + 5 + k] & 0xFF;
            if ((sum & 0xFF) != (mRx[pos + 5 + plen] & 0xFF)) {
                pos++;
                continue;
            }
            byte[] p = new byte[plen];
            System.arraycopy(mRx, pos + 5, p, 0, plen);
            pos += 6 + plen;
            byte[] reply = command(type, p, from);
            if (reply != null)
                out.add(reply);
        }
        if (pos > 0) {
            System.arraycopy(mRx, pos, mRx, 0, nRxLen - pos);
            nRxLen -= pos;
        }
        return out;
    }

    /** Applies one command; returns the reply frame or null. Called with the lock held. */
    private byte[] command(int type, byte[] p, SocketAddress from) {
        nLastCommand = type;
        switch (type) {
            case CMD_HELLO: {
                if (from != null)
                    mClient = from;
                log("HELLO from " + (from == null ? "link" : from) + " -> type " + nDevType + (bShared ? " shared" : " ready"));
                Buf b = new Buf();
                b.u8(nDevType);
                b.u8(bShared ? 0 : 1);
                b.u16(nDevId);
                return frame(HELLO_ACK, b.toArray());
            }
            case CMD_MASTER: {
                if (p.length < 1)
                    return ack(type, 1);
                int role = p[0] & 0xFF;
                String pwd = new String(p, 1, p.length - 1, StandardCharsets.UTF_8);
                if (role == 1) {
                    boolean ok = !bShared || sPassword.equals(pwd);
                    if (ok)
                        bSlave = false;
                    log("MASTER password " + (ok ? "ok" : "wrong"));
                    return ack(type, ok ? 0 : 1);
                }
                bSlave = true;
                log("joined as slave");
                return ack(type, 0);
            }
            case CMD_PASSWORD: {
                String pwd = new String(p, StandardCharsets.UTF_8);
                boolean ok = !bSlave && pwd.length() > 0 && p.length <= 32;
                if (ok)
                    sPassword = pwd;
                log("PASSWORD change " + (ok ? "ok" : "fail"));
                return ack(type, ok ? 0 : 1);
            }
            case CMD_DIRECTION:
                if (p.length < 2)
                    return null;
                nAction = p[0] & 0xFF;
                nAngle = p[1] & 0xFF;
                if (nMode == 2) {
                    nMode = 1; // 手动操作结束自动导航
                    mRoute.clear();
                }
                log("DIRECTION 0x" + Integer.toHexString(nAction) + " angle " + nAngle);
                return null;
            case CMD_SPEED:
                if (p.length < 1)
                    return null;
                nSpeed = p[0] & 0xFF;
                log("SPEED 0x" + Integer.toHexString(nSpeed));
                return null;
            case CMD_ROUTE: {
                if (p.length < 2)
                    return null;
                int count = p[1] & 0xFF;
                if (p.length < 2 + count * 8)
                    return null;
                nRouteHemi = p[0] & 0xFF;
                mRoute.clear();
                for (int i = 0; i < count; i++)
                    mRoute.add(new double[]{i32(p, 2 + i * 8) / 1e6, i32(p, 6 + i * 8) / 1e6});
                nRouteIndex = 0;
                if (!mRoute.isEmpty()) {
                    nMode = 2;
                    nAction = 0x10; // M_FORWARD
                }
                log("ROUTE " + count + " points");
                return null;
            }
            case CMD_TURN_BACK:
                nMode = 1;
                mRoute.clear();
                nAction = 0xa0; // M_AUTO_HOME
                log("TURN_BACK");
                return null;
            case CMD_SET_HOME:
                if (p.length < 9)
                    return null;
                fHomeLat = i32(p, 1) / 1e6;
                fHomeLon = i32(p, 5) / 1e6;
                bHomeSet = true;
                log("SET_HOME " + fHomeLat + "," + fHomeLon);
                return null;
            case CMD_GET_HOME: {
                Buf b = new Buf();
                b.i32((int) Math.round(homeLat() * 1e6));
                b.i32((int) Math.round(homeLon() * 1e6));
                log("GET_HOME");
                return frame(HOME, b.toArray());
            }
            case CMD_LED:
                if (p.length < 1)
                    return null;
                nLed = p[0] & 0xFF;
                log("LED " + nLed);
                return null;
            case CMD_EXTEND: {
                if (p.length < 1)
                    return ack(type, 1);
                nLastExtend = p[0] & 0xFF;
                boolean ok = nLastExtend >= 1 && nLastExtend <= 4;
                log("EXTEND " + nLastExtend + (ok ? " ok" : " fail"));
                return ack(type, ok ? 0 : 1);
            }
            case CMD_COMPASS_CALIB:
                bCalibrated = false;
                nCalibStart = System.currentTimeMillis();
                log("COMPASS_CALIB started");
                return null;
            case CMD_BYE:
                if (from == null || from.equals(mClient))
                    mClient = null;
                log("BYE");
                return null;
            default:
                log("unknown command 0x" + Integer.toHexString(type));
                return null;
        }
    }

    private static byte[] ack(int cmd, int result) {
        return frame(ACK, new byte[]{(byte) cmd, (byte) result});
    }

    // home defaults to the launch point until one is set
    private double homeLat() {
        return bHomeSet ? fHomeLat : fStartLat;
    }

    private double homeLon() {
        return bHomeSet ? fHomeLon : fStartLon;
    }

    // =====================================================================================
    // simulation

    /** Moves the boat by dt seconds. */
    private synchronized void step(double dt) {
        fTime += dt;
        if (nCalibStart != 0 && System.currentTimeMillis() - nCalibStart >= 2000) {
            nCalibStart = 0;
            bCalibrated = true;
            log("compass calibrated");
        }
        if (nDevType != 8)
            return;
        // low: returns home by itself, at once when idle, or once driven more than 3 m from home
        if (nBattery <= 2 && nAction != 0xb0 && (nAction == 0 || distanceHome() > 3)) {
            nMode = 1;
            mRoute.clear();
            nAction = 0xb0; // M_LP_AUTO_HOME
            log("battery low: returning home");
        }
        double v = (nSpeed >> 4) * 2.0; // m/s: level 1..4 -> 2..8
        if (nMode == 2) {
            double[] t = mRoute.get(nRouteIndex);
            if (moveTo(t[0], t[1], v > 0 ? v : 2.0, dt)) {
                nRouteIndex++;
                if (nRouteIndex >= mRoute.size()) {
                    nMode = 1;
                    nAction = 0;
                    log("route done");
                }
            }
            return;
        }
        if (nAction == 0xa0 || nAction == 0xb0) {
            // the low-power return stays 0xb0 at home
            if (moveTo(homeLat(), homeLon(), v > 0 ? v : 2.0, dt) && nAction == 0xa0) {
                nAction = 0;
                log("home reached");
            }
            return;
        }
        double turn = 0, dir = 0;
        switch (nAction) {
            case 0x10: dir = 1; break;
            case 0x20: dir = -1; break;
            case 0x30: turn = -30; break;
            case 0x40: turn = 30; break;
            case 0x50: dir = 1; turn = -15; break;
            case 0x60: dir = 1; turn = 15; break;
            case 0x70: dir = -1; turn = -15; break;
            case 0x80: dir = -1; turn = 15; break;
            default: break; // stop, fixed point
        }
        if (nAngle > 0 && turn != 0)
            turn = Math.signum(turn) * nAngle / 2.0;
        fCompass = (fCompass + turn * dt + 360) % 360;
        move(fCompass, dir * v * dt);
    }

    private double distanceHome() {
        return Math.hypot((homeLat() - fLat) * M_PER_DEG, (homeLon() - fLon) * M_PER_DEG * Math.cos(Math.toRadians(fLat)));
    }

    /** One step toward (lat, lon); true when there. */
    private boolean moveTo(double lat, double lon, double v, double dt) {
        double dn = (lat - fLat) * M_PER_DEG;
        double de = (lon - fLon) * M_PER_DEG * Math.cos(Math.toRadians(fLat));
        double dist = Math.hypot(dn, de);
        if (dist <= Math.max(3, v * dt)) {
            fLat = lat;
            fLon = lon;
            return true;
        }
        fCompass = (Math.toDegrees(Math.atan2(de, dn)) + 360) % 360;
        move(fCompass, v * dt);
        return false;
    }

    private void move(double headingDeg, double meters) {
        double h = Math.toRadians(headingDeg);
        fLat += meters * Math.cos(h) / M_PER_DEG;
        fLon += meters * Math.sin(h) / (M_PER_DEG * Math.cos(Math.toRadians(fLat)));
    }

    /** The next ECHO frame (one sonar ping): a drifting bottom and a few fish. */
    public synchronized byte[] echoFrame() {
        int t = ++nEchoCount;
        nDepthCm = (int) (900 + 400 * Math.sin(t / 250.0) + 100 * Math.sin(t / 37.0)) + mRnd.nextInt(5) - 2;
        int range = Math.max(500, (int) Math.ceil(nDepthCm * 1.3 / 500.0) * 500);
        if (range < nRangeCm && nDepthCm * 1.3 > nRangeCm - 750)
            range = nRangeCm; // no back and forth at a range step
        nRangeCm = range;
        if (mFish.size() < 2 && mRnd.nextInt(20) == 0)
            mFish.add(new int[]{150 + mRnd.nextInt(Math.max(1, nDepthCm - 250)), mRnd.nextInt(3), 0, 10 + mRnd.nextInt(16)});
        List<int[]> out = new ArrayList<>();
        for (int i = mFish.size() - 1; i >= 0; i--) {
            int[] f = mFish.get(i);
            int mid = f[3] / 2;
            int d = f[0] + 3 * (f[2] - mid) * (f[2] - mid);
            if (d < nDepthCm - 30)
                out.add(new int[]{d, f[1]});
            if (++f[2] > f[3])
                mFish.remove(i);
        }
        Buf b = new Buf();
        b.u16(nDepthCm);
        b.u16(range);
        b.u8(out.size());
        for (int[] f : out) {
            b.u16(f[0]);
            b.u8(f[1]);
        }
        return frame(ECHO, b.toArray());
    }

    /** The current STATUS frame. */
    public synchronized byte[] statusFrame() {
        boolean ship = nDevType == 8;
        boolean moving = nAction != 0 && nAction != 0x90;
        Buf b = new Buf();
        b.u16(nDepthCm);
        b.u16((int) Math.round(182 + 8 * Math.sin(fTime / 60)));
        b.u8(nBattery);
        b.u16(10500 + 300 * nBattery - (int) (fTime / 30) % 50);
        b.i32(ship ? (int) Math.round(fLat * 1e6) : 0);
        b.i32(ship ? (int) Math.round(fLon * 1e6) : 0);
        b.u16(ship ? (int) Math.round(fCompass) % 360 : 0);
        b.u8(ship ? 9 : 0);
        b.u8(ship ? (1 | 2 | (bCalibrated ? 4 : 0)) : 0);
        b.u8(nMode);
        b.u8(nAction);
        b.u8(nSpeed);
        b.u8(ship ? (int) Math.round((moving ? 4 : 1) * Math.sin(fTime * 1.3)) : 0);
        b.u8(ship ? (int) Math.round((moving ? 3 : 1) * Math.cos(fTime * 0.9)) : 0);
        b.u8(bHomeSet ? 1 : 0);
        b.i32(bHomeSet ? (int) Math.round(fHomeLat * 1e6) : 0);
        b.i32(bHomeSet ? (int) Math.round(fHomeLon * 1e6) : 0);
        b.u8(bSlave ? 1 : 0);
        b.u8(nLed);
        return frame(STATUS, b.toArray());
    }

    // =====================================================================================
    // MJPEG over HTTP

    private void httpLoop() {
        while (bRunning) {
            Socket s;
            try {
                s = mHttp.accept();
            } catch (IOException e) {
                break; // closed by stop()
            }
            Socket client = s;
            thread("device-video", () -> serveVideo(client));
        }
    }

    private void serveVideo(Socket s) {
        mVideoSockets.add(s);
        boolean streaming = false;
        try {
            s.setSoTimeout(5000);
            String request = readHead(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String[] parts = request.split(" ");
            if (parts.length < 2 || !parts[0].equals("GET") || !parts[1].startsWith("/stream")) {
                out.write(("HTTP/1.0 404 Not Found\r\nContent-Type: text/plain\r\nConnection: close\r\n\r\n"
                        + "MJPEG stream is at /stream\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return;
            }
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n"
                    + "Cache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            streaming = true;
            log("video client open (" + nVideoClients.incrementAndGet() + ")");
            while (bRunning) {
                byte[] jpg = drawJpeg();
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(jpg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException e) {
            // client went away
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (streaming)
                log("video client closed (" + nVideoClients.decrementAndGet() + " open)");
            mVideoSockets.remove(s);
            synchronized (this) {
                mThreads.remove(Thread.currentThread());
            }
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Request line of an HTTP request; the headers are read and dropped (at most 8 KB). */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        String first = null;
        int total = 0;
        while (total < 8192) {
            int c = in.read();
            if (c < 0)
                break;
            total++;
            if (c == '\n') {
                String l = line.toString().trim();
                if (first == null)
                    first = l;
                else if (l.isEmpty())
                    break;
                line.setLength(0);
            } else {
                line.append((char) c);
            }
        }
        return first == null ? "" : first;
    }

    /** One camera picture: water, a horizon, a bobbing float, the boat's heading and a frame counter. */
    private byte[] drawJpeg() throws IOException {
        int n = nVideoFrame.incrementAndGet();
        double heading;
        synchronized (this) {
            heading = fCompass;
        }
        int w = 320, h = 240;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int horizon = 90 + (int) (6 * Math.sin(n / 12.0));
        g.setPaint(new GradientPaint(0, 0, new Color(150, 200, 240), 0, horizon, new Color(220, 235, 250)));
        g.fillRect(0, 0, w, horizon);
        g.setPaint(new GradientPaint(0, horizon, new Color(30, 110, 150), 0, h, new Color(10, 40, 80)));
        g.fillRect(0, horizon, w, h - horizon);
        g.setColor(new Color(255, 255, 255, 120));
        g.setStroke(new BasicStroke(2));
        for (int i = 0; i < 6; i++) {
            int y = horizon + 15 + i * 25;
            int off = (n * (2 + i)) % 40;
            for (int x = -40 + off; x < w; x += 40)
                g.drawLine(x, y, x + 18, y);
        }
        int fx = (int) (w / 2 + 100 * Math.sin(n / 40.0));
        int fy = horizon + 60 + (int) (8 * Math.sin(n / 5.0));
        g.setColor(Color.RED);
        g.fillOval(fx - 8, fy - 12, 16, 12);
        g.setColor(Color.WHITE);
        g.fillOval(fx - 8, fy - 4, 16, 10);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 14));
        g.drawString(sType + " camera", 8, 18);
        g.drawString(String.format("frame %d  hdg %03.0f", n, heading), 8, 36);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", bos);
        return bos.toByteArray();
    }

    // =====================================================================================
    // state for tests

    public int getPort() { return nPort; }
    public int getVideoPort() { return nVideoPort; }
    public synchronized int getMode() { return nMode; }
    public synchronized int getAction() { return nAction; }
    public synchronized int getSpeed() { return nSpeed; }
    public synchronized int getLed() { return nLed; }
    /** {lat, lon} of the set home, or null. */
    public synchronized double[] getHome() { return bHomeSet ? new double[]{fHomeLat, fHomeLon} : null; }
    /** Route points {lat, lon} of the last ROUTE (cleared by a manual command or TURN_BACK). */
    public synchronized List<double[]> getRoutePoints() { return new ArrayList<>(mRoute); }
    public synchronized int getRouteHemi() { return nRouteHemi; }
    public synchronized String getPassword() { return sPassword; }
    public synchronized int getLastExtend() { return nLastExtend; }
    public synchronized int getLastCommand() { return nLastCommand; }
    public synchronized boolean isCompassCalibrated() { return bCalibrated; }
    public synchronized boolean isSlave() { return bSlave; }
    public synchronized double getLat() { return fLat; }
    public synchronized double getLon() { return fLon; }
    public int getVideoClients() { return nVideoClients.get(); }

    /** true: the STATUS slave flag tells the app it is no longer master. */
    public synchronized void setSlave(boolean slave) { bSlave = slave; }

    /** A shared device answers HELLO with masterFlag 0 and wants the password for master. */
    public synchronized void setShared(boolean shared, String password) {
        bShared = shared;
        if (password != null)
            sPassword = password;
    }

    public synchronized void setDevId(int id) { nDevId = id; }

    /** Battery level 1..10 reported in STATUS; a SHIP at 2 or below returns home. */
    public synchronized void setBattery(int level) { nBattery = level; }

    // =====================================================================================
    // frames

    public static byte[] frame(int type, byte[] payload) {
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

    private static int i32(byte[] p, int o) {
        return ((p[o] & 0xFF) << 24) | ((p[o + 1] & 0xFF) << 16) | ((p[o + 2] & 0xFF) << 8) | (p[o + 3] & 0xFF);
    }

    private static final class Buf {
        private final ByteArrayOutputStream b = new ByteArrayOutputStream();
        void u8(int v) { b.write(v); }
        void u16(int v) { b.write(v >> 8); b.write(v); }
        void i32(int v) { b.write(v >> 24); b.write(v >> 16); b.write(v >> 8); b.write(v); }
        byte[] toArray() { return b.toByteArray(); }
    }

    private void log(String s) {
        System.out.println("[device " + sType + "] " + s);
    }

    // =====================================================================================

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/device/Device.java SHIP|TBOX|TPOD|BT [--port N] [--video-port N]"
                    + " [--shared --password P] [--no-id] [--battery LEVEL]");
            System.exit(2);
        }
        int port = 8899, video = 8080, battery = 7;
        boolean shared = false, noId = false;
        String pwd = null;
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--video-port": video = Integer.parseInt(args[++i]); break;
                case "--shared": shared = true; break;
                case "--password": pwd = args[++i]; break;
                case "--no-id": noId = true; break;
                case "--battery": battery = Integer.parseInt(args[++i]); break;
                default:
                    System.err.println("unknown option " + args[i]);
                    System.exit(2);
            }
        }
        Device d = new Device(args[0], port, video);
        d.setShared(shared, pwd);
        if (noId)
            d.setDevId(0);
        if (battery < 1 || battery > 10) {
            System.err.println("--battery takes a level 1..10");
            System.exit(2);
        }
        d.setBattery(battery);
        d.start();
        Runtime.getRuntime().addShutdownHook(new Thread(d::stop));
        System.out.println("[device " + d.sType + "] udp 127.0.0.1:" + d.getPort()
                + "  video http://127.0.0.1:" + d.getVideoPort() + "/stream" + (shared ? "  (shared)" : ""));
        while (d.bRunning)
            Thread.sleep(1000);
    }
}
