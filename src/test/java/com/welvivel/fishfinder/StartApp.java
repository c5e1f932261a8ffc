package com.welvivel.fishfinder;

import com.welvivel.fishfinder.tools.SharePreference;
import com.welvivel.fishfinder.ui.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): launches WelcomeActivity as Android would, follows it to the start
 * screen, then taps the view ids given in -Dtaps (comma separated; "back" presses Back, "wait"
 * lets 2 s pass), printing each screen and saving a screenshot under target/screens.
 * -Ddevice.ip, -Ddevice.port and -Dvideo.url point the app at the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartApp {
    @Test
    public void start() throws Exception {
        if (System.getProperty("device.ip") != null) AppDriver.setPref(SharePreference.DEVICE_IP_KEY, System.getProperty("device.ip"));
        if (System.getProperty("device.port") != null) AppDriver.setPref(SharePreference.DEVICE_PORT_KEY, Integer.parseInt(System.getProperty("device.port")));
        if (System.getProperty("video.url") != null) AppDriver.setPref(SharePreference.VIDEO_URL_KEY, System.getProperty("video.url"));
        AppDriver app = new AppDriver().start(WelcomeActivity.class);
        show(app, "welcome");
        app.idle(1500);
        show(app, app.current.getClass().getSimpleName());
        String taps = System.getProperty("taps", "");
        for (String tap : taps.split(",")) {
            tap = tap.trim();
            if (tap.isEmpty()) continue;
            if (tap.equals("back")) {
                app.current.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
                app.idle(200);
            } else if (tap.equals("wait")) {
                app.idle(2000);
            } else {
                app.tap(tap).idle(1000);
            }
            show(app, tap);
        }
    }

    private void show(AppDriver app, String name) throws Exception {
        System.out.println(app.dump());
        System.out.println("screenshot: " + app.screenshot(name));
    }
}
