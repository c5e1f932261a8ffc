package com.welvivel.fishfinder.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * The application context, the current activity and the screen size. setCurrentActivity also
 * sets the context, so it must be called before the first SharePreference.getOb().
 */
public class ContextUtil {
    private static Context mContext;
    private static Activity mCurrentActivity;

    public static Context getContext() {
        return mContext;
    }

    public static Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
        if (activity != null) {
            mContext = activity.getApplicationContext();
        }
    }

    private static DisplayMetrics getMetrics() {
        Context c = mCurrentActivity != null ? mCurrentActivity : mContext;
        return c.getResources().getDisplayMetrics();
    }

    /**
     * Screen width in px for the current orientation.
     */
    public static int getWidth() {
        return getMetrics().widthPixels;
    }

    public static int getHeight() {
        return getMetrics().heightPixels;
    }

    /**
     * Default text size (14sp) in px.
     */
    public static float getFontSize() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getMetrics());
    }

    /**
     * Pixel height of a line of text of that size.
     */
    public static int getFontHeight(int textSize) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (int) Math.ceil(fm.descent - fm.ascent);
    }
}
