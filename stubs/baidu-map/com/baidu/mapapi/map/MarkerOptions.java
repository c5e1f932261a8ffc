package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's MarkerOptions.
 */
public class MarkerOptions extends OverlayOptions {
    private final Marker mMarker = new Marker();

    /**
     * Unlike the SDK, which throws IllegalArgumentException, this stub keeps a null position, and
     * the view then skips the marker.
     */
    public MarkerOptions position(LatLng position) {
        mMarker.mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mMarker.mIcon = icon;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        mMarker.bFlat = flat;
        return this;
    }

    public MarkerOptions anchor(float x, float y) {
        mMarker.nAnchorX = x;
        mMarker.nAnchorY = y;
        return this;
    }

    public MarkerOptions rotate(float rotate) {
        mMarker.nRotate = rotate;
        return this;
    }

    @Override
    Overlay create() {
        Marker m = new Marker();
        m.mPosition = mMarker.mPosition;
        m.mIcon = mMarker.mIcon;
        m.bFlat = mMarker.bFlat;
        m.nAnchorX = mMarker.nAnchorX;
        m.nAnchorY = mMarker.nAnchorY;
        m.nRotate = mMarker.nRotate;
        return m;
    }
}
