/*
 * Drives the sonar screen against a Device served on a local port and checks that the screen
 * follows what the device reports. setUp resets AppDriver and ConfigInfo, sets an engine menu
 * option, starts the Device, writes the connection and start preferences, then connects the app to
 * the device's port. tearDown resets AppDriver before stopping the Device. One test changes the
 * device battery and waits for the readout and the alarm. The other turns the device slave and
 * checks that polling stops, stays stopped across a new layout pass, and that confirming the
 * dialog finishes the activity.
 */
package com.welvivel.fishfinder;

import com.welvivel.fishfinder.dialog.ConfirmDialog;
import com.welvivel.fishfinder.enums.ESonarUIModel;
import com.welvivel.fishfinder.info.ConfigInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import device.Device;

import static com.welvivel.fishfinder.AppDriver.get;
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
        // Reset comes first so state left by an earlier test does not reach this connection.
        AppDriver.reset();
        ConfigInfo.eSonarUIModel = ESonarUIModel.common;
        com.welvivel.fishfinder.ndk.NDK.menuOption(4, 7, 0);
        dev = new Device("SHIP", 0, 0);
        dev.start();
        AppDriver.setPref("conn_type_key", 1); // wifi_UDP
        AppDriver.setPref("frist_use", 2);
        AppDriver.setPref("show_oper_hint", 1);
        // Preferences are written before connecting so the connection starts with them.
        app = AppDriver.connect(dev.getPort());
    }

    @After
    public void tearDown() {
        AppDriver.reset();
        dev.stop();
    }

    @Test
    public void readoutsFollowTheDevice() {
        // Waits up to 8 s for a reading of digits, one decimal and M, e.g. 7.3M, so the parse
        // below cannot fail on an empty text.
        app.waitFor("depth", 8000, () -> app.text("depth_txt").matches("\\d+\\.\\dM"));
        double depth = Double.parseDouble(app.text("depth_txt").replace("M", ""));
        assertTrue("device depth 4..14 m: " + depth, depth > 4 && depth < 14);
        assertTrue(app.text("temp_txt"), app.text("temp_txt").matches("1[78]\\.\\d℃|19\\.0℃"));
        assertEquals("Connected", app.text("conn_state_txt"));
        // Idles just over 10 s before checking the battery readout, which shows the level times
        // ten, e.g. level 7 as 70% and level 1 as 10%.
        app.idle(10100);
        assertEquals("battery level 7", "70%", app.text("voltage_txt"));

        // The battery alarm is switched in the menu before the battery is lowered, so the low
        // level can raise the alarm hint.
        app.tap("setting_btn").tap("setting_tag").tap("battery_alarm_btn").tap("close_btn");
        dev.setBattery(1);
        String alarm = app.current.getString(R.string.switcher_battery_alarm_hint);
        app.waitFor("battery alarm", 15000, () -> alarm.equals(app.text("alarm_msg_hint")));
        app.waitFor("battery level 1", 12000, () -> "10%".equals(app.text("voltage_txt")));
    }

    @Test
    public void masterTurnedSlaveStopsPollingAndExits() {
        assertEquals(1, ConfigInfo.isMasterDevice);
        // The handler is taken before the switch so its mRuning flag can still be read after the
        // dialog appears.
        Object handler = get(get(app.current, "mSonarView"), "mHandler");
        dev.setSlave(true);
        app.waitFor("lose-master dialog", 8000, () -> app.dialog() instanceof ConfirmDialog);
        assertEquals(app.current.getString(R.string.lose_master_hint), app.text("dialog_text"));
        assertFalse("polling stopped", (boolean) get(handler, "mRuning"));
        android.view.View sv = get(get(app.current, "mSonarView"), "mSonarView");
        // Shrinking the view by 8 px forces a new layout pass, which must leave mRuning false.
        sv.layout(sv.getLeft(), sv.getTop(), sv.getRight() - 8, sv.getBottom());   // a later layout pass
        assertFalse("a layout pass does not restart it", (boolean) get(handler, "mRuning"));
        app.tap("ok_btn");
        assertTrue("app exits", app.current.isFinishing());
    }
}
