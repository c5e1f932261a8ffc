package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's MyLocationData: the phone's fix for the "my location" layer
 * (the callers build it but never hand it to the map).
 */
public class MyLocationData {
    public final double latitude;
    public final double longitude;
    public final float accuracy;

    MyLocationData(double latitude, double longitude, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }

    public static class Builder {
        private double nLat, nLon;
        private float nAccuracy;

        public Builder latitude(double lat) {
            nLat = lat;
            return this;
        }

        public Builder longitude(double lon) {
            nLon = lon;
            return this;
        }

        public Builder accuracy(float accuracy) {
            nAccuracy = accuracy;
            return this;
        }

        public MyLocationData build() {
            return new MyLocationData(nLat, nLon, nAccuracy);
        }
    }
}
