package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's PolylineOptions.
 */
public class PolylineOptions extends OverlayOptions {
    private int nWidth = 5;
    private int nColor = 0xFF000000;
    private List<LatLng> mPoints = new ArrayList<LatLng>();

    public PolylineOptions width(int width) {
        nWidth = width;
        return this;
    }

    public PolylineOptions color(int color) {
        nColor = color;
        return this;
    }

    /**
     * The SDK throws IllegalArgumentException for fewer than two points; this stub keeps such a
     * line and never draws it.
     */
    public PolylineOptions points(List<LatLng> points) {
        mPoints = new ArrayList<LatLng>(points);
        return this;
    }

    @Override
    Overlay create() {
        Polyline p = new Polyline();
        p.nWidth = nWidth;
        p.nColor = nColor;
        p.mPoints = mPoints;
        return p;
    }
}
