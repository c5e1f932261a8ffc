package com.baidu.mapapi.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stand-in for the Baidu map SDK's BitmapDescriptor: a marker icon, from a bitmap or a drawable
 * resource (decoded when first drawn).
 */
public class BitmapDescriptor {
    private Bitmap mBitmap;
    private final int nResId;

    BitmapDescriptor(Bitmap bitmap, int resId) {
        mBitmap = bitmap;
        nResId = resId;
    }

    Bitmap getBitmap(Resources res) {
        if (mBitmap == null && nResId != 0) {
            mBitmap = BitmapFactory.decodeResource(res, nResId);
        }
        return mBitmap;
    }
}
