package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Google Maps SDK's Projection: lat/lon to pixels of the MapView.
 */
public final class Projection {
    private final GoogleMap mMap;

    Projection(GoogleMap map) {
        mMap = map;
    }

    public Point toScreenLocation(LatLng ll) {
        double[] p = mMap.toScreen(ll.latitude, ll.longitude);
        return new Point((int) Math.round(p[0]), (int) Math.round(p[1]));
    }
}
