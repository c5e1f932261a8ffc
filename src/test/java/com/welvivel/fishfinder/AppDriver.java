package com.welvivel.fishfinder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app the way Android does on Robolectric: builds the launcher activity, lets the main
 * looper run, builds each activity the app starts, taps views by id name and dumps or saves
 * what a screen shows.
 */
public class AppDriver {
    public Activity current;
    public ActivityController<? extends Activity> controller;
    private int nShot = 0;

    /** Stores a setting the way SharePreference does (file "info"). */
    public static void setPref(String key, Object value) {
        android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences("info", Context.MODE_PRIVATE).edit();
        if (value instanceof Integer) e.putInt(key, (Integer) value);
        else e.putString(key, String.valueOf(value));
        e.commit();
    }

    /**
     * Drops the app's singletons so a test starts like a fresh process (Robolectric keeps static
     * state between tests of one JVM). ConfigInfo's statics are not reset.
     */
    public static void reset() {
        com.welvivel.fishfinder.ndk.FishService.getOb().exit();
        String[] names = {"tools.SharePreference.instance", "tools.UINotice.instance", "tools.HandlerMg.instance",
                "tools.LanguageMg.instance", "tools.GpsManager.instance", "tools.NumImgMg.instance", "ndk.FishService.instance",
                "map.MapManager.instance", "db.DB.instance", "net.bt.BtMg.instance", "net.wifi.WifiMg.instance",
                "tools.ContextUtil.mContext", "tools.ContextUtil.mCurrentActivity"};
        try {
            for (String n : names) {
                int dot = n.lastIndexOf('.');
                java.lang.reflect.Field f = Class.forName("com.welvivel.fishfinder." + n.substring(0, dot)).getDeclaredField(n.substring(dot + 1));
                f.setAccessible(true);
                f.set(null, null);
            }
            java.lang.reflect.Field f = Class.forName("com.ivt.bluetooth.ibridge.BluetoothIBridgeAdapter").getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public AppDriver start(Class<? extends Activity> launcher) {
        controller = Robolectric.buildActivity(launcher).setup();
        current = controller.get();
        return this;
    }

    /** Lets the main looper run for ms, following any activity the app starts meanwhile. */
    public AppDriver idle(long ms) {
        long step = Math.min(ms, 50);
        for (long t = 0; t < ms; t += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            follow();
        }
        return this;
    }

    /** Builds the next activity the current one started, as the host would. */
    public boolean follow() {
        Intent next = shadowOf(current).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return false;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            if (!current.isFinishing()) controller.pause().stop();
            controller = Robolectric.buildActivity(c, next).setup();
            current = controller.get();
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** The view with that id name in the latest showing dialog, else in the current activity. */
    public View find(String idName) {
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        Dialog d = dialog();
        if (d != null) {
            View v = d.getWindow().getDecorView().findViewById(id);
            if (v != null) return v;
        }
        return current.getWindow().getDecorView().findViewById(id);
    }

    /** The latest dialog showing over the current activity, or null. */
    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        Context c = d.getContext();
        while (c instanceof android.content.ContextWrapper && c != current) c = ((android.content.ContextWrapper) c).getBaseContext();
        return c == current ? d : null;
    }

    /** Accepts the user agreement as a user does: Connect device opens it, Agree stores it. */
    public AppDriver agree() {
        return tap("devices_btn").tap("agree_btn");
    }

    public AppDriver tap(String idName) {
        View v = find(idName);
        if (v == null) throw new IllegalStateException("no view " + idName + " on " + current.getClass().getSimpleName());
        v.performClick();
        return idle(100);
    }

    /** Prints the activity, the texts of its visible views and of a showing dialog. */
    public String dump() {
        StringBuilder sb = new StringBuilder("== " + current.getClass().getSimpleName() + "\n");
        texts(current.getWindow().getDecorView(), sb);
        Dialog d = dialog();
        if (d != null) {
            sb.append("== dialog ").append(d.getClass().getSimpleName()).append("\n");
            texts(d.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String name = (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
            sb.append("  ").append(name).append(": ").append(((TextView) v).getText()).append("\n");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** Saves the screen (and a showing dialog) as PNG under target/screens. */
    public File screenshot(String name) throws Exception {
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        View root = current.getWindow().getDecorView();
        Dialog d = dialog();
        if (d != null) root = d.getWindow().getDecorView();
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File f = new File(dir, String.format("%02d-%s.png", ++nShot, name));
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /**
     * Back to an earlier activity after the current one finished, as the host does: the finished
     * one is destroyed and the earlier one (its controller kept by the caller) restarts and resumes.
     */
    public AppDriver returnTo(ActivityController<? extends Activity> back) {
        if (current.isFinishing()) controller.pause().stop().destroy();
        controller = back;
        current = back.get();
        back.restart().resume();
        return idle(100);
    }

    // ---------------------------------------------------------------- shared by the tests

    /** The start screen after the splash, as the README's start opens it. */
    public static AppDriver launch() {
        return new AppDriver().start(com.welvivel.fishfinder.ui.WelcomeActivity.class).idle(1500);
    }

    /** Start screen, agreement, fish finding against the device at 127.0.0.1:port, up to MainActivity. */
    public static AppDriver connect(int port) {
        setPref(com.welvivel.fishfinder.tools.SharePreference.DEVICE_IP_KEY, "127.0.0.1");
        setPref(com.welvivel.fishfinder.tools.SharePreference.DEVICE_PORT_KEY, port);
        AppDriver app = launch().agree().tap("devices_btn");
        return app.waitFor("MainActivity", 10000, () -> app.current instanceof com.welvivel.fishfinder.ui.MainActivity);
    }

    /** From the start screen: Demo, the device button, on to MainActivity. */
    public AppDriver demo(String devBtn) {
        tap("demo_btn").tap(devBtn).idle(1500);
        if (!(current instanceof com.welvivel.fishfinder.ui.MainActivity)) throw new AssertionError("demo " + devBtn + ": " + dump());
        return this;
    }

    /** Picks an entry of ModelPop (model_btn), the big view switch; the caller lets the looper run. */
    public AppDriver model(String entry) {
        tap("model_btn");
        View pop = get(get(current, "mModelPop"), "view");
        pop.findViewById(id(entry)).performClick();
        return this;
    }

    public int id(String idName) {
        return current.getResources().getIdentifier(idName, "id", current.getPackageName());
    }

    public String text(String idName) {
        return ((TextView) find(idName)).getText().toString();
    }

    /** Sends one touch event to v at (x, y) in its own coordinates. */
    public AppDriver touch(View v, int action, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        return idle(20);
    }

    /** 20 ms of real time pass for the worker threads, then 20 ms of the main looper: never faster than real time. */
    public AppDriver realIdle() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return idle(20);
    }

    /** Lets real time and the main looper pass together until ok holds; false after ms of real time. */
    public boolean until(long ms, java.util.function.BooleanSupplier ok) {
        long end = System.currentTimeMillis() + ms;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            realIdle();
        }
        return true;
    }

    public AppDriver waitFor(String what, long ms, java.util.function.BooleanSupplier ok) {
        if (!until(ms, ok)) throw new AssertionError("timed out: " + what);
        return this;
    }

    /** A field of o, declared in its class or a superclass. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no field " + name);
    }

    /** The first child of g that is a c. */
    public static <T extends View> T child(ViewGroup g, Class<T> c) {
        for (int i = 0; i < g.getChildCount(); i++)
            if (c.isInstance(g.getChildAt(i))) return c.cast(g.getChildAt(i));
        return null;
    }

    /** The drawable resource the ImageView with that id name shows. */
    public int icon(String idName) {
        return res(((android.widget.ImageView) find(idName)).getDrawable());
    }

    /** The drawable resource d was made from. */
    public static int res(android.graphics.drawable.Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }
}
