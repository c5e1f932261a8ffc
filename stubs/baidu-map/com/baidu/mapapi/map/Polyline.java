package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

/**
 * Stand-in for the Baidu map SDK's Polyline: a line through the given points.
 */
public class Polyline extends Overlay {
    List<LatLng> mPoints;
    int nWidth = 5;
    int nColor = 0xFF000000;
}
