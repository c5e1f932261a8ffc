package com.welvivel.fishfinder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.welvivel.fishfinder.enums.EConnState;
import com.welvivel.fishfinder.enums.EConnType;
import com.welvivel.fishfinder.enums.EDevType;
import com.welvivel.fishfinder.enums.ESmallViewType;
import com.welvivel.fishfinder.enums.EViewType;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.ndk.FishService;
import com.welvivel.fishfinder.tools.SharePreference;
import com.welvivel.fishfinder.ui.MainActivity;
import com.welvivel.fishfinder.ui.WelcomeActivity;
import com.welvivel.fishfinder.view.video.MjpgView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Issue 8: the boat's camera through MjpgView, connected to the device stand-in's MJPEG stream:
 * as the big view, in the small window over sonar or map, and stopped when left.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class VideoTest {
    private Device device;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        AppDriver.reset();
        ConfigInfo.eConnType = EConnType.wifi_UDP;
        ConfigInfo.eConnState = EConnState.disconnect;
        ConfigInfo.nDeviceType = EDevType.unknown;
        ConfigInfo.isMasterDevice = 0;
        ConfigInfo.mBigView = EViewType.sonar;
        ConfigInfo.mSmallStatus = ESmallViewType.hide;
        ConfigInfo.eSonarSmallView = EViewType.map;
        ConfigInfo.eMapSmallView = EViewType.sonar;
        ConfigInfo.eVideoSmallView = EViewType.sonar;
        device = new Device("SHIP", 0, 0);
        device.start();
        AppDriver.setPref(SharePreference.DEVICE_IP_KEY, "127.0.0.1");
        AppDriver.setPref(SharePreference.DEVICE_PORT_KEY, device.getPort());
        AppDriver.setPref(SharePreference.VIDEO_URL_KEY, "http://127.0.0.1:" + device.getVideoPort() + "/stream");
        AppDriver.setPref("frist_use", 2);       // no operation hint screen
        AppDriver.setPref("show_oper_hint", 1);
        AppDriver.setPref("map_source_hint", 1);
    }

    @After
    public void tearDown() throws Exception {
        // a video still shown when the test ends is stopped, so it does not reach the next test's stand-in
        if (app != null && app.current instanceof MainActivity && field(app.current, "mVideoView") != null)
            ((MjpgView) field(app.current, "mVideoView")).stop();
        FishService.getOb().exit();
        device.stop();
    }

    /** From the start screen, connects to the SHIP stand-in and reaches MainActivity. */
    private MainActivity connect() {
        app = new AppDriver().start(WelcomeActivity.class).idle(1500).agree();
        app.tap("devices_btn");
        waitFor("MainActivity", () -> app.current instanceof MainActivity);
        return (MainActivity) app.current;
    }

    /** Lets real time pass for the worker threads while the main looper runs; up to 10 s. */
    private void waitFor(String what, BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 10000;
        while (!ok.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            app.idle(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Taps an entry of ModelPop, opened with model_btn. */
    private void chooseBigView(String entry) throws Exception {
        app.tap("model_btn");
        Object pop = field(app.current, "mModelPop");
        assertTrue((Boolean) pop.getClass().getMethod("isShow").invoke(pop));
        View view = (View) field(pop, "view");
        view.findViewById(app.current.getResources().getIdentifier(entry, "id", app.current.getPackageName())).performClick();
        app.idle(300);
    }

    /** A tap on the small window's show/hide button. */
    private void toggleSmallWindow() {
        View btn = app.find("map_zoom_btn");
        btn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        btn.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        app.idle(400);
    }

    /** The shown MjpgView gets frames from the stand-in, keeps getting new ones, and draws them. */
    private MjpgView showsStream(View parent) throws Exception {
        return showsStream(parent, device);
    }

    private MjpgView showsStream(View parent, Device camera) throws Exception {
        MjpgView v = (MjpgView) field(app.current, "mVideoView");
        assertSame(parent, v.getParent());
        waitFor("a camera frame", () -> camera.getVideoClients() == 1 && get(v, "mBitmap") != null);
        Object first = field(v, "mBitmap");
        waitFor("the next frame", () -> get(v, "mBitmap") != first);
        int w = (Integer) field(v, "nWidth"), h = (Integer) field(v, "nHeight");
        assertEquals(parent.getWidth(), w);
        assertEquals(parent.getHeight(), h);
        assertTrue(w > 0 && h > 0);
        Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        assertNotEquals("camera picture drawn", Color.BLACK, shot.getPixel(w / 2, h / 2));
        return v;
    }

    private void streamClosed(MjpgView v) throws Exception {
        waitFor("the stand-in to see the stream close", () -> device.getVideoClients() == 0);
        assertFalse((Boolean) field(v, "bRun"));
    }

    @Test
    public void videoAsBigViewShowsTheCamera() throws Exception {
        connect();
        chooseBigView("video_model");
        assertSame(EViewType.video, ConfigInfo.mBigView);
        showsStream(app.find("big_layout"));
    }

    @Test
    public void videoInSmallWindowOverSonarAndMap() throws Exception {
        connect();
        // the sonar menu chooses video for the small window over sonar, and over the map
        app.tap("setting_btn");
        app.tap("setting_tag");
        app.tap("sonar_video_btn");
        app.tap("map_video_btn");
        app.tap("close_btn");
        assertSame(EViewType.video, ConfigInfo.eSonarSmallView);
        assertSame(EViewType.video, ConfigInfo.eMapSmallView);

        toggleSmallWindow();
        assertSame(ESmallViewType.show, ConfigInfo.mSmallStatus);
        View small = app.find("small_layout");
        showsStream(small);
        // the small window is sized from the small layout, smaller than the big view
        assertTrue(small.getWidth() < app.find("big_layout").getWidth());

        chooseBigView("map_model");
        assertSame(EViewType.map, ConfigInfo.mBigView);
        app.idle(300);
        showsStream(small);
    }

    @Test
    public void leavingTheVideoStopsTheStream() throws Exception {
        connect();
        // another big view
        chooseBigView("video_model");
        MjpgView big = showsStream(app.find("big_layout"));
        chooseBigView("sonar_model");
        streamClosed(big);

        // hiding the small window
        ConfigInfo.eSonarSmallView = EViewType.video;
        toggleSmallWindow();
        MjpgView small = showsStream(app.find("small_layout"));
        toggleSmallWindow();
        assertSame(ESmallViewType.hide, ConfigInfo.mSmallStatus);
        streamClosed(small);

        // exit: Back, then OK
        chooseBigView("video_model");
        big = showsStream(app.find("big_layout"));
        app.current.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.idle(200);
        app.tap("ok_btn");
        assertTrue(app.current.isFinishing());
        streamClosed(big);
    }

    @Test
    public void videoWaitsForACameraThatComesUpLater() throws Exception {
        int port;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort(); // nothing serves here yet
        }
        AppDriver.setPref(SharePreference.VIDEO_URL_KEY, "http://127.0.0.1:" + port + "/stream");
        connect();
        chooseBigView("video_model");
        MjpgView v = (MjpgView) field(app.current, "mVideoView");
        for (int i = 0; i < 30; i++) { // 1.5 s of retries: no picture, the view stays black
            app.idle(20);
            Thread.sleep(30);
        }
        assertEquals(null, field(v, "mBitmap"));
        Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        assertEquals(Color.BLACK, shot.getPixel(v.getWidth() / 2, v.getHeight() / 2));

        Device camera = new Device("SHIP", 0, port);
        try {
            camera.start();
            assertSame(v, showsStream(app.find("big_layout"), camera));
        } finally {
            camera.stop();
        }
    }

    private static Object get(Object o, String name) {
        try {
            return field(o, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the super class
            }
        }
        throw new NoSuchFieldException(name);
    }
}
