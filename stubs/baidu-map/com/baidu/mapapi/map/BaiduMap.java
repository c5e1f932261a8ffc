/*
 * A plain in-memory map state: setMapStatus clamps zoom to 3–21, wraps rotation into [0, 360) and
 * longitude into [-180, 180), limits latitude to ±85.05, then calls the status listener
 * synchronously. Every change invalidates the owning TextureMapView, and fromScreen reverses the
 * rotation and offset applied by toScreen, so the two map points and pixels both ways at the same
 * zoom.
 */
package com.baidu.mapapi.map;

import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's BaiduMap: the state of one plain map (centre, zoom, rotation,
 * map type, overlays), Web Mercator projection with 256-pixel tiles, and the listeners that
 * TextureMapView reports taps, touches and status changes to. Rotation is in degrees clockwise
 * from north to the top of the screen.
 */
public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMapStatusChangeListener {
        int REASON_GESTURE = 1;
        int REASON_API = 2;

        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    private static final float MIN_ZOOM = 3f, MAX_ZOOM = 21f;

    private final TextureMapView mView;
    private double nLat, nLon;
    private float nZoom = 12f;
    private float nRotate;
    private int nMapType = MAP_TYPE_NORMAL;
    OnMapClickListener mClickListener;
    OnMapStatusChangeListener mStatusListener;
    OnMapTouchListener mTouchListener;
    final List<Overlay> mOverlays = new ArrayList<Overlay>();

    BaiduMap(TextureMapView view) {
        mView = view;
    }

    /**
     * Null while the view has no size yet (the map is not ready to project).
     */
    public Projection getProjection() {
        if (mView.getWidth() <= 0 || mView.getHeight() <= 0) {
            return null;
        }
        return new Projection(this);
    }

    public MapStatus getMapStatus() {
        return new MapStatus(nRotate, new LatLng(nLat, nLon), nZoom);
    }

    public int getMapType() {
        return nMapType;
    }

    public void setMapType(int type) {
        nMapType = type;
        invalidate();
    }

    public void setOnMapClickListener(OnMapClickListener l) {
        mClickListener = l;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener l) {
        mStatusListener = l;
    }

    public void setOnMapTouchListener(OnMapTouchListener l) {
        mTouchListener = l;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay o = options.create();
        o.mMap = this;
        mOverlays.add(o);
        invalidate();
        return o;
    }

    public void clear() {
        mOverlays.clear();
        invalidate();
    }

    /**
     * Applies the set parts of the status and reports start, change and finish to the listener.
     */
    public void setMapStatus(MapStatusUpdate update) {
        MapStatus s = update.mStatus;
        if (mStatusListener != null) {
            mStatusListener.onMapStatusChangeStart(getMapStatus(), OnMapStatusChangeListener.REASON_API);
        }
        if (s.target != null) {
            setCentre(s.target.latitude, s.target.longitude);
        }
        if (!Float.isNaN(s.zoom)) {
            nZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, s.zoom));
        }
        if (!Float.isNaN(s.rotate)) {
            nRotate = ((s.rotate % 360) + 360) % 360;
        }
        invalidate();
        if (mStatusListener != null) {
            mStatusListener.onMapStatusChange(getMapStatus());
            mStatusListener.onMapStatusChangeFinish(getMapStatus());
        }
    }

    void setCentre(double lat, double lon) {
        nLat = Math.max(-85.05, Math.min(85.05, lat));
        nLon = ((lon + 180) % 360 + 360) % 360 - 180;
    }

    void invalidate() {
        mView.invalidate();
    }

    float getRotate() {
        return nRotate;
    }

    // Web Mercator world pixels at the current zoom
    double[] toWorld(double lat, double lon) {
        double size = 256 * Math.pow(2, nZoom);
        double s = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, lat))));
        double x = (lon + 180) / 360 * size;
        double y = (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size;
        return new double[]{x, y};
    }

    double[] toScreen(double lat, double lon) {
        double[] c = toWorld(nLat, nLon);
        double[] p = toWorld(lat, lon);
        double dx = p[0] - c[0], dy = p[1] - c[1];
        double r = Math.toRadians(nRotate);
        double sx = dx * Math.cos(r) + dy * Math.sin(r);
        double sy = -dx * Math.sin(r) + dy * Math.cos(r);
        return new double[]{mView.getWidth() / 2.0 + sx, mView.getHeight() / 2.0 + sy};
    }

    LatLng fromScreen(double x, double y) {
        double sx = x - mView.getWidth() / 2.0, sy = y - mView.getHeight() / 2.0;
        double r = Math.toRadians(nRotate);
        double dx = sx * Math.cos(r) - sy * Math.sin(r);
        double dy = sx * Math.sin(r) + sy * Math.cos(r);
        double[] c = toWorld(nLat, nLon);
        double size = 256 * Math.pow(2, nZoom);
        double wx = c[0] + dx, wy = c[1] + dy;
        double lon = wx / size * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new LatLng(lat, lon);
    }
}
