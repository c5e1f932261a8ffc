/*
 * Robolectric tests that drive the app from its start screen into the demo of each device type and
 * back. They check the ConfigInfo statics, the sonar layout chosen for the type, the readouts, and
 * that the sonar picture changes over looper time. setUp writes a disconnected demo state into
 * ConfigInfo before each test, and tearDown stops the FishService singleton. runDemo and exitDemo
 * run in pairs: exitDemo needs the start screen's controller, which is captured before runDemo
 * leaves that screen. demoButtonRules also checks that the demo button is ignored while a UDP
 * connect attempt to a silent local port is pending.
 */
package com.welvivel.fishfinder;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.welvivel.fishfinder.dialog.ConfirmDialog;
import com.welvivel.fishfinder.dialog.DevSelectDialog;
import com.welvivel.fishfinder.dialog.NetOpenDialog;
import com.welvivel.fishfinder.enums.EConnState;
import com.welvivel.fishfinder.enums.EConnType;
import com.welvivel.fishfinder.enums.EDevType;
import com.welvivel.fishfinder.enums.ESmallViewType;
import com.welvivel.fishfinder.enums.EViewType;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.SharePreference;
import com.welvivel.fishfinder.ui.MainActivity;
import com.welvivel.fishfinder.ui.OperHintActivity;
import com.welvivel.fishfinder.ui.ProductActivity;
import com.welvivel.fishfinder.view.sonar.SonarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.DatagramSocket;

