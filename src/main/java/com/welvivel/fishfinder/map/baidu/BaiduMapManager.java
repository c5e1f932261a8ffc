/*
 * Converts between GPS and Baidu coordinates in two stages: wgsToGcj adds a position-dependent
 * offset built from transformLat and transformLon, then a small polar rotation and scaling plus a
 * fixed offset gives BD-09. baiduConvertToGps undoes the polar step in closed form. wgsToGcj has
 * no direct inverse, so the reverse pass inverts it iteratively.
 */
package com.welvivel.fishfinder.map.baidu;

import com.baidu.mapapi.model.LatLng;

/**
 * GPS (WGS-84) <-> Baidu map (BD-09) coordinates, through GCJ-02, with the published formulas.
 * Outside China GCJ-02 equals WGS-84; the BD-09 shift applies everywhere.
 */
public class BaiduMapManager {
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    //WGS-84 -> BD-09
    public static LatLng gpsConvertToBaidu(LatLng gps) {
        double[] g = wgsToGcj(gps.latitude, gps.longitude);
        // wgsToGcj returns {lat, lon}, so x takes index 1 (longitude) and y takes index 0
        // (latitude).
        double x = g[1], y = g[0];
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
        return new LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }

    //BD-09 -> WGS-84 (GCJ-02 -> WGS-84 by a few fixed-point steps)
    public static LatLng baiduConvertToGps(LatLng bd) {
        // Removes the fixed offsets that gpsConvertToBaidu adds last, before undoing the polar
        // step.
        double x = bd.longitude - 0.0065, y = bd.latitude - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        double gLat = z * Math.sin(theta), gLon = z * Math.cos(theta);
        double lat = gLat, lon = gLon;
        // Each step moves the guess by how far its forward image misses gLat/gLon. Outside the box
        // tested in wgsToGcj the image equals the guess, so the first step leaves lat = gLat and
        // later steps change nothing.
        for (int i = 0; i < 5; i++) {
            double[] t = wgsToGcj(lat, lon);
            lat -= t[0] - gLat;
            lon -= t[1] - gLon;
        }
        return new LatLng(lat, lon);
    }

    private static double[] wgsToGcj(double lat, double lon) {
        // Points outside this lat/lon box come back unchanged, so the whole GCJ-02 stage does
        // nothing for them.
        if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new double[]{lat, lon};
        }
        // Both offsets are computed from the distance to lon 105, lat 35, with x as the longitude
        // part and y as the latitude part.
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Divides each offset by the local curvature radius at radLat, which turns it into degrees
        // of latitude or longitude.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{lat + dLat, lon + dLon};
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
