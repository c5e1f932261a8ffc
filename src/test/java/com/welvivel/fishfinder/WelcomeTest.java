package com.welvivel.fishfinder;

import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.tools.SharePreference;
import com.welvivel.fishfinder.ui.ProductActivity;
import com.welvivel.fishfinder.ui.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

import static org.junit.Assert.*;

/** The splash hands over to the start screen; the language comes from the system locale on the first run only. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class WelcomeTest {
    private Locale mOld;

    @Before
    public void setUp() {
        mOld = Locale.getDefault();
        AppDriver.reset();
        ConfigInfo.nLanCurrentId = 0;
    }

    @After
    public void tearDown() {
        Locale.setDefault(mOld);
    }

    /** First run: after the splash delay ProductActivity shows its buttons in the system's language (French, id 3), kept as language_key. */
    @Test
    public void splashOpensStartScreenInSystemLanguage() {
        Locale.setDefault(Locale.FRENCH);
        AppDriver app = new AppDriver().start(WelcomeActivity.class);
        app.idle(1000);
        assertTrue(app.current instanceof WelcomeActivity);
        app.idle(500);
        assertTrue(app.current instanceof ProductActivity);
        assertEquals(3, ConfigInfo.nLanCurrentId);
        assertEquals(3, SharePreference.getOb().getIntConfig(SharePreference.LAN_KEY, -1));
        assertEquals(1, SharePreference.getOb().getIntConfig(SharePreference.SHOW_FRIST_LAN_KEY, 0));
        String fishFinding = app.current.getResources().getString(R.string.fish_finding);
        assertEquals(fishFinding, app.text("devices_btn"));
        assertTrue(app.text("demo_btn").length() > 0);
        assertNotNull(app.find("net_setting_btn"));
    }

    /** Later runs keep the chosen language (Chinese, id 1) whatever the system locale; a splash stopped before its delay opens nothing. */
    @Test
    public void laterRunKeepsChosenLanguage() {
        AppDriver.setPref(SharePreference.SHOW_FRIST_LAN_KEY, 1);
        AppDriver.setPref(SharePreference.LAN_KEY, 1);
        Locale.setDefault(Locale.GERMAN);
        AppDriver app = new AppDriver().start(WelcomeActivity.class);
        app.idle(1500);
        assertTrue(app.current instanceof ProductActivity);
        assertEquals(1, ConfigInfo.nLanCurrentId);
        assertEquals(1, SharePreference.getOb().getIntConfig(SharePreference.LAN_KEY, -1));

        AppDriver hidden = new AppDriver().start(WelcomeActivity.class);
        hidden.controller.pause().stop();
        hidden.idle(1500);
        assertTrue(hidden.current instanceof WelcomeActivity);
    }
}
