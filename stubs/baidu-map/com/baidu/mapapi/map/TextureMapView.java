package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's TextureMapView: a plain map view. It paints a solid background
 * (lighter for the normal map, dark green for satellite) and the 256-pixel tile grid, turned with
 * the map, then the markers and lines added to its BaiduMap. A drag pans the map (status change
 * start/change/finish); a tap reports onMapClick with the lat/lon under the finger. Every touch it
 * gets goes to the OnMapTouchListener.
 */
public class TextureMapView extends View {
    private final BaiduMap mMap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int nSlop;
    private float nDownX, nDownY, nLastX, nLastY;
    private boolean bDrag;

    /**
     * Unlike the SDK view, this one ignores the options, such as an initial map status or gesture
     * switches.
     */
    public TextureMapView(Context context, BaiduMapOptions options) {
        super(context);
        mMap = new BaiduMap(this);
        nSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public BaiduMap getMap() {
        return mMap;
    }

    public void onDestroy() {
        mMap.mOverlays.clear();
        mMap.mClickListener = null;
        mMap.mStatusListener = null;
        mMap.mTouchListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        boolean sat = mMap.getMapType() == BaiduMap.MAP_TYPE_SATELLITE;
        canvas.drawColor(sat ? 0xFF2E4A35 : 0xFFF3F0E8);
        // grid of tile borders, turned with the map
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1);
        mPaint.setColor(sat ? 0x66FFFFFF : 0xFFCFC8B8);
        LatLng c = mMap.getMapStatus().target;
        double[] cw = mMap.toWorld(c.latitude, c.longitude);
        float r = (float) Math.hypot(w, h) / 2 + 1;
        canvas.save();
        canvas.rotate(-mMap.getRotate(), w / 2f, h / 2f);
        for (double x = Math.floor((cw[0] - r) / 256) * 256; x <= cw[0] + r; x += 256) {
            float sx = (float) (w / 2.0 + x - cw[0]);
            canvas.drawLine(sx, h / 2f - r, sx, h / 2f + r, mPaint);
        }
        for (double y = Math.floor((cw[1] - r) / 256) * 256; y <= cw[1] + r; y += 256) {
            float sy = (float) (h / 2.0 + y - cw[1]);
            canvas.drawLine(w / 2f - r, sy, w / 2f + r, sy, mPaint);
        }
        canvas.restore();

        for (Overlay o : mMap.mOverlays) {
            if (o instanceof Polyline) {
                Polyline p = (Polyline) o;
                if (p.mPoints == null || p.mPoints.size() < 2) {
                    continue;
                }
                Path path = new Path();
                for (int i = 0; i < p.mPoints.size(); i++) {
                    double[] s = mMap.toScreen(p.mPoints.get(i).latitude, p.mPoints.get(i).longitude);
                    if (i == 0) {
                        path.moveTo((float) s[0], (float) s[1]);
                    } else {
                        path.lineTo((float) s[0], (float) s[1]);
                    }
                }
                mPaint.setColor(p.nColor);
                mPaint.setStrokeWidth(p.nWidth);
                canvas.drawPath(path, mPaint);
            } else if (o instanceof Marker) {
                Marker m = (Marker) o;
                Bitmap b = m.mIcon == null ? null : m.mIcon.getBitmap(getResources());
                if (m.mPosition == null || b == null) {
                    continue;
                }
                double[] s = mMap.toScreen(m.mPosition.latitude, m.mPosition.longitude);
                canvas.save();
                canvas.translate((float) s[0], (float) s[1]);
                canvas.rotate(-(m.nRotate + (m.bFlat ? mMap.getRotate() : 0)));
                canvas.drawBitmap(b, -b.getWidth() * m.nAnchorX, -b.getHeight() * m.nAnchorY, null);
                canvas.restore();
            }
        }
    }

    /**
     * Only one-finger drags pan here, unlike the SDK map, which also zooms on pinch and double tap
     * and turns with two fingers.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMap.mTouchListener != null) {
            mMap.mTouchListener.onTouch(event);
        }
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
                    if (mMap.mStatusListener != null) {
                        mMap.mStatusListener.onMapStatusChangeStart(mMap.getMapStatus(),
                                BaiduMap.OnMapStatusChangeListener.REASON_GESTURE);
                    }
                }
                if (bDrag) {
                    LatLng c = mMap.fromScreen(getWidth() / 2.0 - (x - nLastX), getHeight() / 2.0 - (y - nLastY));
                    mMap.setCentre(c.latitude, c.longitude);
                    nLastX = x;
                    nLastY = y;
                    invalidate();
                    if (mMap.mStatusListener != null) {
                        mMap.mStatusListener.onMapStatusChange(mMap.getMapStatus());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (bDrag) {
                    if (mMap.mStatusListener != null) {
                        mMap.mStatusListener.onMapStatusChangeFinish(mMap.getMapStatus());
                    }
                } else if (mMap.mClickListener != null) {
                    mMap.mClickListener.onMapClick(mMap.fromScreen(x, y));
                }
                bDrag = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (bDrag && mMap.mStatusListener != null) {
                    mMap.mStatusListener.onMapStatusChangeFinish(mMap.getMapStatus());
                }
                bDrag = false;
                break;
        }
        return true;
    }
}
