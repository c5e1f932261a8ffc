package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's CameraPosition: centre, zoom and bearing (degrees clockwise
 * from north to the top of the screen).
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float bearing;

    /**
     * Bearing is kept as given and tilt is absent; the Maps SDK takes tilt and normalizes bearing
     * to [0, 360).
     */
    public CameraPosition(LatLng target, float zoom, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
    }

    public static final class Builder {
        private LatLng mTarget = new LatLng(0, 0);
        private float nZoom, nBearing;

        public Builder() {
        }

        public Builder(CameraPosition p) {
            mTarget = p.target;
            nZoom = p.zoom;
            nBearing = p.bearing;
        }

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public Builder zoom(float zoom) {
            nZoom = zoom;
            return this;
        }

        public Builder bearing(float bearing) {
            nBearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(mTarget, nZoom, nBearing);
        }
    }
}
