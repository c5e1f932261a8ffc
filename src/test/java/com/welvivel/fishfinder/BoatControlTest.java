/*
 * Robolectric tests that drive the app through AppDriver from its start screen into MainActivity,
 * talking to a Device on a loopback port. They check both what the screens show and what the
 * Device recorded: mode, route points, home, action, speed, LED and calibration. setUp clears the
 * app's singletons and the ConfigInfo statics, because both outlive a test inside one JVM. Each
 * test then reaches MainActivity through connect(), except the one that relays packets itself.
 * Private state such as the plan list and track is read by reflection. Waits poll real time and
 * the main looper together, so worker threads and posted UI work both move forward.
 */
package com.welvivel.fishfinder;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.welvivel.fishfinder.db.DB;
import com.welvivel.fishfinder.dialog.CompassCalcDialog;
import com.welvivel.fishfinder.dialog.MasterSettingDialog;
import com.welvivel.fishfinder.dialog.ConfirmDialog;
import com.welvivel.fishfinder.dialog.ShipMarkerAddDialog;
import com.welvivel.fishfinder.dialog.ShipSettingDialog;
import com.welvivel.fishfinder.enums.EDevType;
import com.welvivel.fishfinder.enums.EMapType;
import com.welvivel.fishfinder.enums.ESmallViewType;
import com.welvivel.fishfinder.enums.EViewType;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.info.MoveUIInfo;
import com.welvivel.fishfinder.info.PLatLon;
import com.welvivel.fishfinder.info.ShipInfo;
import com.welvivel.fishfinder.map.MapManager;
import com.welvivel.fishfinder.ndk.FishService;
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.tools.SharePreference;
import com.welvivel.fishfinder.view.ship.BDShipUIInfoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import device.Device;

import static com.welvivel.fishfinder.AppDriver.get;
import static org.junit.Assert.*;

