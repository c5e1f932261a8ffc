/*
 * Robolectric tests of the SHIP map screen, reached through the app's demo, plus direct checks of
 * MapManager's distance, coordinate, scale and line rules and of BDShipTrackView's track thinning.
 * setUp resets AppDriver, then sets the ConfigInfo statics, the preferences and BDShipUIInfoView's
 * static nMapLevel, so each test starts from known values with the one-time hints already seen.
 * The helpers feed input the way the platform delivers it, then idle the looper: touches on
 * big_layout, sensor events through the shadow SensorManager, and locations through the shadow
 * LocationManager. cam and mapType read whichever SDK ConfigInfo.eMapType names, so they need that
 * map to have been built.
 */
package com.welvivel.fishfinder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.TextureMapView;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.welvivel.fishfinder.dialog.ConfirmDialog;
import com.welvivel.fishfinder.dialog.MapDownLoadDialog;
import com.welvivel.fishfinder.dialog.MapSourceDialog;
import com.welvivel.fishfinder.enums.EConnType;
import com.welvivel.fishfinder.enums.EMapType;
import com.welvivel.fishfinder.enums.ESmallViewType;
import com.welvivel.fishfinder.enums.EViewType;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.info.PLatLon;
import com.welvivel.fishfinder.map.MapManager;
import com.welvivel.fishfinder.ndk.FishService;
import com.welvivel.fishfinder.tools.SharePreference;
import com.welvivel.fishfinder.view.ship.BDShipMarkerView;
import com.welvivel.fishfinder.view.ship.BDShipTrackView;
import com.welvivel.fishfinder.view.ship.BDShipUIInfoView;
import com.welvivel.fishfinder.view.video.MjpgView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.ArrayList;

import device.Device;

