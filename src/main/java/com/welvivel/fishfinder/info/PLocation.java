/*
 * Holds a latitude, longitude, accuracy and zoom level that can only be set through the
 * constructor. The no-argument form gives the no-fix marker with zero accuracy and zoom 16.
 */
package com.welvivel.fishfinder.info;

/**
 * The phone's position with the map zoom. Double.MIN_VALUE as latitude means no fix.
 */
public class PLocation {
    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative number, so a no-fix check
     * has to compare for equality with it.
     */
    private double nLatitude = Double.MIN_VALUE;
    private double nLongitude = Double.MIN_VALUE;
    private float nAccuracy = 0;
    private float nZoomLevel = 16.0f;

    public PLocation() {
    }

    public PLocation(double lat, double lon, float accuracy, float zoom) {
        nLatitude = lat;
        nLongitude = lon;
        nAccuracy = accuracy;
        nZoomLevel = zoom;
    }

    public double getLatitude() {
        return nLatitude;
    }

    public double getLongitude() {
        return nLongitude;
    }

    public float getAccuracy() {
        return nAccuracy;
    }

    public float getZoomLevel() {
        return nZoomLevel;
    }
}