/**
 * Boat control from the app's start against the device stand-in: route, markers, home
 * and return, steering, speed, bait/hook/LED, compass calibration and the overlay readouts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class BoatControlTest {
    /**
     * A new Device is started for each test and stopped in tearDown. connect() passes its port to
     * the app.
     */
    private Device dev;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        // Must come first. AppDriver.reset leaves ConfigInfo untouched, which is why the statics
        // below are set by hand.
        AppDriver.reset();
        ConfigInfo.isMasterDevice = 0;
        ConfigInfo.nSetHomeBtnState = 0;
        ConfigInfo.nShipGpsState = 0;
        ConfigInfo.nShipCompassState = 0;
        ConfigInfo.nShipCompassAdjustState = 0;
        ConfigInfo.nShipCompassAdjustBtnState = 0;
        ConfigInfo.nLockMapMove = false;
        ConfigInfo.eMapType = EMapType.google;
        ConfigInfo.nMapLevel = 16f;
        ConfigInfo.mBigView = EViewType.sonar;
        ConfigInfo.mSmallStatus = ESmallViewType.hide;
        ConfigInfo.nDeviceType = EDevType.unknown;
        BDShipUIInfoView.nMapEdit = BDShipUIInfoView.MAP_STATE_SHOW;
        dev = new Device("SHIP", 0, 0);
        dev.start();
        // Stored before launch so the app reads them on its first start.
        AppDriver.setPref("frist_use", 2);
        AppDriver.setPref("map_source_hint", 1);
    }

    @After
    public void tearDown() {
        // The service is stopped before the Device, so the app does not keep sending to a closed
        // port.
        FishService.getOb().exit();
        dev.stop();
    }

    // ---------------------------------------------------------------- features

    @Test
    public void routeIsEditedSentFollowedAndCancelled() throws Exception {
        // The plan is only checked after the app knows the boat's home, hence the wait for
        // nSetShipHome.
        connect(false);
        deviceHome(22.5322, 113.9558);
        app.waitFor("home known", 5000, () -> ship().nSetShipHome == 1);
        showMap();
        app.tap("route_btn");
        assertEquals(View.VISIBLE, app.find("route_edit_layout").getVisibility());
        // Each point comes from the map projection of the tap position, read before the touch: a
        // is 60 px right of centre, b is 80 px above it.
        LatLng a = tapMap(60, 0), b = tapMap(0, -80);
        assertEquals(2, plan().size());
        // 4 px from a, so the tap hits waypoint 1 and asks to delete it. Cancel keeps both points.
        tapMap(64, 0);                                    // within 8 m of waypoint 1
        assertEquals(text(R.string.delete_marker), dialogText());
        app.tap("cancel_btn");
        assertEquals(2, plan().size());
        app.tap("route_ok_btn");
        app.waitFor("route at the boat", 5000, () -> dev.getMode() == 2);
        List<double[]> pts = dev.getRoutePoints();
        assertEquals(2, pts.size());
        assertEquals(a.latitude, pts.get(0)[0], 2e-6);
        assertEquals(a.longitude, pts.get(0)[1], 2e-6);
        assertEquals(b.latitude, pts.get(1)[0], 2e-6);
        assertEquals(0x11, dev.getRouteHemi());           // N|E
        assertEquals(View.GONE, app.find("route_edit_layout").getVisibility());
        // The boat follows the two-point route, so this waits up to 40 s. Confirming the end
        // dialog empties the plan.
        app.waitFor("navigation ended dialog", 40000, () -> text(R.string.nav_end_hint).equals(dialogText()));
        app.tap("ok_btn");
        assertEquals(0, plan().size());

        // A plan that is cancelled before OK never reaches the boat: its mode stays 1.
        app.tap("route_btn");
        tapMap(-60, 0);
        assertEquals(1, plan().size());
        app.tap("route_cancel_btn");
        assertEquals(0, plan().size());
        assertEquals(View.VISIBLE, app.find("route_btn").getVisibility());
        assertEquals(1, dev.getMode());
    }

    @Test
    public void markerAtTheBoatIsSaved() throws Exception {
        connect(false);
        showMap();
        app.tap("ship_marker_btn");
        assertTrue(app.dialog() instanceof ShipMarkerAddDialog);
        ShipInfo s = ship();
        // The dialog shows ShipInfo's coordinates unrounded, after the label and a colon and
        // before a degree sign.
        assertEquals(text(R.string.ship_add_fish_marker_lat) + ":" + s.nLat + "°", app.text("lat_text"));
        assertEquals(text(R.string.ship_add_fish_marker_lon) + ":" + s.nLon + "°", app.text("lon_text"));
        // Saving with an empty name is refused. Only the second save, with a name, writes a row.
        app.tap("save_btn");
        assertEquals(text(R.string.ship_add_marker_error_name), app.text("add_hint_text"));
        ((EditText) app.find("ship_marker_name_text")).setText("Reef");
        app.tap("save_btn");
        assertEquals(text(R.string.ship_add_marker_succeed), app.text("add_hint_text"));
        List<PLatLon> rows = DB.getInstance().selectMarker(0, 10, "");
        assertEquals(1, rows.size());
        assertEquals("Reef", rows.get(0).sName);
        assertEquals(dev.getLat(), rows.get(0).nLat, 1e-5);
        assertEquals(dev.getLon(), rows.get(0).nLon, 1e-5);
        app.tap("save_btn");                              // same name again
        assertEquals(text(R.string.ship_add_marker_error_name), app.text("add_hint_text"));
        assertEquals(1, DB.getInstance().getMarkerCount());
    }

    @Test
    public void markerFromTheMapIsSavedOrDropped() throws Exception {
        connect(false);
        showMap();
        app.tap("ship_marker_btn");
        app.tap("add_marker_from_map_btn");
        assertNull(app.dialog());
        assertEquals(View.VISIBLE, app.find("set_home_ok_btn").getVisibility());
        // The coordinate is shown rounded half-up to six places, while the stored marker equals
        // the tapped position to 1e-9.
        LatLng p = tapMap(-40, 30);
        app.tap("set_home_ok_btn");
        assertTrue(app.dialog() instanceof ShipMarkerAddDialog);
        assertEquals(View.GONE, app.find("add_marker_from_map_btn").getVisibility());
        assertEquals(text(R.string.ship_add_fish_marker_lat) + ":" + round6(p.latitude) + "°", app.text("lat_text"));
        ((EditText) app.find("ship_marker_name_text")).setText("Weed bed");
        app.tap("save_btn");
        PLatLon m = DB.getInstance().selectMarker(0, 10, "Weed").get(0);
        assertEquals(p.latitude, m.nLat, 1e-9);
        assertEquals(p.longitude, m.nLon, 1e-9);
        app.tap("cancel_btn");

        // Cancelling a map pick drops the temporary mFishingMarker, opens no dialog and leaves one
        // saved marker.
        app.tap("ship_marker_btn");
        app.tap("add_marker_from_map_btn");
        tapMap(40, 40);
        assertNotNull(ship().mFishingMarker);
        app.tap("set_home_cancel_btn");
        assertNull(ship().mFishingMarker);
        assertNull(app.dialog());
        assertEquals(View.GONE, app.find("set_home_ok_btn").getVisibility());
        assertEquals(1, DB.getInstance().getMarkerCount());
    }

    @Test
    public void markerListSearchesDeletesAndGoesToAMarker() throws Exception {
        connect(false);
        // All three rows share one position and are inserted straight into the DB. 0 is the
        // expected return for each insert.
        for (String n : new String[]{"Reef", "Reed bank", "Pier"}) {
            PLatLon p = new PLatLon(22.5330, 113.9560);
            p.sName = n;
            assertEquals(0, DB.getInstance().addMarker(p));
        }
        app.tap("ship_setting_btn");
        app.tap("marker_tag");
        assertEquals("0/3", app.text("num_text"));
        ListView list = (ListView) app.find("marker_list");
        assertEquals(3, rows(list));
        ((EditText) app.find("marker_search_edt")).setText("Ree");
        assertEquals(2, rows(list));
        clickRow(list, 1);                                 // "Reed bank"
        list.getChildAt(1).findViewById(R.id.marker_delete_btn).performClick();
        app.idle(100);
        assertEquals(1, rows(list));
        assertEquals(2, DB.getInstance().getMarkerCount());
        assertEquals(0, DB.getInstance().selectMarker(0, 10, "Reed").size());

        // goto while the sonar is the big view and no map was ever built
        ((EditText) app.find("marker_search_edt")).setText("");
        clickRow(list, 1);                                 // "Pier"
        list.getChildAt(1).findViewById(R.id.marker_goto_btn).performClick();
        app.idle(500);
        assertFalse(app.dialog() instanceof ShipSettingDialog);
        assertEquals(EViewType.map, ConfigInfo.mBigView);
        app.waitFor("one-point route at the boat", 5000, () -> dev.getMode() == 2);
        // Every route point must equal the marker's position, whatever the number of points the
        // app sends.
        for (double[] pt : dev.getRoutePoints()) {
            assertEquals(22.5330, pt[0], 2e-6);
            assertEquals(113.9560, pt[1], 2e-6);
        }
    }

    @Test
    public void homeIsSetOnTheMapCancelledAndReturnedTo() throws Exception {
        connect(false);
        app.tap("ship_setting_btn");
        app.tap("setting_tag");
        // The set-home button opens a confirm dialog. OK switches the big view to the map in
        // home-pick mode with its OK button shown.
        app.tap("set_home_btn");
        app.idle(200);
        assertTrue(dialogText().startsWith(text(R.string.ship_home)));
        app.tap("ok_btn");
        app.idle(700);
        dismissMapHint();
        waitForMapReady();
        assertEquals(EViewType.map, ConfigInfo.mBigView);
        assertEquals(View.VISIBLE, app.find("set_home_ok_btn").getVisibility());
        // The home is picked 150 px above the map centre. The Device must then hold that position
        // within 2e-6 degrees.
        LatLng h = tapMap(0, -150);
        app.tap("set_home_ok_btn");
        app.waitFor("home at the boat", 5000, () -> dev.getHome() != null);
        assertEquals(h.latitude, dev.getHome()[0], 2e-6);
        assertEquals(h.longitude, dev.getHome()[1], 2e-6);
        assertEquals(View.GONE, app.find("set_home_ok_btn").getVisibility());

        app.tap("ship_setting_btn");
        app.tap("setting_tag");
        app.tap("set_home_btn");
        app.idle(200);
        app.tap("ok_btn");
        app.idle(300);
        // Two picks followed by cancel change nothing, neither in ShipInfo's home nor at the boat.
        tapMap(100, 100);
        tapMap(120, 100);
        app.tap("set_home_cancel_btn");
        PLatLon home = ship().mShipHomeLatLon;
        assertEquals(h.latitude, home.nLat, 2e-6);
        assertEquals(h.longitude, home.nLon, 2e-6);
        assertEquals(h.latitude, dev.getHome()[0], 2e-6);

        app.tap("ship_back_btn");
        // The return button is expected to reach the boat as action 0xa0, and the alarm line then
        // shows the returning text.
        app.waitFor("boat returning", 5000, () -> dev.getAction() == 0xa0);
        app.waitFor("returning shown", 15000, () -> text(R.string.turn_back_ing).equals(app.text("alarm_msg_hint")));

        dev.setBattery(2);                                 // the battery runs low: the boat returns by itself
        app.waitFor("low-power return", 5000, () -> dev.getAction() == 0xb0);
        app.waitFor("low battery hint", 5000, () -> text(R.string.ship_lw_return_hint).equals(dialogText()));
        app.waitFor("low battery shown", 15000, () -> text(R.string.lp_auto_back).equals(app.text("alarm_msg_hint")));
    }

    @Test
    public void joystickSteersSpeedAndAttitudeShow() throws Exception {
        connect(false);
        View ori = app.find("orientation_btn");
        MoveUIInfo ui = get(ori, "mOriUIInfo");
        // The joystick's centre and reach come from its private MoveUIInfo. 70 % of the maximum
        // length keeps each move inside the pad.
        float cx = ui.mPoint.x, cy = ui.mPoint.y, r = ui.nMoveMaxLen * 0.7f;
        // screen angle (0 right, 90 down) -> action
        int[][] sectors = {{-90, 0x10}, {-45, 0x60}, {0, 0x40}, {45, 0x80}, {90, 0x20}, {135, 0x70}, {180, 0x30}, {-135, 0x50}};
        app.touch(ori, MotionEvent.ACTION_DOWN, cx, cy);
        for (int[] s : sectors) {
            Thread.sleep(150);
            double a = Math.toRadians(s[0]);
            // Only y is rounded. For -90° the cosine term is about 6e-17 times r, so x stays at cx
            // and y is cy minus r, which is forward (0x10).
            app.touch(ori, MotionEvent.ACTION_MOVE, (float) (cx + r * Math.cos(a)), (float) (cy + Math.round(r * Math.sin(a))));
            app.waitFor("action 0x" + Integer.toHexString(s[1]) + " for " + s[0] + "°", 5000, () -> dev.getAction() == s[1]);
        }
        // The last sector sent was -135°, so the boat's reported direction must catch up to 0x50.
        app.waitFor("left-forward reported", 5000, () -> ship().nDirection == 0x50);
        Thread.sleep(150);
        app.touch(ori, MotionEvent.ACTION_MOVE, cx, cy + r);  // backward, then release: stop
        app.waitFor("backward reported", 5000, () -> ship().nDirection == 0x20);
        // Releasing after a backward move stops the boat (0x00), while releasing after a forward
        // move keeps 0x10, as checked below.
        app.touch(ori, MotionEvent.ACTION_UP, cx, cy + r);
        app.idle(500);
        app.waitFor("stop on release", 5000, () -> dev.getAction() == 0x00);
        app.waitFor("stop reported", 5000, () -> ship().nDirection == 0x00);
        app.touch(ori, MotionEvent.ACTION_DOWN, cx, cy);      // forward, then release: forward
        Thread.sleep(150);
        app.touch(ori, MotionEvent.ACTION_MOVE, cx, cy - r);
        app.touch(ori, MotionEvent.ACTION_UP, cx, cy - r);
        app.idle(500);
        app.waitFor("forward kept", 5000, () -> dev.getAction() == 0x10 && ship().nDirection == 0x10);

        View speed = app.find("ship_speed_btn");
        pixel(speed, 0, 0);                               // drawn once: follows the reported level 1
        // A tap near the top raises the speed to 0x20, and three taps near the bottom bring it
        // back to 0x00.
        app.touch(speed, MotionEvent.ACTION_DOWN, 5, 5);
        app.touch(speed, MotionEvent.ACTION_UP, 5, 5);
        app.waitFor("speed two", 5000, () -> dev.getSpeed() == 0x20);
        app.waitFor("speed reported", 5000, () -> ship().nSpeed > 0);
        // the reported forward action shows as the direction dot
        assertEquals(Color.BLACK, pixel(ori, ui.mPoint.x, ui.mPoint.y - ui.nWidth / 2f + 25.6f));
        for (int i = 0; i < 3; i++) {
            app.touch(speed, MotionEvent.ACTION_DOWN, 5, speed.getHeight() - 5);
            app.touch(speed, MotionEvent.ACTION_UP, 5, speed.getHeight() - 5);
        }
        app.waitFor("speed stop", 5000, () -> dev.getSpeed() == 0x00);

        View att = app.find("ship_attitude_view");
        // Both values are compared for exact float equality with ShipInfo's.
        app.waitFor("attitude shown", 5000, () -> (float) get(att, "nRoll") == ship().nRoll
                && (float) get(att, "nPitch") == ship().nPitch);
    }

    @Test
    public void baitHookAndLedSendAndShowTheAnswer() throws Exception {
        connect(false);
        app.tap("ship_setting_btn");                      // opens on the General tab
        // performClick skips the idle, so the second tap falls inside the 500 ms guard. It gets
        // the wait toast while the first button stays disabled.
        app.find("pe_num_a").performClick();
        app.tap("pe_num_b");                              // within 500 ms: refused
        assertEquals(text(R.string.ship_wait), ShadowToast.getTextOfLatestToast());
        assertFalse(app.find("pe_num_a").isEnabled());
        // At the boat the last extend value is 1 for bait A, 3 for hook A and 2 for bait B.
        app.waitFor("bait 1 at the boat", 5000, () -> dev.getLastExtend() == 1);
        Thread.sleep(600);                                // past the 500 ms tap guard
        app.idle(600);
        app.tap("pg_num_a");
        assertFalse(app.find("pg_num_a").isEnabled());
        app.waitFor("hook 1 at the boat", 5000, () -> dev.getLastExtend() == 3);
        app.tap("close_btn");
        app.waitFor("hook ok shown", 15000, () -> text(R.string.ship_fishhook_ok).equals(app.text("alarm_msg_hint")));
        app.tap("ship_setting_btn");
        assertTrue(app.find("pe_num_a").isEnabled());
        Thread.sleep(600);                                // past the 500 ms tap guard
        app.idle(600);
        app.tap("pe_num_b");
        app.waitFor("bait 2 at the boat", 5000, () -> dev.getLastExtend() == 2);
        // Injected through moduleToLib as if the module had sent it: an ACK for CMD_EXTEND whose
        // second byte is 1.
        feed(Device.frame(Device.ACK, new byte[]{(byte) Device.CMD_EXTEND, 1}));  // a late failure answer
        app.tap("close_btn");
        app.waitFor("bait fail shown", 15000, () -> text(R.string.ship_bait_fail).equals(app.text("alarm_msg_hint")));

        app.tap("ship_setting_btn");
        app.tap("led_btn");
        app.waitFor("led on at the boat", 5000, () -> dev.getLed() == 1);
        app.waitFor("led reported", 5000, () -> FishService.getOb().getLedState() == 1);
        app.tap("close_btn");
        app.tap("ship_setting_btn");
        // After the boat reports the LED on, reopening the settings shows the "on" drawable on the
        // button.
        assertEquals(R.drawable.on, org.robolectric.Shadows.shadowOf(app.find("led_btn").getBackground()).getCreatedFromResId());
        app.tap("led_btn");
        app.waitFor("led off at the boat", 5000, () -> dev.getLed() == 0);
    }

    /** Packets the device never answers fail once their resends run out: Master's error (the dialog stays), then bait's. */
    @Test
    public void unansweredPacketsShowTheirFailure() throws Exception {
        // A concurrent set, because the relay thread reads it while the test thread removes
        // CMD_MASTER.
        Set<Integer> dropped = ConcurrentHashMap.newKeySet();
        dropped.addAll(Arrays.asList(Device.CMD_MASTER, Device.CMD_EXTEND));
        // This Device is never started. The relay only uses it to build replies with receive() and
        // status frames with statusFrame(). The password typed later is the same "abc" given here.
        Device boat = new Device("SHIP", 0, 0);               // replies and status only, behind the test's socket
        boat.setShared(true, "abc");
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The 200 ms timeout lets the relay send a status frame about every 200 ms even when
            // no packet comes in.
            s.setSoTimeout(200);
            new Thread(() -> {
                byte[] b = new byte[2048];
                SocketAddress to = null;
                while (!s.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(b, b.length);
                        try {
                            s.receive(p);
                            to = p.getSocketAddress();
                            // The third byte of each packet is compared with the dropped command
                            // codes; a dropped packet gets no reply at all.
                            if (!dropped.contains(b[2] & 0xFF))
                                for (byte[] f : boat.receive(b, p.getLength())) s.send(new DatagramPacket(f, f.length, to));
                        } catch (SocketTimeoutException e) {
                            // no packet: status only
                        }
                        byte[] f = boat.statusFrame();
                        // Status frames start only after a first packet, since that packet gives
                        // the app's address.
                        if (to != null) s.send(new DatagramPacket(f, f.length, to));
                    } catch (Exception e) {
                        // Any failure ends the thread, including the one thrown once the socket is
                        // closed at the end of the try block.
                        return;
                    }
                }
            }).start();
            AppDriver.setPref("show_oper_hint", 1);
            AppDriver.setPref(SharePreference.DEVICE_IP_KEY, "127.0.0.1");
            AppDriver.setPref(SharePreference.DEVICE_PORT_KEY, s.getLocalPort());
            // The app is started by hand because the port to reach is the relay's, not dev's.
            app = AppDriver.launch().agree().tap("devices_btn");
            app.waitFor("master dialog", 8000, () -> app.dialog() instanceof MasterSettingDialog);
            ((EditText) app.find("password_edit")).setText("abc");
            app.tap("master_btn");
            // The master packet is never answered, so after its resends run out the error text
            // shows and the dialog stays open.
            app.waitFor("master error", 15000, () -> text(R.string.pwd_wrong).equals(app.text("error_text")));
            assertTrue(app.dialog() instanceof MasterSettingDialog);
            // From now on master packets pass the relay, so the next tap reaches MainActivity.
            // Bait is still dropped and must fail.
            dropped.remove(Device.CMD_MASTER);
            app.tap("master_btn");
            app.waitFor("MainActivity", 8000, () -> app.current instanceof com.welvivel.fishfinder.ui.MainActivity);
            app.tap("ship_setting_btn").tap("pe_num_a").tap("close_btn");
            app.waitFor("bait fail shown", 15000, () -> text(R.string.ship_bait_fail).equals(app.text("alarm_msg_hint")));
        }
    }

    @Test
    public void compassCalibrationShowsTheResult() throws Exception {
        connect(false);
        app.tap("ship_setting_btn");
        app.tap("setting_tag");
        app.tap("compass_calc_btn");
        assertTrue(app.dialog() instanceof CompassCalcDialog);
        // Cancel must leave the button state at 0 and the boat uncalibrated.
        app.tap("cancel_btn");
        assertEquals(0, ConfigInfo.nShipCompassAdjustBtnState);
        assertFalse(dev.isCompassCalibrated());
        app.tap("ship_setting_btn");
        app.tap("setting_tag");
        app.tap("compass_calc_btn");
        app.tap("start_btn");
        assertEquals(text(R.string.ship_compass_adjust_ing), app.text("compass_state_text"));
        app.waitFor("calibrated shown", 15000, () -> text(R.string.ship_compass_adjust_ok).equals(app.text("compass_state_text")));
        assertTrue(dev.isCompassCalibrated());
        // Once calibrated, a second tap on Start closes the dialog.
        app.tap("start_btn");
        assertNull(app.dialog());
    }

    @Test
    public void trackHintSatellitesAndDistance() throws Exception {
        // connect(true) leaves show_oper_hint unset, so the hint shows within about 2.5 s and the
        // app then stores 1.
        connect(true);
        app.idle(2500);
        assertEquals(text(R.string.ship_oper_hint), dialogText());
        assertEquals(1, SharePreference.getOb().getIntConfig("show_oper_hint", 0));
        app.tap("ok_btn");
        assertEquals("9", app.text("gps_num"));
        // One degree of latitude is taken as 111320 m, so this offset is 100 m. The pattern
        // accepts 99.xx m or 100.xx m.
        double lat = dev.getLat() + 100 / 111320.0;       // home 100 m north
        deviceHome(lat, dev.getLon());
        showMap();
        app.waitFor("distance shown", 10000, () -> app.text("dis_txt").matches("(99|100)\\.\\d\\dm"));
        Object track = get(get(app.current, "mShipInfoView"), "mShipTrackView");
        app.waitFor("track points", 10000, () -> ((List<?>) get(track, "mList")).size() > 1);
        app.tap("ship_setting_btn");
        app.tap("setting_tag");
        // Clearing the track empties mList once the view is drawn, which pixel() forces below.
        app.tap("ship_track_btn");
        app.tap("close_btn");
        pixel((View) track, 0, 0);
        assertEquals(0, ((List<?>) get(track, "mList")).size());
        assertEquals(text(R.string.set_up_the_success), ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void routeConditionsAndHemispheres() throws Exception {
        connect(false);
        // With the sonar as the big view the route button does nothing.
        app.tap("route_btn");                             // sonar is the big view
        assertEquals(View.GONE, app.find("route_edit_layout").getVisibility());
        showMap();
        // With no home known, the app asks the boat instead of opening the editor. The home it
        // gets back is the boat's position within 1e-4.
        app.tap("route_btn");                             // no home: the boat is asked for it
        app.waitFor("home from the boat", 5000, () -> ship().mShipHomeLatLon != null);
        assertEquals(View.GONE, app.find("route_edit_layout").getVisibility());
        assertEquals(dev.getLat(), ship().mShipHomeLatLon.nLat, 1e-4);

        deviceHome(22.5322, 113.9558);
        app.waitFor("home known", 5000, () -> ship().nSetShipHome == 1);
        double[][] places = {{-33.85, 151.21, 0x12}, {40.70, -74.01, 0x21}};  // S|E, N|W
        for (double[] pl : places) {
            // The map is centred on the place at zoom 20, so a tap at the map centre puts the
            // waypoint there.
            MapManager.getOb().onMoveMap(pl[0], pl[1], 20f);
            app.tap("route_btn");
            tapMap(0, 0);
            app.tap("route_ok_btn");
            app.waitFor("route to " + pl[0] + "," + pl[1], 5000, () -> dev.getMode() == 2 && dev.getRouteHemi() == (int) pl[2]);
            // The app must see navigation running before the return button ends it.
            app.waitFor("navigating seen", 10000, () -> get(get(app.current, "mShipInfoView"), "bRuning"));
            app.tap("ship_back_btn");                     // ends it at the boat
            app.waitFor("nav end", 10000, () -> text(R.string.nav_end_hint).equals(dialogText()));
            app.tap("ok_btn");
        }

        dev.stop();                                       // the boat loses its GPS fix
        // With dev stopped, the modified frame is the only status the app gets, so the GPS bit in
        // nStatus clears.
        feed(status(18, 0x02));
        app.waitFor("no gps", 5000, () -> (ship().nStatus & 1) == 0);
        app.tap("route_btn");
        tapMap(30, 30);
        // The alarms are cleared so that index 0 holds the one raised by OK. performClick without
        // an idle lets it be read at once, with the single point kept.
        FishService.getOb().mAlarm.clear();
        app.find("route_ok_btn").performClick();
        assertEquals(text(R.string.ship_gps_fail), FishService.getOb().mAlarm.get(0).sText);
        assertEquals(1, plan().size());
    }

    // ---------------------------------------------------------------- helpers

    private void connect(boolean operHint) throws Exception {
        // A stored 1 keeps the operation hint from showing.
        if (!operHint) AppDriver.setPref("show_oper_hint", 1);
        app = AppDriver.connect(dev.getPort());
        // Connected means a status with a non-zero latitude has reached ShipInfo.
        app.waitFor("boat status", 5000, () -> ship().nLat != 0);
    }

    private void showMap() throws Exception {
        // Switches the big view to the map. The Google hint is dismissed if shown, and the map is
        // then centred on the boat at zoom 20.
        app.model("map_model").idle(700);
        dismissMapHint();
        waitForMapReady();
        ShipInfo s = ship();
        MapManager.getOb().onMoveMap(s.nLat, s.nLon, 20f);
        app.idle(100);
    }

    private void dismissMapHint() {
        // Only the Google source hint is dismissed; no dialog, or any other, is left alone.
        if (text(R.string.map_google_hint).equals(dialogText())) app.tap("cancel_btn");
    }

    // the map is up and the first recentre on the boat has happened
    private void waitForMapReady() {
        app.waitFor("map", 10000, () -> MapManager.getOb().mMapInfo.gl.mMap != null
                && get(get(app.current, "mShipInfoView"), "mPhoneLatLon") != null);
    }

    /** Taps the big map at (dx, dy) px from its centre; returns the position under the finger. */
    private LatLng tapMap(int dx, int dy) throws Exception {
        View big = app.current.findViewById(R.id.big_layout);
        int x = big.getWidth() / 2 + dx, y = big.getHeight() / 2 + dy;
        GoogleMap map = MapManager.getOb().mMapInfo.gl.mMap;
        // GoogleMap's non-public fromScreen gives the position for the screen point before the
        // tap, so the expected value does not depend on the app's own handling.
        Method m = GoogleMap.class.getDeclaredMethod("fromScreen", double.class, double.class);
        m.setAccessible(true);
        LatLng ll = (LatLng) m.invoke(map, (double) x, (double) y);
        app.touch(big, MotionEvent.ACTION_DOWN, x, y);
        app.touch(big, MotionEvent.ACTION_UP, x, y);
        app.idle(100);
        return ll;
    }

    private int pixel(View v, float x, float y) {
        // Needs a laid-out view, since a zero size cannot make a bitmap. Drawing also runs the
        // view's onDraw, which the tests use to make views apply new state.
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        return bmp.getPixel((int) x, (int) y);
    }

    /** The boat sets its home (as from its own panel). */
    private void deviceHome(double lat, double lon) {
        // Nine bytes: 0x11, then latitude and longitude as big-endian ints of millionths of a
        // degree, e.g. 22.5322 becomes 22532200.
        dev.receive(Device.frame(Device.CMD_SET_HOME, ByteBuffer.allocate(9).put((byte) 0x11)
                .putInt((int) Math.round(lat * 1e6)).putInt((int) Math.round(lon * 1e6)).array()), 15);
    }

    /** The boat's latest STATUS frame with one payload byte changed. */
    private byte[] status(int offset, int value) {
        byte[] f = dev.statusFrame();
        // The payload is everything after the first five bytes and before the last one. It is
        // framed again with Device.frame, so offset counts within the payload.
        byte[] p = Arrays.copyOfRange(f, 5, f.length - 1);
        p[offset] = (byte) value;
        return Device.frame(Device.STATUS, p);
    }

    private void feed(byte[] frame) {
        // Passed straight into the service as if it had come from the boat, with no network in
        // between.
        FishService.getOb().moduleToLib(frame, frame.length);
    }

    private int rows(ListView list) {
        // A ListView makes its row children only on layout. A 600x600 layout fits the few rows
        // used here, so the child count equals the row count.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 600);
        return list.getChildCount();
    }

    private void clickRow(ListView list, int pos) {
        rows(list);
        // Laying out before and after the click makes getChildAt(pos) and the buttons inside it
        // current.
        list.performItemClick(list.getChildAt(pos), pos, pos);
        app.idle(50);
        rows(list);
    }

    private List<PLatLon> plan() {
        return get(get(app.current, "mShipInfoView"), "mPlanList");
    }

    private static ShipInfo ship() {
        return FishService.getOb().mShipInfo;
    }

    private String dialogText() {
        Dialog d = app.dialog();
        // Gives null when no ConfirmDialog is showing, so the equals checks in the tests fail
        // softly instead of throwing.
        if (!(d instanceof ConfirmDialog)) return null;
        return ((TextView) d.findViewById(R.id.dialog_text)).getText().toString();
    }

    private static String text(int id) {
        return LanguageMg.getOb().getString(id);
    }

    private static double round6(double v) {
        // Works on the double's exact binary value, rounding half-up at six places, e.g.
        // 22.53301234567 gives 22.533012.
        return new java.math.BigDecimal(v).setScale(6, java.math.BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
