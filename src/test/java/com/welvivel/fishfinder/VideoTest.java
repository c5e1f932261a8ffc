/*
 * Robolectric tests that drive the app through AppDriver against a local Device that serves a
 * control port and an MJPEG video port, and check MainActivity's mVideoView. They check that it
 * receives, keeps refreshing and draws camera frames in big_layout or small_layout, and that the
 * device sees the stream close when the video is left. Each test resets the static ConfigInfo
 * state and preferences in setUp, starts the device, connects, then switches views through
 * ModelPop, the settings menu or the small-window button. Private view fields are read through
 * AppDriver.get, and tearDown stops any shown video before FishService and the device shut down.
 */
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
import com.welvivel.fishfinder.view.video.MjpgView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


import device.Device;

import static com.welvivel.fishfinder.AppDriver.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The boat's camera through MjpgView, connected to the device stand-in's MJPEG stream:
 * as the big view, in the small window over sonar or map, and stopped when left.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class VideoTest {
    private Device device;
    /**
     * Stays null until connect() runs, which is why tearDown checks it before looking at the
     * activity.
     */
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        AppDriver.reset();
        // ConfigInfo fields are static, so values set by an earlier test would carry over; for
        // example, leavingTheVideoStopsTheStream sets eSonarSmallView to video.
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
        // The device is started first because the URL needs its video port from getVideoPort();
        // videoWaitsForACameraThatComesUpLater overwrites this URL with a port where nothing
        // listens.
        AppDriver.setPref(SharePreference.VIDEO_URL_KEY, "http://127.0.0.1:" + device.getVideoPort() + "/stream");
        AppDriver.setPref("frist_use", 2);       // no operation hint screen
        AppDriver.setPref("show_oper_hint", 1);
        AppDriver.setPref("map_source_hint", 1);
    }

    @After
    public void tearDown() throws Exception {
        // a video still shown when the test ends is stopped, so it does not reach the next test's stand-in
        if (app != null && app.current instanceof MainActivity && get(app.current, "mVideoView") != null)
            ((MjpgView) get(app.current, "mVideoView")).stop();
        FishService.getOb().exit();
        device.stop();
    }

    /** From the start screen, connects to the SHIP stand-in and reaches MainActivity. */
    private void connect() {
        app = AppDriver.connect(device.getPort());
    }

    /** Picks an entry of ModelPop, opened with model_btn. */
    private void chooseBigView(String entry) {
        app.model(entry).idle(300);
    }

    /** A tap on the small window's show/hide button. */
    private void toggleSmallWindow() {
        View btn = app.find("map_zoom_btn");
        // Sends a DOWN then an UP at (5,5) inside the button, then idles 400 ms so the small
        // window can be laid out and its video started before the caller checks it.
        app.touch(btn, MotionEvent.ACTION_DOWN, 5, 5).touch(btn, MotionEvent.ACTION_UP, 5, 5).idle(400);
    }

    /** The shown MjpgView gets frames from the stand-in, keeps getting new ones, and draws them. */
    private MjpgView showsStream(View parent) throws Exception {
        return showsStream(parent, device);
    }

    /**
     * Takes the camera as a parameter so the late-camera test can wait on its second Device
     * instead of the field.
     */
    private MjpgView showsStream(View parent, Device camera) throws Exception {
        MjpgView v = (MjpgView) get(app.current, "mVideoView");
        assertSame(parent, v.getParent());
        // Requiring exactly one video client also proves that no stream from an earlier view was
        // left open.
        app.waitFor("a camera frame", 10000, () -> camera.getVideoClients() == 1 && get(v, "mBitmap") != null);
        Object first = get(v, "mBitmap");
        // Compares by reference, so the check passes only once the view holds a new Bitmap object
        // and frames keep arriving.
        app.waitFor("the next frame", 10000, () -> get(v, "mBitmap") != first);
        int w = (Integer) get(v, "nWidth"), h = (Integer) get(v, "nHeight");
        assertEquals(parent.getWidth(), w);
        assertEquals(parent.getHeight(), h);
        assertTrue(w > 0 && h > 0);
        Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        // With no frame the view draws a black centre, as videoWaitsForACameraThatComesUpLater
        // asserts, so a non-black centre pixel shows a frame was drawn.
        assertNotEquals("camera picture drawn", Color.BLACK, shot.getPixel(w / 2, h / 2));
        return v;
    }

    private void streamClosed(MjpgView v) throws Exception {
        app.waitFor("the stand-in to see the stream close", 10000, () -> device.getVideoClients() == 0);
        // Checked after the device reports zero clients, so both the server side and the view's
        // run flag agree that the stream ended.
        assertFalse((Boolean) get(v, "bRun"));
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

        // mSmallStatus starts as hide in setUp, so one tap shows the small window.
        toggleSmallWindow();
        assertSame(ESmallViewType.show, ConfigInfo.mSmallStatus);
        View small = app.find("small_layout");
        showsStream(small);
        // the small window is sized from the small layout, smaller than the big view
        assertTrue(small.getWidth() < app.find("big_layout").getWidth());

        chooseBigView("map_model");
        assertSame(EViewType.map, ConfigInfo.mBigView);
        app.idle(300);
        // showsStream again requires a single client, so switching the big view to map must not
        // open a second camera connection.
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
        // Calls onKeyDown directly with a Back down event; the ok_btn tap then confirms the exit
        // dialog.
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
            // The ServerSocket is closed when the try block ends, leaving a free port on which
            // connection attempts fail.
            port = s.getLocalPort(); // nothing serves here yet
        }
        AppDriver.setPref(SharePreference.VIDEO_URL_KEY, "http://127.0.0.1:" + port + "/stream");
        connect();
        chooseBigView("video_model");
        MjpgView v = (MjpgView) get(app.current, "mVideoView");
        // until returns false when the condition never holds within 1500 ms, so no frame arrived
        // while the view kept retrying.
        assertFalse("1.5 s of retries: no picture", app.until(1500, () -> get(v, "mBitmap") != null));
        Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        assertEquals(Color.BLACK, shot.getPixel(v.getWidth() / 2, v.getHeight() / 2));

        // Serves video on the port from the URL; assertSame then proves that the view created
        // earlier picked up the stream, and finally stops the camera even if that check fails.
        Device camera = new Device("SHIP", 0, port);
        try {
            camera.start();
            assertSame(v, showsStream(app.find("big_layout"), camera));
        } finally {
            camera.stop();
        }
    }
}
