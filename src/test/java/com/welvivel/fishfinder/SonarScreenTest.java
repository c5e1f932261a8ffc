/*
 * Drives the sonar screen through the demo start and checks its readouts, popups, menus and
 * drawing against NDK engine state and the ConfigInfo statics. setUp resets AppDriver and writes
 * back the engine menu options, gain, zoom and frequency mode the tests start from. Helpers reach
 * private fields by reflection through AppDriver.get: layout and pop find the device layout and a
 * popup's views, drag moves a PSeekBar with touch events, and Rec is a Canvas that records texts,
 * lines and bitmap calls. Tests are grouped as features, rules, TBOX/TPOD and BT, and most start
 * from demo with one device button.
 */
package com.welvivel.fishfinder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.welvivel.fishfinder.dialog.SonarMenuDialog;
import com.welvivel.fishfinder.enums.EConnState;
import com.welvivel.fishfinder.enums.ESonarUIModel;
import com.welvivel.fishfinder.info.AlarmMsgInfo;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.info.Define;
import com.welvivel.fishfinder.info.RulerInfo;
import com.welvivel.fishfinder.ndk.FishService;
import com.welvivel.fishfinder.ndk.NDK;
import com.welvivel.fishfinder.tools.SharePreference;
import com.welvivel.fishfinder.ui.MainActivity;
import com.welvivel.fishfinder.view.PSeekBar;
import com.welvivel.fishfinder.view.sonar.FishIconView;
import com.welvivel.fishfinder.view.sonar.RulerView;
import com.welvivel.fishfinder.view.sonar.SonarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.welvivel.fishfinder.AppDriver.child;
import static com.welvivel.fishfinder.AppDriver.get;
import static com.welvivel.fishfinder.AppDriver.res;
import static org.junit.Assert.*;

