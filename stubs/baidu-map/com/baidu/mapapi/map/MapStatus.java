package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's MapStatus: centre, zoom and rotation (degrees clockwise from
 * north to the top of the screen). A status built with the Builder leaves unset parts as null/NaN,
 * and applying it keeps the map's current value for those.
 */
public class MapStatus {
    public final float rotate;
    public final LatLng target;
    public final float zoom;

    MapStatus(float rotate, LatLng target, float zoom) {
        this.rotate = rotate;
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {
        private float nRotate = Float.NaN;
        private LatLng mTarget;
        private float nZoom = Float.NaN;

        public Builder rotate(float rotate) {
            nRotate = rotate;
            return this;
        }

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public Builder zoom(float zoom) {
            nZoom = zoom;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(nRotate, mTarget, nZoom);
        }
    }
}
