/*
 * Static helpers that write debug and error messages to the Android log under one shared tag.
 */
package com.welvivel.fishfinder.view.video;

import android.util.Log;

public class Utils {
    static String TAG = "DONG_YUV";

    public static void LOGD(String msg) {
        Log.d(TAG, msg);
    }

    public static void LOGE(String msg) {
        Log.e(TAG, msg);
    }

}