/** Sonar screen and its menus from the demo (ProductActivity -> DevSelectDialog -> MainActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class SonarScreenTest {
    /**
     * Set by each test, through demo or launch, before any tap.
     */
    AppDriver app;

    @Before
    public void setUp() {
        AppDriver.reset();
        ConfigInfo.eSonarUIModel = ESonarUIModel.common;
        // Language index starts at 0, so one lan_next_btn tap in the advanced tab gives option 18
        // the value 1.
        ConfigInfo.nLanCurrentId = 0;
        // engine settings outlive a test in this JVM: put back the defaults the tests read
        int[][] menu = {{4, 1}, {7, 0}, {9, 5}, {10, 0}, {11, 0}, {12, 0}, {14, 30}, {15, 1}, {16, 0}, {17, 0}, {18, 0}, {21, 0}};
        // Each pair is an option number and its value, written as menuOption(4, option, value);
        // tests read options back with menuOption(2, option, 0).
        for (int[] m : menu) NDK.menuOption(4, m[0], m[1]);
        // Gain 50 shows as 51% on the sensitivity readout, the value the sensitivity test starts
        // from.
        NDK.setSonarGain(50);
        // Zoom and frequency mode are put back by one key press when they differ from what the
        // tests start from, zoom 0 and work mode 1.
        if (NDK.getZoomState() != 0) NDK.onKey(Define.BTN_ZOOM);
        if (NDK.getFrequencyWorkMode() != 1) NDK.onKey(Define.BTN_ESC);
    }

    /** The README start: welcome, start screen, agreement, Demo, the device button, MainActivity. */
    static AppDriver demo(String devBtn) {
        // Both preferences are written before launch so the start path reads them.
        AppDriver.setPref("frist_use", 2);
        AppDriver.setPref("show_oper_hint", 1);
        return AppDriver.launch().agree().demo(devBtn);
    }

    /** The device layout (SonarShipLayout, SonarSPLayout, SonarBTLayout) MainActivity joined. */
    static Object layout(AppDriver app) {
        // Two reflective steps: the activity's mSonarView field, then that object's mLayout.
        return get(get(app.current, "mSonarView"), "mLayout");
    }

    /** A view of a popup (SensitivityPop, AlarmPop, DepthPop) held in the layout's field. */
    static View pop(Object layout, String field, String id) {
        // The popup object's mPopupWindow is read by reflection; the showing check fails with the
        // field name before any view is looked up.
        PopupWindow w = (PopupWindow) get(get(layout, field), "mPopupWindow");
        assertTrue(field + " showing", w.isShowing());
        // The id is resolved by name in the app package; a wrong name gives id 0.
        return w.getContentView().findViewById(RuntimeEnvironment.getApplication().getResources().getIdentifier(id, "id", "com.welvivel.fishfinder"));
    }

    static boolean popShowing(Object layout, String field) {
        // False when the popup field is still null, as well as when its window is hidden.
        Object p = get(layout, field);
        return p != null && ((PopupWindow) get(p, "mPopupWindow")).isShowing();
    }

    /** Drags a PSeekBar by touch events sent through its window, as a finger would. */
    static void drag(AppDriver app, PSeekBar bar, int progress, int max) {
        // Walks every ancestor; each ScrollView met scrolls the bar to 10 px below its top, so the
        // touches below land on the visible bar.
        for (android.view.ViewParent p = bar.getParent(); p instanceof View; p = p.getParent()) {
            if (p instanceof ScrollView) { // scroll the bar into the window first
                // offsetDescendantRectToMyCoords turns the bar's own bounds into the ScrollView's
                // coordinates, so r.top is the bar's offset in the scrolled content.
                Rect r = new Rect(0, 0, bar.getWidth(), bar.getHeight());
                ((ScrollView) p).offsetDescendantRectToMyCoords(bar, r);
                ((ScrollView) p).scrollTo(0, r.top - 10);
                // Idle lets the scroll apply before the bar's window location is read.
                app.idle(50);
            }
        }
        View root = bar.getRootView();
        int[] loc = new int[2];
        bar.getLocationInWindow(loc);
        assertTrue("bar laid out", bar.getWidth() > 0);
        // Track is the width the thumb can travel, e.g. a 300 px bar with a 40 px nThumbLen gives
        // 260 px.
        float track = bar.getWidth() - (int) get(bar, "nThumbLen");
        float y = loc[1] + bar.getHeight() / 2f;
        // Touch down 1 px right of loc[0] + nX; the left goal below subtracts nX again, ending 9
        // px left of the bar's start.
        float x = loc[0] + (float) get(bar, "nX") + 1;
        long t = 0;
        root.dispatchTouchEvent(MotionEvent.obtain(0, t++, MotionEvent.ACTION_DOWN, x, y, 0));
        // to the left end (the thumb stops there), then right by the wanted share of the track
        float left = x - (float) get(bar, "nX") - 10;
        // Aims at the middle of the wanted step: with a 260 px track, progress 19 and max 99, d =
        // 260 * 19.5 / 99, about 51.2 px.
        float d = track * (progress + 0.5f) / max;
        // A goal nearer than 20 px would be one move under the 8 px threshold, so the finger goes
        // 20 px past it and comes back, e.g. d = 5 moves to left + 25 and then left + 5.
        float[] goals = d < 20 ? new float[]{left, left + d + 20, left + d} : new float[]{left, left + d};
        for (float goal : goals) {
            // For a 51.2 px run n = 3, giving steps of about 17.1 px.
            int n = (int) Math.ceil(Math.abs(goal - x) / 20); // equal steps, each over the bar's 8 px threshold
            float step = (goal - x) / n;
            for (int i = 1; i <= n; i++) {
                // The last move lands exactly on goal so rounding in step * i cannot leave it
                // short.
                float xi = i == n ? goal : x + step * i;
                root.dispatchTouchEvent(MotionEvent.obtain(0, t++, MotionEvent.ACTION_MOVE, xi, y, 0));
            }
            // x carries the reached point into the next goal and into the UP event.
            x = goal;
        }
        // UP reuses the last timestamp; the idle lets the bar's updates run before the caller
        // reads it.
        root.dispatchTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_UP, x, y, 0));
        app.idle(100);
    }

    static String barText(AppDriver app, String id) {
        // sText is the bar's label read by reflection, e.g. 7M or 83Khz(40°).
        return get(app.find(id), "sText");
    }

    /** Records what a view draws. */
    static class Rec extends Canvas {
        /**
         * Every list starts empty per Rec; bitmaps counts calls to both drawBitmap forms below.
         */
        List<String> texts = new ArrayList<>();
        List<float[]> lines = new ArrayList<>();
        int bitmaps;

        /**
         * The 1 by 1 minimum keeps createBitmap from throwing when the view has zero width or
         * height.
         */
        Rec(int w, int h) { super(Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888)); }
        /**
         * The overrides only record and never call super, so these calls draw nothing; other draw
         * methods are neither blocked nor counted.
         */
        @Override public void drawText(String s, float x, float y, Paint p) { texts.add(s); }
        @Override public void drawLine(float x0, float y0, float x1, float y1, Paint p) { lines.add(new float[]{x0, y0, x1, y1}); }
        @Override public void drawBitmap(Bitmap b, Rect s, Rect d, Paint p) { bitmaps++; }
        @Override public void drawBitmap(Bitmap b, float x, float y, Paint p) { bitmaps++; }
    }

    /**
     * Records at the view's current size, so it is meant for views already laid out.
     */
    static Rec draw(View v) {
        Rec c = new Rec(v.getWidth(), v.getHeight());
        v.draw(c);
        return c;
    }

    // ---------------------------------------------------------------- features

    @Test
    public void waterfallFillsBigViewShowsFramesRulerAndNoDataText() {
        app = demo("ship_btn");
        ViewGroup big = (ViewGroup) app.find("big_layout");
        SonarView sv = child(big, SonarView.class);
        assertNotNull(sv);
        assertEquals(big.getWidth(), sv.getWidth());
        assertEquals(big.getHeight(), sv.getHeight());
        Bitmap bmp = (Bitmap) get(sv, "mBitmap");
        RulerInfo ri = new RulerInfo();
        assertEquals(0, NDK.getRulerInfo(ri));
        // The expected ruler_x is the width minus a 32nd of it, e.g. 1280 - 40 = 1240, which holds
        // only if the engine got this bitmap's size.
        assertEquals("engine got the bitmap size", bmp.getWidth() - bmp.getWidth() / 32, ri.ruler_x);

        // Pixels are copied before and after 500 ms of idle; any difference shows new frames
        // arriving in the same bitmap.
        int[] before = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(before, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        app.idle(500);
        int[] after = new int[before.length];
        bmp.getPixels(after, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        assertFalse("new echo frames scroll in", java.util.Arrays.equals(before, after));

        Rec c = draw(sv);
        assertTrue("waterfall drawn", c.bitmaps >= 1);
        assertTrue("ruler drawn", c.lines.size() > 3);
        assertFalse(c.texts.contains("No sonar data"));
        // eConnState is a static the view reads while drawing, so the no-data text appears without
        // a real disconnect; it is set back to connect for later tests.
        ConfigInfo.eConnState = EConnState.disconnect;
        assertTrue(draw(sv).texts.contains("No sonar data"));
        ConfigInfo.eConnState = EConnState.connect;
    }

    @Test
    public void sceneViewFromMenuSonarTabShowsFishIconsAndBack() {
        app = demo("ship_btn");
        ViewGroup big = (ViewGroup) app.find("big_layout");
        app.tap("setting_btn");
        assertTrue(app.dialog() instanceof SonarMenuDialog);
        app.tap("model_scene_txt");
        // The last child of big_layout is the one drawn on top, which tells the scene view from
        // the waterfall.
        assertTrue("fish view on top", big.getChildAt(big.getChildCount() - 1) instanceof FishIconView);
        assertEquals("scene forces fish alarm all", 3, NDK.menuOption(2, 10, 0));
        assertEquals("scene forces fish symbols on/on", 2, NDK.menuOption(2, 4, 0));
        app.tap("close_btn");
        assertEquals(R.drawable.alarm_s_btn, app.icon("alarm_btn"));

        // Polls up to 200 times 100 ms, 20 s in all, until FishService reports a fish icon.
        for (int i = 0; i < 200 && FishService.getOb().mFishInfos.fish_icon_cnt == 0; i++) app.idle(100);
        int fish = FishService.getOb().mFishInfos.fish_icon_cnt;
        assertTrue("fish from FishService", fish > 0);
        FishIconView fv = child(big, FishIconView.class);
        // One background bitmap plus one per fish, e.g. 3 fish need at least 4 drawBitmap calls.
        assertTrue("background and fish icons", draw(fv).bitmaps >= 1 + fish);

        int zoom = NDK.getZoomState();
        app.tap("zoom_btn");
        assertEquals("zoom ignored in scene", zoom, NDK.getZoomState());

        // Choosing the common model puts SonarView back on top.
        app.tap("setting_btn").tap("model_common_txt").tap("close_btn");
        assertTrue("waterfall on top", big.getChildAt(big.getChildCount() - 1) instanceof SonarView);
    }

    /** A low-density screen (0.75) lays the fish view out too. */
    @Test
    @Config(qualifiers = "+ldpi")
    public void fishViewOnLowDensityScreen() {
        app = demo("ship_btn");
        // The 200 ms idle lets the fish view lay out before its mBitmap is read.
        app.tap("setting_btn").tap("model_scene_txt").tap("close_btn").idle(200);
        assertNotNull(get(child((ViewGroup) app.find("big_layout"), FishIconView.class), "mBitmap"));
    }

    /** The fish view and the sonar's small window chosen in the menu come back at the next start. */
    @Test
    public void displayChoicesComeBackAtNextStart() {
        AppDriver.setPref(SharePreference.VIDEO_URL_KEY, "http://127.0.0.1:9/stream");   // no camera here
        app = demo("ship_btn");
        app.tap("setting_btn").tap("model_scene_txt").tap("setting_tag").tap("sonar_video_btn").tap("close_btn");
        // Back, then ok in the exit dialog, finishes the activity; the controller is then driven
        // to destroy before a new launch.
        app.tap("back_btn").tap("ok_btn");
        assertTrue(app.current.isFinishing());
        app.controller.pause().stop().destroy();

        AppDriver.reset();                                         // a new process: defaults again
        // The statics are put to their defaults by hand, so only saved preferences can bring back
        // the scene model and the video small window.
        ConfigInfo.eSonarSmallView = com.welvivel.fishfinder.enums.EViewType.map;
        ConfigInfo.mBigView = com.welvivel.fishfinder.enums.EViewType.sonar;
        ConfigInfo.eSonarUIModel = ESonarUIModel.common;
        app = AppDriver.launch().demo("ship_btn");
        ViewGroup big = (ViewGroup) app.find("big_layout");
        assertTrue("fish view on top", big.getChildAt(big.getChildCount() - 1) instanceof FishIconView);
        View btn = app.find("map_zoom_btn");
        // A touch down and up on map_zoom_btn; the video view is then read as the activity's
        // mVideoView and must sit in small_layout.
        app.touch(btn, MotionEvent.ACTION_DOWN, 5, 5).touch(btn, MotionEvent.ACTION_UP, 5, 5).idle(400);
        View video = get(app.current, "mVideoView");
        assertNotNull("small window shows the video", video);
        assertSame(app.find("small_layout"), video.getParent());
        app.controller.pause().stop().destroy();                  // ends the stream's thread
    }

    @Test
    public void sensitivityPopSetsGainShownAsPercent() {
        app = demo("ship_btn");
        Object lay = layout(app);
        // The readout is gain plus one: gain 50 shows 51%, gain 51 shows 52%, gain 19 shows 20%.
        assertEquals("51%", app.text("sensitivityr_txt"));
        app.tap("sensitivity_btn");
        pop(lay, "mSensitivityPop", "sensitivity_add").performClick();
        app.idle(100);
        assertEquals(51, NDK.getSonarGain());
        assertEquals("52%", app.text("sensitivityr_txt"));
        pop(lay, "mSensitivityPop", "sensitivity_minus").performClick();
        pop(lay, "mSensitivityPop", "sensitivity_minus").performClick();
        app.idle(100);
        assertEquals("50%", app.text("sensitivityr_txt"));

        PSeekBar bar = (PSeekBar) pop(lay, "mSensitivityPop", "seek_bar");
        // Progress 19 of max 99 on the popup bar sets gain 19.
        drag(app, bar, 19, 99);
        assertEquals(19, NDK.getSonarGain());
        assertEquals("20%", app.text("sensitivityr_txt"));

        app.tap("sensitivity_btn");
        assertFalse("second tap closes", popShowing(lay, "mSensitivityPop"));
    }

    @Test
    public void zoomAndFrequencyToggleOnMasterOnly() {
        app = demo("ship_btn");
        assertEquals(R.drawable.zoom_out_btn, app.icon("zoom_btn"));
        app.tap("zoom_btn");
        assertEquals(1, NDK.getZoomState());
        assertEquals(R.drawable.zoom_in_btn, app.icon("zoom_btn"));
        // Zoom state 1 also sets the sonar channel to 2.
        assertEquals(2, ConfigInfo.nSonarChannel);
        app.tap("zoom_btn");
        assertEquals(0, NDK.getZoomState());
        assertEquals(R.drawable.zoom_out_btn, app.icon("zoom_btn"));

        assertEquals("20°", app.text("frequency_txt"));
        app.tap("frequency_btn");
        assertEquals("40°", app.text("frequency_txt"));
        assertEquals(2, NDK.getFrequencyWorkMode());
        app.tap("frequency_btn");
        assertEquals("20°", app.text("frequency_txt"));

        // isMasterDevice is a static, so setting it to 0 makes the open screen act as slave
        // without reconnecting.
        ConfigInfo.isMasterDevice = 0;
        app.tap("frequency_btn");
        assertEquals("slave cannot", "20°", app.text("frequency_txt"));
        assertEquals(1, NDK.getFrequencyWorkMode());
    }

    @Test
    public void setupTabChoicesShowOnOverlayAndReadBack() {
        app = demo("ship_btn");
        app.tap("setting_btn").tap("setting_tag");
        app.tap("unit_ff_txt").tap("fish_alarm_m").tap("fish_icon_on_off").tap("battery_alarm_btn").tap("sonar_video_btn");
        // Refresh goes to its top position, 9 of 9, which reads back as 100.
        drag(app, (PSeekBar) app.find("refresh_seekbar"), 9, 9);
        // Index 7 shows 7M here, and after the switch to feet the same index reads back as 9Ft, so
        // the index is kept while its label follows the unit.
        drag(app, (PSeekBar) app.find("depth_alarm_seekbar"), 7, 30); // list of the units the menu opened with
        assertEquals("7M", barText(app, "depth_alarm_seekbar"));
        // Position 0 of 1 picks 83Khz(40°), which the readout then shows as 40°.
        drag(app, (PSeekBar) app.find("frequency_model"), 0, 1);
        assertEquals("83Khz(40°)", barText(app, "frequency_model"));
        app.tap("close_btn");
        assertNull(app.dialog());

        assertEquals(R.drawable.alarm_m_btn, app.icon("alarm_btn"));
        assertEquals("40°", app.text("frequency_txt"));
        // The 1100 ms idle lets depth and temperature refresh in the new units.
        app.idle(1100);
        assertTrue(app.text("depth_txt"), app.text("depth_txt").endsWith("Ft"));
        assertTrue(app.text("temp_txt"), app.text("temp_txt").endsWith("℉"));
        assertEquals(ConfigInfo.eSonarSmallView, com.welvivel.fishfinder.enums.EViewType.video);

        app.tap("setting_btn").tap("setting_tag");
        assertEquals(R.drawable.fish_switch_blue, res(app.find("unit_ff_txt").getBackground()));
        assertEquals(R.drawable.fish_switch_gray, res(app.find("unit_mc_txt").getBackground()));
        assertEquals(R.drawable.fish_switch_blue, res(app.find("fish_alarm_m").getBackground()));
        assertEquals(R.drawable.fish_switch_blue, res(app.find("fish_icon_on_off").getBackground()));
        assertEquals(R.drawable.on, app.icon("battery_alarm_btn"));
        assertEquals(R.drawable.s_video_blue, app.icon("sonar_video_btn"));
        assertEquals("100", barText(app, "refresh_seekbar"));
        assertEquals("depth alarm index kept", 7, NDK.menuOption(2, 11, 0));
        assertEquals("9Ft", barText(app, "depth_alarm_seekbar"));
        assertEquals("83Khz(40°)", barText(app, "frequency_model"));
    }

    @Test
    public void advancedTabChoicesReadBackAndLanguageRelabels() {
        app = demo("ship_btn");
        app.tap("setting_btn").tap("advanced_tag");
        app.tap("blue_b_txt").tap("filter_high_txt").tap("bottom_lock_btn");
        assertFalse("surface: master and not demo only", app.find("surface_high_txt").isEnabled());
        // Entry 0 of the keel list reads -3.0M in metres; the TBOX test shows the same entry as
        // -9.0Ft in feet.
        assertEquals("-3.0M", keelAt(app, 0));

        app.tap("lan_next_btn");
        assertEquals("中文", app.text("lan_txt"));
        assertEquals(1, NDK.menuOption(2, 18, 0));
        assertEquals("zh", com.welvivel.fishfinder.tools.LanguageMg.getOb().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(app.current.getString(R.string.menu_item_sonar), app.text("sonar_tag"));
        // The menu is closed and opened again so the checks below read back stored choices.
        app.tap("close_btn").tap("setting_btn").tap("advanced_tag");
        assertEquals(R.drawable.fish_switch_blue, res(app.find("blue_b_txt").getBackground()));
        assertEquals(R.drawable.fish_switch_blue, res(app.find("filter_high_txt").getBackground()));
        assertEquals(R.drawable.on, app.icon("bottom_lock_btn"));
        assertEquals("中文", app.text("lan_txt"));
        app.tap("lan_pre_btn");
        assertEquals("English", app.text("lan_txt"));

        app.tap("auth_user");
        assertEquals("AuthorizationDialog", app.dialog().getClass().getSimpleName());
    }

    static String keelAt(AppDriver app, int i) {
        // Needs the menu dialog open, as the list lives in its advanced view's mKeelOffSetLists.
        @SuppressWarnings("unchecked")
        List<String> l = (List<String>) get(get(app.dialog(), "mAdvancedView"), "mKeelOffSetLists");
        return l.get(i);
    }

    @Test
    public void alarmPopSetsLevelAndMessagesShowOnePerSecond() {
        app = demo("ship_btn");
        Object lay = layout(app);
        app.tap("alarm_btn");
        pop(lay, "mAlarmPop", "alarm_large").performClick();
        app.idle(100);
        assertEquals(1, NDK.menuOption(2, 10, 0));
        assertEquals(R.drawable.alarm_b_btn, app.icon("alarm_btn"));
        app.tap("alarm_btn");
        assertFalse(popShowing(lay, "mAlarmPop"));

        app.idle(3000); // ship notices of the demo start
        // The queue is cleared so only the three messages added below are shown.
        FishService.getOb().mAlarm.clear();
        app.idle(1100);
        // Two notices and a fish alarm are queued; each shows for about one second in the order
        // added, the fish alarm as switcher_fish_alarm_hint, and the hint hides once the queue is
        // empty.
        FishService.getOb().addNotice("first");
        FishService.getOb().addNotice("second");
        AlarmMsgInfo fish = new AlarmMsgInfo();
        fish.nType = Define.PWMID_FISH;
        FishService.getOb().mAlarm.add(fish);
        View hint = app.find("alarm_msg_hint");
        app.idle(1000);
        assertEquals("first", app.text("alarm_msg_hint"));
        assertEquals(View.VISIBLE, hint.getVisibility());
        app.idle(1000);
        assertEquals("second", app.text("alarm_msg_hint"));
        app.idle(1000);
        assertEquals(app.current.getString(R.string.switcher_fish_alarm_hint), app.text("alarm_msg_hint"));
        app.idle(2500);
        assertEquals(View.GONE, hint.getVisibility());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void slaveCannotChangeUnitsOrFrequencyFromMenu() {
        app = demo("ship_btn");
        ConfigInfo.isMasterDevice = 0;
        app.tap("setting_btn").tap("setting_tag");
        assertFalse(app.find("unit_ff_txt").isEnabled());
        drag(app, (PSeekBar) app.find("frequency_model"), 0, 1);
        assertEquals("slave frequency unchanged", 1, NDK.getFrequencyWorkMode());
        // The label stays at 200Khz(20°), the entry for work mode 1.
        assertEquals("200Khz(20°)", barText(app, "frequency_model"));
    }

    @Test
    public void rulerHundredthsUseSameWidthAsTenths() {
        // The statics are set directly because the RulerView is drawn here without launching the
        // app.
        ConfigInfo.nSonarViewXZoom = 1.0;
        ConfigInfo.mBigView = com.welvivel.fishfinder.enums.EViewType.sonar;
        ConfigInfo.eSonarUIModel = ESonarUIModel.common;
        RulerInfo tenths = new RulerInfo();
        // Both describe 12.3 m: lower 123 with one decimal, and lower 1230 with two decimals.
        tenths.upper = 0; tenths.lower = 123; tenths.decimal_count = 1; tenths.ruler_x = 500; tenths.ruler_type = 1;
        RulerInfo hundredths = new RulerInfo();
        hundredths.upper = 0; hundredths.lower = 1230; hundredths.decimal_count = 2; hundredths.ruler_x = 500; hundredths.ruler_type = 1;
        Rec a = new Rec(600, 400), b = new Rec(600, 400);
        new RulerView(ESonarUIModel.common).onDraw(a, 0xFF000000, 30, 0xFFFFFFFF, false, tenths);
        new RulerView(ESonarUIModel.common).onDraw(b, 0xFF000000, 30, 0xFFFFFFFF, false, hundredths);
        // The x start of the first line drawn must match within 0.01 px.
        assertEquals("12.3 m gives the same ruler line", a.lines.get(0)[0], b.lines.get(0)[0], 0.01);
    }

    // ---------------------------------------------------------------- TBOX / TPOD

    @Test
    public void tboxReadoutsDepthPopAutoHideAndKeel() {
        app = demo("tbox_btn");
        Object lay = layout(app);
        // The 1200 ms idle lets the TBOX readouts fill in.
        app.idle(1200);
        assertTrue(app.text("depth_txt"), app.text("depth_txt").matches("\\d+\\.\\dM"));
        assertTrue(app.text("temp_txt"), app.text("temp_txt").matches("\\d+\\.\\d℃"));
        assertEquals("70%", app.text("voltage_txt"));
        assertEquals("12.6v", app.text("voltages_txt"));
        assertNotNull(((ImageView) app.find("wifi_img")).getDrawable());
        assertEquals("20°", app.text("frequency_txt"));

        app.tap("depth_img_btn");
        pop(lay, "mDepthPop", "depth_add").performClick();
        pop(lay, "mDepthPop", "depth_add").performClick();
        // Two depth_add clicks from the value 0 set in setUp give option 11 the value 2, shown as
        // 2M on the popup bar.
        assertEquals(2, NDK.menuOption(2, 11, 0));
        assertEquals("2M", get(pop(lay, "mDepthPop", "seek_bar"), "sText"));
        app.tap("depth_img_btn");
        assertFalse(popShowing(lay, "mDepthPop"));

        // After 7 s without a touch the controls hide; the tap below goes to SonarView directly.
        app.idle(7000);
        assertEquals("controls hidden", View.GONE, app.find("setting_btn").getVisibility());
        assertEquals("readouts stay", View.VISIBLE, app.find("depth_txt").getVisibility());
        SonarView sv = child((ViewGroup) app.find("big_layout"), SonarView.class);
        sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        app.idle(600);
        assertEquals("a tap shows them", View.VISIBLE, app.find("setting_btn").getVisibility());

        // Written before the menu opens so the keel list is built in feet, where index i shows (i
        // - 90) / 10 Ft: 0 gives -9.0Ft, 90 gives Off, 100 gives 1.0Ft.
        NDK.menuOption(4, 7, 2);
        NDK.menuOption(4, 14, 90);
        app.tap("setting_btn").tap("advanced_tag");
        assertEquals("keel zero in feet is Off", "Off", barText(app, "keel_offset_seekbar"));
        assertEquals("-9.0Ft", keelAt(app, 0));
        drag(app, (PSeekBar) app.find("keel_offset_seekbar"), 100, 189);
        assertEquals(100, NDK.menuOption(2, 14, 0));
        assertEquals("1.0Ft", barText(app, "keel_offset_seekbar"));
        // mGroupFlags is read by reflection; after the drag ends the bit must be clear, or the
        // menu could no longer scroll.
        int flags = (int) get(app.find("menu_layout"), "mGroupFlags");
        assertEquals("menu scroll not left locked", 0, flags & 0x80000); // FLAG_DISALLOW_INTERCEPT
        // Option 7 back to 0 before the menu opens again, so the list is in metres, where index 30
        // is Off.
        NDK.menuOption(4, 7, 0);
        app.tap("close_btn").tap("setting_btn").tap("advanced_tag");
        assertEquals("Off", keelAt(app, 30));
    }

    @Test
    public void tpodShowsFixedBeamAngleAndKeelDisabled() {
        app = demo("tpod_btn");
        assertEquals("30°", app.text("frequency_txt"));
        app.tap("frequency_btn");
        assertEquals("30°", app.text("frequency_txt"));
        app.tap("setting_btn").tap("setting_tag");
        assertEquals("125Khz(30°)", barText(app, "frequency_model"));
        app.tap("advanced_tag");
        // bEnable is the bar's own enabled flag, read by reflection rather than through isEnabled.
        assertFalse((boolean) get(app.find("keel_offset_seekbar"), "bEnable"));
    }

    // ---------------------------------------------------------------- BT

    @Test
    public void btSceneButtonsPlayPauseHelpAndMaster() {
        app = demo("bt_btn");
        ViewGroup big = (ViewGroup) app.find("big_layout");
        assertEquals("Master", app.text("master_txt"));
        app.tap("sonar_cj_btn");
        assertTrue(big.getChildAt(big.getChildCount() - 1) instanceof FishIconView);
        assertEquals(R.drawable.sonar_cj_d, app.icon("sonar_cj_btn"));
        app.tap("sonar_data_btn");
        assertTrue(big.getChildAt(big.getChildCount() - 1) instanceof SonarView);

        assertEquals(R.drawable.sonar_play, app.icon("sonar_play_btn"));
        app.tap("sonar_play_btn");
        // Play sets the engine's lock state to 1 and swaps the icon to pause; a second tap swaps
        // it back.
        assertEquals(1, NDK.getLockState());
        assertEquals(R.drawable.sonar_pause, app.icon("sonar_play_btn"));
        app.tap("sonar_play_btn");
        assertEquals(R.drawable.sonar_play, app.icon("sonar_play_btn"));

        app.tap("sonar_help_btn");
        assertEquals("HelpDialog", app.dialog().getClass().getSimpleName());
        assertEquals(app.current.getString(R.string.help_dlg_title), app.text("help_title"));
        app.tap("close_btn");
        assertNull(app.dialog());
    }

    @Test
    public void btFishToggleAndMenuChoiceShowOnIcon() {
        // Option 4 is set to 0 before launch so the fish button starts with the off icon.
        NDK.menuOption(4, 4, 0);
        app = demo("bt_btn");
        assertEquals(R.drawable.fish_off_btn, app.icon("fish_btn"));
        app.tap("fish_btn");
        assertEquals(R.drawable.fish_on_btn, app.icon("fish_btn"));
        assertNotEquals(0, NDK.menuOption(2, 4, 0));
        app.tap("fish_btn");
        assertEquals(0, NDK.menuOption(2, 4, 0));
        assertEquals(R.drawable.fish_off_btn, app.icon("fish_btn"));
        // Fish symbols switched on from the menu must also change the toolbar icon once the menu
        // closes.
        app.tap("setting_btn").tap("setting_tag").tap("fish_icon_on_off").tap("close_btn");
        assertEquals("fish symbols on shows on", R.drawable.fish_on_btn, app.icon("fish_btn"));
    }
}