import static com.welvivel.fishfinder.AppDriver.child;
import static com.welvivel.fishfinder.AppDriver.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The demo for each device type, from the start screen's demo button through
 * DevSelectDialog to MainActivity and back through the exit dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class DemoTest {

    @Before
    public void setUp() {
        // Runs before the assignments below, so these demo defaults are what the launched app
        // reads, whatever reset itself sets.
        AppDriver.reset();
        ConfigInfo.eConnType = EConnType.demo;
        ConfigInfo.eConnState = EConnState.disconnect;
        ConfigInfo.nDeviceType = EDevType.unknown;
        ConfigInfo.eDemoShowType = EDevType.SHIP;
        ConfigInfo.isMasterDevice = 0;
        ConfigInfo.mBigView = EViewType.sonar;
        ConfigInfo.mSmallStatus = ESmallViewType.hide;
        ConfigInfo.nFDConnDevId = -1;
    }

    @After
    public void tearDown() {
        // FishService is reached through getOb as a singleton, so it is stopped here after every
        // test, whatever point the test reached.
        com.welvivel.fishfinder.ndk.FishService.getOb().exit();
    }

    /**
     * The rest of the test relies on agree landing on ProductActivity, the screen that holds
     * demo_btn.
     */
    private AppDriver startScreen() {
        AppDriver app = AppDriver.launch().agree();
        assertTrue(app.current instanceof ProductActivity);
        return app;
    }

    /** One demo: device button, (SHIP, frist_use 0: the hint screen), MainActivity with moving sonar. */
    private void runDemo(AppDriver app, String btn, EDevType type, String layoutId, String layoutClass) {
        app.tap("demo_btn");
        assertTrue(app.dialog() instanceof DevSelectDialog);
        app.tap(btn);
        // Only SHIP passes through OperHintActivity here; skip_btn goes on to MainActivity.
        if (type == EDevType.SHIP) {
            assertTrue(app.current instanceof OperHintActivity);
            app.tap("skip_btn");
        }
        assertTrue(type + " reaches MainActivity", app.current instanceof MainActivity);
        assertSame(EConnType.demo, ConfigInfo.eConnType);
        assertSame(type, ConfigInfo.nDeviceType);
        assertSame(type, ConfigInfo.eDemoShowType);
        assertNotNull(type + " layout", app.find(layoutId));
        // mSonarView and mLayout are read by reflection through AppDriver.get. The simple class
        // name shows which sonar layout the type got, e.g. SonarSPLayout for both TBOX and TPOD.
        assertEquals(layoutClass, get(get(app.current, "mSonarView"), "mLayout").getClass().getSimpleName());

        SonarView sonar = child((ViewGroup) app.find("big_layout"), SonarView.class);
        assertNotNull(sonar);
        // 600 ms of looper time comes first. The bitmap is then copied, so the later sameAs
        // compares against a snapshot and not against whatever object mBitmap holds by then.
        app.idle(600);
        Bitmap first = ((Bitmap) get(sonar, "mBitmap")).copy(Bitmap.Config.ARGB_8888, false);
        // 1600 ms more, 2.2 s in all, passes the 2 s point at which a SHIP shows its hint dialog.
        app.idle(1600);
        // a SHIP shows its one-time operation hint 2 s in; the user closes it
        if (app.dialog() != null) app.tap("ok_btn");
        assertTrue(type + " frames arrive", (Boolean) get(sonar, "bHaveFrame"));
        assertFalse(type + " picture moves", first.sameAs((Bitmap) get(sonar, "mBitmap")));
        // "no sonar data" is drawn only while not connected
        assertSame(EConnState.connect, ConfigInfo.eConnState);
        // Demo values change, so only the pattern is checked: one decimal with a dot or a comma,
        // e.g. 12.3M or 18,5℃.
        assertTrue(app.text("depth_txt").matches("\\d+[.,]\\dM"));
        assertTrue(app.text("temp_txt").matches("\\d+[.,]\\d℃"));
        // Some layouts carry voltage_txt_b and others voltage_txt. The battery shows either a
        // percent such as 80% or a voltage such as 12.6v.
        String battery = app.find("voltage_txt_b") != null ? app.text("voltage_txt_b") : app.text("voltage_txt");
        assertTrue(type + " battery " + battery, battery.matches("\\d+%|\\d+[.,]\\dv"));
    }

    /** Back, then OK in the exit dialog; returns to the start screen kept in start. */
    private void exitDemo(AppDriver app, ActivityController<? extends Activity> start) {
        // Back goes straight to the activity's onKeyDown; 200 ms then lets the exit ConfirmDialog
        // appear.
        app.current.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.idle(200);
        assertTrue(app.dialog() instanceof ConfirmDialog);
        app.tap("ok_btn");
        assertTrue(app.current.isFinishing());
        // returnTo brings back the start screen's controller captured before runDemo, and
        // ContextUtil must point at that activity again.
        app.returnTo(start);
        assertSame(app.current, ContextUtil.getCurrentActivity());
        assertSame(EConnState.disconnect, ConfigInfo.eConnState);
        assertEquals("Demo", app.text("demo_btn"));
    }

    @Test
    public void demoRunsForEachDeviceTypeInTurn() throws Exception {
        AppDriver app = startScreen();
        // Each row holds the device button id, the type it selects, a view id that only its layout
        // has, and the expected sonar layout class name.
        Object[][] walk = {
                {"ship_btn", EDevType.SHIP, "orientation_btn", "SonarShipLayout"},
                {"tbox_btn", EDevType.TBOX, "voltages_txt", "SonarSPLayout"},
                {"tpod_btn", EDevType.TPOD, "voltages_txt", "SonarSPLayout"},
                {"bt_btn", EDevType.BT, "sonar_play_btn", "SonarBTLayout"}};
        for (Object[] w : walk) {
            // Captured on every pass, because app.controller moves on to MainActivity during
            // runDemo.
            ActivityController<? extends Activity> start = app.controller;
            runDemo(app, (String) w[0], (EDevType) w[1], (String) w[2], (String) w[3]);
            exitDemo(app, start);
        }
        // the start screen still opens the demo
        app.tap("demo_btn");
        assertTrue(app.dialog() instanceof DevSelectDialog);
    }

    @Test
    public void demoButtonRules() throws Exception {
        AppDriver app = startScreen();
        // a second tap while the dialog is open opens no second dialog; close dismisses it
        app.tap("demo_btn");
        Dialog d = app.dialog();
        app.tap("demo_btn");
        assertSame(d, app.dialog());
        // ShadowDialog lists every dialog shown. Exactly one DevSelectDialog shows that the second
        // tap opened no other.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(x -> x instanceof DevSelectDialog).count());
        app.tap("close_btn");
        assertFalse(d.isShowing());

        // while a connect attempt is pending the demo button does nothing
        int port;
        // A DatagramSocket with no port given binds a free local port. Once it is closed nothing
        // listens there, so the attempt below can only go unanswered.
        try (DatagramSocket s = new DatagramSocket()) {
            port = s.getLocalPort(); // a port nobody answers on
        }
        // The preferences point the app at UDP on that port before devices_btn starts the attempt.
        AppDriver.setPref("conn_type_key", EConnType.wifi_UDP.getValue());
        AppDriver.setPref(SharePreference.DEVICE_IP_KEY, "127.0.0.1");
        AppDriver.setPref(SharePreference.DEVICE_PORT_KEY, port);
        app.tap("devices_btn");
        assertEquals(View.VISIBLE, app.find("conn_progress").getVisibility());
        app.tap("demo_btn");
        assertNull(app.dialog());
        // the attempt times out: the network dialog opens and the demo button works again
        app.idle(6000);
        assertTrue(app.dialog() instanceof NetOpenDialog);
        app.tap("demo_btn");
        assertTrue(app.dialog() instanceof DevSelectDialog);
    }
}
