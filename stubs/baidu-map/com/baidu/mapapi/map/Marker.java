package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's Marker: an icon at a position, turned by rotate degrees
 * anticlockwise (a flat marker turns with the map).
 */
public class Marker extends Overlay {
    LatLng mPosition;
    BitmapDescriptor mIcon;
    float nRotate;
    float nAnchorX = 0.5f, nAnchorY = 1.0f;
    boolean bFlat;

    public void setPosition(LatLng position) {
        mPosition = position;
        changed();
    }

    public void setRotate(float rotate) {
        nRotate = rotate;
        changed();
    }
}
