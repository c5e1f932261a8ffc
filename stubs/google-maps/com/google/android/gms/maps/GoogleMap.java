/*
 * Keeps the camera as plain fields and works out screen positions with its own Web Mercator maths
 * on 256-pixel tiles, where the SDK renders a real map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Google Maps SDK's GoogleMap: the camera (centre, zoom, bearing) and map type of
 * one plain map, Web Mercator projection with 256-pixel tiles, and the click and camera-move
 * listeners that MapView and moveCamera report to.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    private final MapView mView;
    private final UiSettings mUiSettings = new UiSettings();
    private double nLat, nLon;
    private float nZoom = 12f, nBearing;
    private int nMapType = MAP_TYPE_NORMAL;
    OnMapClickListener mClickListener;
    OnCameraMoveListener mMoveListener;

    GoogleMap(MapView view) {
        mView = view;
    }

    /**
     * Null while the view has no size yet.
     */
    public Projection getProjection() {
        if (mView.getWidth() <= 0 || mView.getHeight() <= 0) {
            return null;
        }
        return new Projection(this);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(new LatLng(nLat, nLon), nZoom, nBearing);
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition p = update.mPosition;
        setCentre(p.target.latitude, p.target.longitude);
        nZoom = Math.max(2f, Math.min(21f, p.zoom));
        nBearing = ((p.bearing % 360) + 360) % 360;
        moved();
    }

    public int getMapType() {
        return nMapType;
    }

    /**
     * Any int is stored; MapView paints MAP_TYPE_SATELLITE dark and every other value like normal,
     * while the SDK also shows terrain, hybrid and an empty map for its other types.
     */
    public void setMapType(int type) {
        nMapType = type;
        mView.invalidate();
    }

    public void setOnMapClickListener(OnMapClickListener l) {
        mClickListener = l;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener l) {
        mMoveListener = l;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    void setCentre(double lat, double lon) {
        nLat = Math.max(-85.05, Math.min(85.05, lat));
        nLon = ((lon + 180) % 360 + 360) % 360 - 180;
    }

    void moved() {
        mView.invalidate();
        if (mMoveListener != null) {
            mMoveListener.onCameraMove();
        }
    }

    private double[] toWorld(double lat, double lon) {
        double size = 256 * Math.pow(2, nZoom);
        double s = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, lat))));
        return new double[]{(lon + 180) / 360 * size, (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size};
    }

    double[] toScreen(double lat, double lon) {
        double[] c = toWorld(nLat, nLon);
        double[] p = toWorld(lat, lon);
        double dx = p[0] - c[0], dy = p[1] - c[1];
        double r = Math.toRadians(nBearing);
        return new double[]{mView.getWidth() / 2.0 + dx * Math.cos(r) + dy * Math.sin(r),
                mView.getHeight() / 2.0 - dx * Math.sin(r) + dy * Math.cos(r)};
    }

    LatLng fromScreen(double x, double y) {
        double sx = x - mView.getWidth() / 2.0, sy = y - mView.getHeight() / 2.0;
        double r = Math.toRadians(nBearing);
        double[] c = toWorld(nLat, nLon);
        double size = 256 * Math.pow(2, nZoom);
        double wx = c[0] + sx * Math.cos(r) - sy * Math.sin(r);
        double wy = c[1] + sx * Math.sin(r) + sy * Math.cos(r);
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size)))), wx / size * 360 - 180);
    }

    // the centre in world pixels, for the grid MapView paints
    double[] centreWorld() {
        return toWorld(nLat, nLon);
    }

    float getBearing() {
        return nBearing;
    }
}
