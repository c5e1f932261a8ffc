package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's Overlay: something drawn on the map (Marker, Polyline).
 */
public class Overlay {
    BaiduMap mMap;

    void changed() {
        if (mMap != null) {
            mMap.invalidate();
        }
    }
}
