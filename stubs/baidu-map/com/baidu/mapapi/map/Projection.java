package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's Projection: lat/lon to pixels of the map view, for the
 * map's current centre, zoom and rotation.
 */
public class Projection {
    private final BaiduMap mMap;

    Projection(BaiduMap map) {
        mMap = map;
    }

    public Point toScreenLocation(LatLng ll) {
        double[] p = mMap.toScreen(ll.latitude, ll.longitude);
        return new Point((int) Math.round(p[0]), (int) Math.round(p[1]));
    }
}
