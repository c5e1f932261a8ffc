package com.welvivel.fishfinder;

import com.welvivel.fishfinder.dialog.ConfirmDialog;
import com.welvivel.fishfinder.enums.ESonarUIModel;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.tools.SharePreference;
import com.welvivel.fishfinder.ui.MainActivity;
import com.welvivel.fishfinder.ui.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.BooleanSupplier;

import device.Device;

import static com.welvivel.fishfinder.SonarScreenTest.get;
import static com.welvivel.fishfinder.SonarScreenTest.text;
import static org.junit.Assert.*;

/** Sonar screen connected to the device stand-in over UDP. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class SonarDeviceTest {
    Device dev;
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        AppDriver.reset();
        ConfigInfo.eSonarUIModel = ESonarUIModel.common;
        com.welvivel.fishfinder.ndk.NDK.menuOption(4, 7, 0);
        dev = new Device("SHIP", 0, 0);
        dev.start();
        AppDriver.setPref(SharePreference.DEVICE_IP_KEY, "127.0.0.1");
        AppDriver.setPref(SharePreference.DEVICE_PORT_KEY, dev.getPort());
        AppDriver.setPref("conn_type_key", 1); // wifi_UDP
        AppDriver.setPref("frist_use", 2);
        AppDriver.setPref("show_oper_hint", 1);
        app = new AppDriver().start(WelcomeActivity.class).idle(1500).agree();
        app.tap("devices_btn");
        waitFor(() -> app.current instanceof MainActivity, "MainActivity after connect");
    }

    @After
    public void tearDown() {
        AppDriver.reset();
        dev.stop();
    }

    /** Idles the main looper while the UDP threads run in real time, up to 8 s. */
    void waitFor(BooleanSupplier ok, String what) {
        long end = System.currentTimeMillis() + 8000;
        while (!ok.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            app.idle(100);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    @Test
    public void readoutsFollowTheDevice() {
        waitFor(() -> text(app, "depth_txt").matches("\\d+\\.\\dM"), "depth");
        double depth = Double.parseDouble(text(app, "depth_txt").replace("M", ""));
        assertTrue("device depth 4..14 m: " + depth, depth > 4 && depth < 14);
        assertTrue(text(app, "temp_txt"), text(app, "temp_txt").matches("1[78]\\.\\d℃|19\\.0℃"));
        assertEquals("Connected", text(app, "conn_state_txt"));
        app.idle(10100);
        assertEquals("battery level 7", "70%", text(app, "voltage_txt"));
        com.welvivel.fishfinder.ndk.NDK.menuOption(4, 7, 3);
        app.idle(1100);
        assertTrue(text(app, "depth_txt").endsWith("Ft"));
        assertTrue(text(app, "temp_txt"), text(app, "temp_txt").matches("6\\d\\.\\d℉"));
    }

    @Test
    public void masterTurnedSlaveStopsPollingAndExits() {
        assertEquals(1, ConfigInfo.isMasterDevice);
        Object handler = get(get(app.current, "mSonarView"), "mHandler");
        dev.setSlave(true);
        waitFor(() -> app.dialog() instanceof ConfirmDialog, "lose-master dialog");
        assertEquals(app.current.getString(R.string.lose_master_hint), text(app, "dialog_text"));
        assertFalse("polling stopped", (boolean) get(handler, "mRuning"));
        app.tap("ok_btn");
        assertTrue("app exits", app.current.isFinishing());
    }
}