import static com.welvivel.fishfinder.AppDriver.child;
import static com.welvivel.fishfinder.AppDriver.get;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen of a SHIP: big view switch, small window, the boat/phone/home map,
 * map source, style, offline map, lock and the saved map view, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class MapScreenTest {
    /**
     * Compared with the boat marker, and used as input to the coordinate conversion rules.
     */
    private static final double SHIP_LAT = 22.5312, SHIP_LON = 113.9548;   // demo boat
    /**
     * Replaced by startShipDemo, restart and AppDriver.connect; dev is set only by the connected
     * test.
     */
    private AppDriver app;
    private Device dev;

    @Before
    public void setUp() throws Exception {
        AppDriver.reset();
        AppDriver.setPref(SharePreference.VIDEO_URL_KEY, "http://127.0.0.1:9/stream");   // no camera here
        ConfigInfo.eMapType = EMapType.google;
        ConfigInfo.eSonarSmallView = EViewType.map;
        ConfigInfo.eMapSmallView = EViewType.sonar;
        ConfigInfo.eVideoSmallView = EViewType.sonar;
        ConfigInfo.nLockMapMove = false;
        // Zoom 16 is the level whose scale text is 200m, as the boat and compass test expects.
        ConfigInfo.nMapLevel = 16f;
        ConfigInfo.nMapDegrees = 0;
        // track() is a static list inside BDShipTrackView, so it is cleared here, or points would
        // carry over from an earlier test.
        track().clear();
        // Written through reflection with setAccessible.
        Field lv = BDShipUIInfoView.class.getDeclaredField("nMapLevel");   // static, as in a fresh process
        lv.setAccessible(true);
        lv.set(null, 0f);
        // Marks the operation hint as seen, makes frist_use nonzero so the SHIP hint screen is
        // skipped, and marks the source hint as shown. A test sets one back to 0 to see that
        // dialog.
        AppDriver.setPref("show_oper_hint", 1);
        AppDriver.setPref("frist_use", 2);
        AppDriver.setPref("map_source_hint", 1);
    }

    @After
    public void tearDown() {
        // Only googleDownloadHintExitsWhenConnected creates dev; stopping it here also runs when
        // that test fails.
        if (dev != null) dev.stop();
    }

    // ---------------------------------------------------------------- features

    /** model_btn + ModelPop switch the big view; the map-only buttons show only on the map. */
    @Test
    public void modelPopSwitchesBigView() {
        startShipDemo();
        // Five map-only controls: hidden on sonar, visible on map, hidden again on video.
        View[] mapOnly = {app.find("big_map_down_btn"), app.find("map_scale_layout"), app.find("ship_marker_btn"),
                app.find("lock_btn"), app.find("gps_loc_btn")};
        for (View v : mapOnly) assertNotEquals(View.VISIBLE, v.getVisibility());

        model("map_model");
        assertEquals(EViewType.map, ConfigInfo.mBigView);
        assertTrue(big().getChildAt(0) instanceof MapView);
        assertNotNull(child(big(), BDShipMarkerView.class));
        // The latest popup window is the ModelPop, and it must close once an entry is picked.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        for (View v : mapOnly) assertEquals(View.VISIBLE, v.getVisibility());

        model("video_model");
        assertEquals(EViewType.video, ConfigInfo.mBigView);
        assertEquals(1, big().getChildCount());
        assertTrue(big().getChildAt(0) instanceof MjpgView);
        assertNull(MapManager.getOb().mMapInfo.gl.mView);          // old map torn down
        for (View v : mapOnly) assertNotEquals(View.VISIBLE, v.getVisibility());

        model("sonar_model");
        assertEquals(EViewType.sonar, ConfigInfo.mBigView);
        assertNull(child(big(), MjpgView.class));
        assertNull(child(big(), MapView.class));
        // The sonar content is neither a map nor video; only a non-empty big_layout is required.
        assertTrue(big().getChildCount() > 0);
    }

    /** map_zoom_btn shows and hides the small view chosen for the big view, at 6.2 x 4.4 the collapsed box. */
    @Test
    public void zoomButtonShowsAndHidesSmallView() throws Exception {
        startShipDemo();
        View root = app.find("small_root_layout");
        // getRight and getBottom of the collapsed box stand for its width and height. For example,
        // a 50 x 40 box must open to (int)(50*6.2)=310 by (int)(40*4.4)=176.
        int w0 = root.getRight(), h0 = root.getBottom();
        zoomTap();
        assertEquals(ESmallViewType.show, ConfigInfo.mSmallStatus);
        assertEquals((int) (w0 * 6.2), root.getLayoutParams().width);
        assertEquals((int) (h0 * 4.4), root.getLayoutParams().height);
        // setUp makes eSonarSmallView map, so under the sonar big view the small window holds a
        // MapView.
        assertTrue(small().getChildAt(0) instanceof MapView);     // map over sonar
        assertEquals(R.drawable.hide_icon, app.icon("map_zoom_btn"));

        // eMapSmallView is sonar, so after the switch the big map exists (gl.mView set) and the
        // small window holds content that is not a MapView.
        model("map_model");                                        // sonar over map
        assertNotNull(MapManager.getOb().mMapInfo.gl.mView);
        assertTrue(small().getChildCount() > 0);
        assertNull(child(small(), MapView.class));

        zoomTap();                                                 // hide
        assertEquals(ESmallViewType.hide, ConfigInfo.mSmallStatus);
        // Hiding empties small_layout and puts back the width measured before the first tap.
        assertEquals(0, small().getChildCount());
        assertEquals(w0, root.getLayoutParams().width);
        assertEquals(R.drawable.show_icon, app.icon("map_zoom_btn"));
    }

    /** boat, track, home, phone, dashed line, scale, distance; the map turns with the compass; gps_loc_btn. */
    @Test
    public void mapShowsBoatPhoneHomeAndTurnsWithCompass() throws Exception {
        // Added before the app starts, so getDefaultSensor can find both types when the app and
        // compass look them up.
        addSensors();
        startShipDemo();
        model("map_model");
        dismissDialog();
        phoneAt(22.5330, 113.9560);
        assertEquals(22.5330, cam().lat, 1e-6);                     // opened on the phone
        BDShipMarkerView mv = child(big(), BDShipMarkerView.class);
        // the phone line and the track follow once a second of real time
        app.waitFor("track and phone", 5000, () -> track().size() >= 2
                && get(mv, "mPhoneMarker") != null && ((PLatLon) get(mv, "mPhoneMarker")).nLon == 113.9560);
        PLatLon ship = (PLatLon) get(mv, "mShipMarker"), phone = (PLatLon) get(mv, "mPhoneMarker");
        assertEquals(SHIP_LAT, ship.nLat, 1e-6);
        assertEquals(113.9560, phone.nLon, 1e-6);
        assertFalse(track().isEmpty());
        assertEquals(64.7, FishService.getOb().mShipInfo.nDis, 1.0);  // ship to home (22.53165,113.9552)
        // dis_txt must be the same distance with two decimals and an m suffix, e.g. 64.70m for
        // 64.7.
        assertEquals(String.format("%.2fm", FishService.getOb().mShipInfo.nDis), app.text("dis_txt"));
        assertEquals("200m", app.text("map_level_text"));

        // The marker view is drawn into an offscreen bitmap. Pixels from 20% to 80% along the
        // straight ship-to-phone segment, 61 samples, count when they equal 0xFF1499FF exactly,
        // and a dashed line needs at least 10.
        Bitmap bmp = Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888);
        mv.draw(new Canvas(bmp));
        Point s = screen(ship), p = screen(phone);
        int blue = 0;
        for (int i = 20; i <= 80; i++) {
            int x = s.x + (p.x - s.x) * i / 100, y = s.y + (p.y - s.y) * i / 100;
            if (bmp.getPixel(x, y) == 0xFF1499FF) blue++;
        }
        assertTrue("dashed ship-phone line", blue >= 10);

        compass(0, 30);                                            // phone top to the north: the map turns to 90
        assertEquals(90f, cam().rot, 0.5f);

        phoneAt(22.5340, 113.9570);                                // the phone moves; the map stays
        assertEquals(22.5330, cam().lat, 1e-6);
        // The drag pans the map away, so the centring done by gps_loc_btn can be seen.
        drag(200, 150, 300, 200);
        app.tap("gps_loc_btn");                                    // centres on where the phone is now
        assertEquals(22.5340, cam().lat, 1e-6);
        assertEquals(113.9570, cam().lon, 1e-6);
    }

    /** first map open offers the source; a change stores map_source_key, asks for the restart and is used on the next start. */
    @Test
    public void mapSourceIsOfferedStoredAndUsedAfterRestart() {
        // 0 here, unlike setUp, makes the source dialog appear on the first map open.
        AppDriver.setPref("map_source_hint", 0);
        startShipDemo();
        model("map_model");
        assertTrue(app.dialog() instanceof MapSourceDialog);
        app.tap("baidu_map_cb");
        app.tap("ok_btn");
        assertEquals(EMapType.baidu.getValue(), prefInt(SharePreference.MAP_SOURCE_KEY));
        assertTrue(app.dialog() instanceof ConfirmDialog);          // restart notice, no cancel
        assertNotEquals(View.VISIBLE, app.find("cancel_btn").getVisibility());
        app.tap("ok_btn");
        // OK on the restart notice finishes the activity; restart then acts as the next process
        // start.
        assertTrue(app.current.isFinishing());

        restart();
        model("map_model");
        assertEquals(EMapType.baidu, ConfigInfo.eMapType);
        assertTrue(big().getChildAt(0) instanceof TextureMapView);
        assertFalse(app.dialog() instanceof MapSourceDialog);       // offered once only
        dismissDialog();

        // Switching back goes through the settings tab: setting_tag, then google_map_cb, then
        // map_save.
        app.tap("ship_setting_btn");                                // settings tab: back to Google
        app.tap("setting_tag");
        app.tap("google_map_cb");
        app.tap("map_save");
        assertEquals(EMapType.google.getValue(), prefInt(SharePreference.MAP_SOURCE_KEY));
        assertTrue(app.dialog() instanceof ConfirmDialog);
        app.tap("ok_btn");
        restart();
        model("map_model");
        assertTrue(big().getChildAt(0) instanceof MapView);
    }

    /** normal/satellite from the General tab apply at once and after a restart, on both sources. */
    @Test
    public void mapStyleAppliesAtOnceAndAfterRestartOnBothSources() {
        // Each pass stores the source and style 1, restarts so both are read at launch, then
        // checks the map type at once and after another restart. Style 1 and 2 are compared
        // directly with each SDK's map type constant.
        for (EMapType type : new EMapType[]{EMapType.google, EMapType.baidu}) {
            AppDriver.setPref(SharePreference.MAP_SOURCE_KEY, type.getValue());
            AppDriver.setPref("map_style", 1);
            restart();
            model("map_model");
            dismissDialog();
            assertEquals(1, mapType());
            app.tap("ship_setting_btn");
            app.tap("general_tag");
            app.tap("map_style_satellite");
            assertEquals(type + " at once", 2, mapType());
            assertEquals(2, prefInt("map_style"));
            // The settings dialog stays open after the choice, so it is dismissed before exitApp
            // taps back_btn.
            app.dialog().dismiss();
            exitApp();
            restart();
            model("map_model");
            assertEquals(type + " after restart", 2, mapType());
            exitApp();
        }
    }

    /** Baidu offline city download (progress, pause, done), then no prompt; Google shows the hint instead. */
    @Test
    public void offlineMapDownloadOnBaidu() {
        AppDriver.setPref(SharePreference.MAP_SOURCE_KEY, EMapType.baidu.getValue());
        startShipDemo();
        model("map_model");
        // With the Baidu source, the first map open brings up a dialog whose text is
        // map_downloat_hint.
        assertEquals(app.current.getString(R.string.map_downloat_hint), app.text("dialog_text"));
        app.tap("ok_btn");                                         // demo: stays
        assertFalse(app.current.isFinishing());

        app.tap("big_map_down_btn");
        assertTrue(app.dialog() instanceof MapDownLoadDialog);
        ListView lv = (ListView) app.find("map_down_list");
        // The list is measured and laid out by hand at 600 x 800 so its rows exist. Clicking
        // position 3 (id 4) starts the download of that row, a second click pauses it and a third
        // resumes it.
        lv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 600, 800);
        assertEquals(8, lv.getAdapter().getCount());
        lv.performItemClick(null, 3, 4);
        app.idle(450);
        String running = rowState(lv, 3);
        // After 450 ms a running row shows a percent past zero, e.g. 12%.
        assertTrue(running, running.endsWith("%") && !running.startsWith("0"));
        lv.performItemClick(null, 3, 4);                           // pause
        app.idle(1000);
        String paused = rowState(lv, 3);
        assertTrue(paused, paused.startsWith(app.current.getString(R.string.map_down_pause)));
        // getDownMap stays false while paused and turns true once the row is done.
        assertFalse(MapManager.getOb().getDownMap());
        lv.performItemClick(null, 3, 4);                           // resume
        app.idle(2500);
        assertEquals(app.current.getString(R.string.map_down_done), rowState(lv, 3));
        assertTrue(MapManager.getOb().getDownMap());
        app.tap("close_btn");

        // Leaving and reopening the map checks that the offline prompt is gone once a download has
        // finished.
        model("sonar_model");
        model("map_model");
        assertNull(app.dialog());                                  // no download prompt any more
    }

    /** Google on a connected SHIP: the hint shows instead of the city list and its OK exits the app. */
    @Test
    public void googleDownloadHintExitsWhenConnected() throws Exception {
        // Device is started on a local port, and AppDriver.connect joins it over UDP, as
        // conn_type_key asks, in place of the demo.
        dev = new Device("SHIP", 0, 0);
        dev.start();
        AppDriver.setPref("conn_type_key", EConnType.wifi_UDP.getValue());
        app = AppDriver.connect(dev.getPort());
        model("map_model");
        app.waitFor("boat status", 5000, () -> FishService.getOb().mShipInfo.nLat != 0);
        // until with a condition that never holds simply passes 1500 ms.
        app.until(1500, () -> false);                              // the boat is placed once a second
        PLatLon ship = (PLatLon) get(child(big(), BDShipMarkerView.class), "mShipMarker");
        assertEquals(dev.getLat(), ship.nLat, 1e-4);                 // the device's boat on the map
        dismissDialog();
        app.tap("big_map_down_btn");
        assertEquals(app.current.getString(R.string.map_google_hint), app.text("dialog_text"));
        app.tap("ok_btn");
        assertTrue(app.current.isFinishing());
    }

    /** lock_btn toggles the lock and its icon; locked, a drag does not pan the map. */
    @Test
    public void lockStopsPanning() {
        startShipDemo();
        model("map_model");
        dismissDialog();
        app.idle(500);
        assertEquals(R.drawable.unlock_btn, app.icon("lock_btn"));
        app.tap("lock_btn");
        assertTrue(ConfigInfo.nLockMapMove);
        assertEquals(R.drawable.lock_btn, app.icon("lock_btn"));
        // The centre latitude before the drag: a locked map must keep it to 1e-9, and an unlocked
        // one must move it by more than 1e-6.
        double lat = cam().lat;
        drag(200, 150, 300, 220);
        assertEquals(lat, cam().lat, 1e-9);
        app.tap("lock_btn");
        assertEquals(R.drawable.unlock_btn, app.icon("lock_btn"));
        drag(200, 150, 300, 220);
        assertNotEquals(lat, cam().lat, 1e-6);
    }

    /** centre, zoom and rotation are saved on exit and the next map open starts from them. */
    @Test
    public void mapViewIsSavedOnExitAndRestoredOnNextOpen() {
        addSensors();
        AppDriver.setPref(SharePreference.MAP_SOURCE_KEY, EMapType.baidu.getValue());
        startShipDemo();
        model("map_model");
        dismissDialog();
        app.idle(500);
        // The Baidu map object is used directly, so zoom 14 can be set as a pinch would set it.
        com.baidu.mapapi.map.BaiduMap map = MapManager.getOb().mMapInfo.bd.mMap;
        compass(0, 30);                                            // rotation 90
        map.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(14).build()));  // a pinch
        drag(300, 200, 380, 140);
        app.idle(200);
        // s is the status that must be saved: the centre shifted by the drag, zoom 14 and rotation
        // 90.
        MapStatus s = map.getMapStatus();
        assertEquals(90f, s.rotate, 0.5f);
        exitApp();

        // Put back to the setUp values, so only what exitApp stored can bring back zoom 14 and
        // rotation 90.
        ConfigInfo.nMapLevel = 16f;                                 // a fresh process
        ConfigInfo.nMapDegrees = 0;
        restart();
        // settle=false stops once the map is built, so the restored status is read before further
        // looper tasks run.
        model("map_model", false);
        MapStatus r = MapManager.getOb().mMapInfo.bd.mMap.getMapStatus();
        assertEquals(s.target.latitude, r.target.latitude, 1e-9);
        assertEquals(s.target.longitude, r.target.longitude, 1e-9);
        assertEquals(14f, r.zoom, 1e-4);
        assertEquals(90f, r.rotate, 0.5f);
        // The scale text must follow the restored zoom.
        assertEquals(MapManager.getOb().getMapLevelText(14), app.text("map_level_text"));
    }

    // ---------------------------------------------------------------- rules

    /** Distances, the Baidu coordinate shift both ways, the scale text and the line test of the track. */
    @Test
    public void distanceConversionScaleAndLineRules() {
        MapManager m = MapManager.getOb();
        // One degree of latitude on the equator is about 111.195 km, so GetDistance returns
        // kilometres. The 0.3 below is therefore 300 m.
        assertEquals(111.195, m.GetDistance(0, 0, 1, 0), 0.01);
        ConfigInfo.eMapType = EMapType.google;                     // Google shows GPS coordinates as they are
        assertEquals(SHIP_LON, m.gpsConvertToWGS(SHIP_LAT, SHIP_LON).nLon, 0);
        ConfigInfo.eMapType = EMapType.baidu;
        // The shifted point must lie more than 0.3 km from the input, and wgsConvertToGps must
        // undo the shift to 1e-6 degrees.
        PLatLon bd = m.gpsConvertToWGS(SHIP_LAT, SHIP_LON);          // China: GCJ-02 + BD-09, some 500 m off
        assertTrue(m.GetDistance(SHIP_LAT, SHIP_LON, bd.nLat, bd.nLon) > 0.3);
        PLatLon back = m.wgsConvertToGps(bd);
        assertEquals(SHIP_LAT, back.nLat, 1e-6);
        assertEquals(SHIP_LON, back.nLon, 1e-6);
        PLatLon paris = m.gpsConvertToWGS(48.85, 2.35);             // outside China only the BD-09 shift
        assertEquals(48.85, m.wgsConvertToGps(paris).nLat, 1e-6);
        ConfigInfo.eMapType = EMapType.google;
        // Scale text per zoom level: 16 gives 200m, 21 gives 5m, 3 gives 1000km.
        assertEquals("200m", m.getMapLevelText(16));
        assertEquals("5m", m.getMapLevelText(21));
        assertEquals("1000km", m.getMapLevelText(3));
        // a to b runs north by 0.0001 degrees. overLine rates a third point against that segment
        // with tolerance 0.0000047 and returns 1, 0 or -1 as marked on each line.
        PLatLon a = new PLatLon(30, 120), b = new PLatLon(30.0001, 120);
        assertEquals(1, m.overLine(a, b, new PLatLon(30.0002, 120.0000001), 0.0000047));   // goes on
        assertEquals(0, m.overLine(a, b, new PLatLon(30.0002, 120.0001), 0.0000047));      // corner
        assertEquals(0, m.overLine(a, b, new PLatLon(30.0000, 120), 0.0000047));            // turns back
        assertEquals(-1, m.overLine(a, b, new PLatLon(30.0001, 120.000001), 0.0000047));   // no move
    }

    /** Track thinning: straight runs replace the last point (one in nine kept), turns both ways and through north. */
    @Test
    public void trackThinningAndTurnTest() {
        // The view is built only to call updateList; track() reads the static list that updateList
        // writes.
        BDShipTrackView v = new BDShipTrackView(RuntimeEnvironment.getApplication());
        // The points step 0.0001 degrees north with a fixed heading. What counts as straight or as
        // a turn depends on the heading in nAngle.
        for (int i = 0; i < 4; i++) v.updateList(pt(i, 90));
        assertEquals(3, track().size());                          // first three kept, then the last replaced
        double last = track().get(2).nLat;
        v.updateList(pt(5, 45));                                  // 45 left: dropped (without abs it went on)
        v.updateList(pt(5, 135));                                 // 45 right: dropped
        assertEquals(last, track().get(2).nLat, 1e-12);
        track().clear();
        for (int i = 0; i < 4; i++) v.updateList(pt(i, 5));
        last = track().get(2).nLat;
        // 355 after 5 is a 10 degree change once wrapped through 360. It counts as straight, so
        // the third point is replaced and the size stays 3.
        v.updateList(pt(5, 355));                                 // 10 through north: straight on
        assertEquals(3, track().size());
        assertNotEquals(last, track().get(2).nLat, 1e-9);
        // 24 more points at heading 0 grow the list by only two, from 3 to 5.
        for (int i = 6; i < 30; i++) v.updateList(pt(i, 0));
        assertEquals(5, track().size());                          // one point in ten kept
        // nAutoNav is a public field set directly; with it at 1, thirty straight points leave the
        // size at 5.
        v.nAutoNav = 1;
        for (int i = 30; i < 60; i++) v.updateList(pt(i, 0));
        assertEquals(5, track().size());                          // auto navigation: always replaced
        // The same latitude as the last point but moved east, a sideways step that the view keeps
        // as a new point.
        v.updateList(new PLatLon(track().get(4).nLat, 120.01));
        assertEquals(6, track().size());                          // a corner is added
    }

    /** Source and style choices: an unchanged source asks nothing; a style chosen off the map is used when it opens. */
    @Test
    public void unchangedSourceAndStyleOffTheMap() {
        // With the source dialog showing, OK with Google still checked must leave map_source_key
        // absent (-1) and show no restart notice.
        AppDriver.setPref("map_source_hint", 0);
        startShipDemo();
        model("map_model");
        app.tap("ok_btn");                                         // source dialog, Google kept
        assertEquals(-1, prefInt(SharePreference.MAP_SOURCE_KEY));
        // This holds unless the dialog is the restart notice, the ConfirmDialog whose cancel
        // button is hidden.
        assertFalse(app.dialog() instanceof ConfirmDialog && app.find("cancel_btn").getVisibility() != View.VISIBLE);
        dismissDialog();
        app.tap("ship_setting_btn");
        app.tap("setting_tag");
        app.tap("map_save");                                       // settings tab, unchanged
        assertEquals(-1, prefInt(SharePreference.MAP_SOURCE_KEY));
        app.dialog().dismiss();
        model("sonar_model");
        app.tap("ship_setting_btn");
        app.tap("general_tag");
        app.tap("map_style_satellite");                            // map not shown: the chosen style is stored
        assertEquals(2, prefInt("map_style"));
        app.dialog().dismiss();
        model("map_model");
        assertEquals(2, mapType());
    }

    /**
     * A track point i steps of 0.0001 degrees north of 30,120, with the given heading in nAngle.
     */
    private static PLatLon pt(int i, float heading) {
        PLatLon p = new PLatLon(30 + i * 0.0001, 120);
        p.nAngle = heading;
        return p;
    }

    // ---------------------------------------------------------------- helpers

    private void startShipDemo() {
        // setUp's preferences let the SHIP demo go straight to MainActivity with no hint screen.
        app = AppDriver.launch().demo("ship_btn");
    }

    /** Exit through back_btn and its confirm, as the user does. */
    private void exitApp() {
        app.tap("back_btn");
        app.tap("ok_btn");
        assertTrue(app.current.isFinishing());
        // pause, stop and destroy run the activity's exit path, which the saved-map-view test
        // depends on, before the next restart.
        app.controller.pause().stop().destroy();
    }

    /** A new process on the same data: singletons dropped, WelcomeActivity again, SHIP demo. */
    private void restart() {
        // exitApp may already have destroyed the activity, so the controller is torn down only if
        // it has not.
        if (app != null && !app.current.isDestroyed()) app.controller.pause().stop().destroy();
        AppDriver.reset();
        // Back to Google, so any other source after launch must come from the stored
        // map_source_key, as the source test expects.
        ConfigInfo.eMapType = EMapType.google;
        startShipDemo();
    }

    private void model(String tag) {
        model(tag, true);
    }

    /** Picks a ModelPop entry; settle=false runs only until the new big view is built. */
    private void model(String tag, boolean settle) {
        // With settle, 700 ms of looper time lets the new view load.
        app.model(tag);
        if (settle) {
            app.idle(700);
            return;
        }
        // The tag minus _model names the EViewType, e.g. map_model gives map. Up to 200 single
        // main-looper tasks are run until ConfigInfo.mBigView matches.
        EViewType want = EViewType.valueOf(tag.replace("_model", ""));
        for (int i = 0; i < 200 && ConfigInfo.mBigView != want; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(want, ConfigInfo.mBigView);
    }

    private void zoomTap() {
        View b = app.find("map_zoom_btn");
        // A down and an up at (5,5) inside the button, then 500 ms for the small window to change.
        app.touch(b, MotionEvent.ACTION_DOWN, 5, 5).touch(b, MotionEvent.ACTION_UP, 5, 5).idle(500);
    }

    /**
     * A down, four equal MOVE steps toward the end point, then an up there and 100 ms.
     */
    private void drag(float x0, float y0, float x1, float y1) {
        app.touch(big(), MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 4; i++) app.touch(big(), MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
        app.touch(big(), MotionEvent.ACTION_UP, x1, y1).idle(100);
    }

    private void dismissDialog() {
        // Does nothing when no dialog is showing.
        if (app.dialog() != null) app.dialog().dismiss();
    }

    private void addSensors() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /** Phone lying flat, magnetic field (mx, my) in its plane. */
    private void compass(float mx, float my) {
        // 9.81 on z only means the phone lies flat, and the field is (mx, my) in its plane with
        // -30 on z. Both events go to the registered listeners, then 300 ms lets the map turn.
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 0, 9.81f}).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[]{mx, my, -30}).build());
        app.idle(300);
    }

    /**
     * Counts locations so each one gets a later elapsed time.
     */
    private int nFix;

    /**
     * Sends a GPS location at (lat, lon) with 5 m accuracy and the current wall-clock time.
     */
    private void phoneAt(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(++nFix * 5_000_000_000L);        // apart more than the 1 s asked for
        shadowOf(lm).simulateLocation(l);
        // 100 ms for the listeners to handle it.
        app.idle(100);
    }

    /**
     * Camera centre and rotation in one shape for both SDKs: Baidu's rotate and Google's bearing
     * both go in rot.
     */
    static class Cam {
        double lat, lon;
        float rot;
    }

    private Cam cam() {
        Cam c = new Cam();
        if (ConfigInfo.eMapType == EMapType.baidu) {
            MapStatus s = MapManager.getOb().mMapInfo.bd.mMap.getMapStatus();
            c.lat = s.target.latitude; c.lon = s.target.longitude; c.rot = s.rotate;
        } else {
            CameraPosition p = MapManager.getOb().mMapInfo.gl.mMap.getCameraPosition();
            c.lat = p.target.latitude; c.lon = p.target.longitude; c.rot = p.bearing;
        }
        return c;
    }

    /**
     * Uses the Google projection only, so it is valid only while the Google map is shown.
     */
    private Point screen(PLatLon p) {
        return MapManager.getOb().mMapInfo.gl.mMap.getProjection().toScreenLocation(
                new com.google.android.gms.maps.model.LatLng(p.nLat, p.nLon));
    }

    private int mapType() {
        return ConfigInfo.eMapType == EMapType.baidu ? MapManager.getOb().mMapInfo.bd.mMap.getMapType()
                : MapManager.getOb().mMapInfo.gl.mMap.getMapType();
    }

    /**
     * getView with no convertView builds a fresh row, so the text shows the adapter's current
     * state: a percent, the pause text or the done text.
     */
    private String rowState(ListView lv, int pos) {
        View row = lv.getAdapter().getView(pos, null, lv);
        return ((TextView) row.findViewById(R.id.city_state_text)).getText().toString();
    }

    private RelativeLayout big() {
        return (RelativeLayout) app.find("big_layout");
    }

    private RelativeLayout small() {
        return (RelativeLayout) app.find("small_layout");
    }

    /**
     * Reads the "info" preferences in mode 0, giving -1 for a key never stored, which is how an
     * unchanged source shows.
     */
    private int prefInt(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("info", 0).getInt(key, -1);
    }

    @SuppressWarnings("unchecked")
    static ArrayList<PLatLon> track() {
        try {
            Field f = BDShipTrackView.class.getDeclaredField("mList");
            f.setAccessible(true);
            return (ArrayList<PLatLon>) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
