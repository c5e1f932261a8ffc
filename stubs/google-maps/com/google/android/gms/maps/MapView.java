/*
 * Paints a solid background and a tile grid in place of the SDK's map imagery, and handles only
 * one-finger pans and taps: there is no pinch zoom or rotation gesture, and touch handling never
 * reads UiSettings.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's MapView: a plain map view. After onCreate it hands its
 * GoogleMap to every getMapAsync callback (posted on the main looper, in order). It paints a solid
 * background (light for normal, dark green for satellite) and the 256-pixel tile grid turned by the
 * bearing. A drag pans the map (onCameraMove for every step); a tap reports onMapClick with the
 * lat/lon under the finger.
 */
public class MapView extends FrameLayout {
    private final GoogleMap mMap;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mWaiting = new ArrayList<OnMapReadyCallback>();
    private final Paint mPaint = new Paint();
    private final int nSlop;
    private boolean bCreated;
    private float nDownX, nDownY, nLastX, nLastY;
    private boolean bDrag;

    public MapView(Context context) {
        super(context);
        mMap = new GoogleMap(this);
        nSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mWaiting.add(callback);
        if (bCreated) {
            deliver();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        bCreated = true;
        deliver();
    }

    /**
     * Empty here, while in the SDK the lifecycle calls forwarded to MapView resume and pause the
     * map's rendering.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        bCreated = false;
        mWaiting.clear();
        mMap.mClickListener = null;
        mMap.mMoveListener = null;
    }

    private void deliver() {
        final List<OnMapReadyCallback> list = new ArrayList<OnMapReadyCallback>(mWaiting);
        mWaiting.clear();
        for (final OnMapReadyCallback cb : list) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (bCreated) {
                        cb.onMapReady(mMap);
                    }
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        boolean sat = mMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE;
        canvas.drawColor(sat ? 0xFF203D2A : 0xFFEDEAE2);
        mPaint.setStrokeWidth(1);
        mPaint.setColor(sat ? 0x55FFFFFF : 0xFFC9C3B5);
        double[] cw = mMap.centreWorld();
        float r = (float) Math.hypot(w, h) / 2 + 1;
        canvas.save();
        canvas.rotate(-mMap.getBearing(), w / 2f, h / 2f);
        for (double x = Math.floor((cw[0] - r) / 256) * 256; x <= cw[0] + r; x += 256) {
            float sx = (float) (w / 2.0 + x - cw[0]);
            canvas.drawLine(sx, h / 2f - r, sx, h / 2f + r, mPaint);
        }
        for (double y = Math.floor((cw[1] - r) / 256) * 256; y <= cw[1] + r; y += 256) {
            float sy = (float) (h / 2.0 + y - cw[1]);
            canvas.drawLine(w / 2f - r, sy, w / 2f + r, sy, mPaint);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                nDownX = nLastX = x;
                nDownY = nLastY = y;
                bDrag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!bDrag && Math.hypot(x - nDownX, y - nDownY) > nSlop) {
                    bDrag = true;
                }
                if (bDrag) {
                    LatLng c = mMap.fromScreen(getWidth() / 2.0 - (x - nLastX), getHeight() / 2.0 - (y - nLastY));
                    mMap.setCentre(c.latitude, c.longitude);
                    nLastX = x;
                    nLastY = y;
                    mMap.moved();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!bDrag && mMap.mClickListener != null) {
                    mMap.mClickListener.onMapClick(mMap.fromScreen(x, y));
                }
                bDrag = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                bDrag = false;
                break;
        }
        return true;
    }
}
