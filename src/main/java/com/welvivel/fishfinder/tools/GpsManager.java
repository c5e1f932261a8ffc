/*
 * Gives hemisphere letters for a coordinate and tracks the phone's position. start registers for
 * GPS and network fixes once, keeps the newest fix in mLocation and passes each fix to the single
 * listener on the main thread. exit unregisters and drops the listener, but keeps the last fix for
 * the next start.
 */
package com.welvivel.fishfinder.tools;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.welvivel.fishfinder.enums.ELatLon;

/**
 * Hemisphere flags and the phone's own position (android LocationManager, GPS and network
 * providers). Fixes arrive on the main thread.
 */
public class GpsManager {
    private static final String TAG = "GpsManager";
    private static GpsManager instance;

    public interface IGpsListener {
        void onGps(Location location);
    }

    private LocationManager mLocationManager;
    private IGpsListener mListener;
    private Location mLocation;

    public static GpsManager getOb() {
        if (instance == null)
            instance = new GpsManager();
        return instance;
    }

    /**
     * Zero counts as north, as zero longitude counts as east below.
     */
    public ELatLon isNorth(double lat) {
        return lat >= 0 ? ELatLon.N : ELatLon.S;
    }

    public ELatLon isEast(double lon) {
        return lon >= 0 ? ELatLon.E : ELatLon.W;
    }

    /**
     * Starts phone positioning (once) and sets the one listener; the last known fix, if any, is
     * handed over at once.
     */
    public void start(IGpsListener l) {
        mListener = l;
        // Only the first start after exit registers; later calls just replace the listener and
        // hand over the cached fix.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) ContextUtil.getContext().getSystemService(Context.LOCATION_SERVICE);
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    if (!mLocationManager.getAllProviders().contains(p))
                        continue;
                    // Asks for updates at most every 1000 ms with no minimum distance, delivered
                    // on the main looper.
                    mLocationManager.requestLocationUpdates(p, 1000, 0, locListener, Looper.getMainLooper());
                    Location last = mLocationManager.getLastKnownLocation(p);
                    // Keeps the newest of the providers' last fixes by timestamp.
                    if (last != null && (mLocation == null || last.getTime() > mLocation.getTime()))
                        mLocation = last;
                } catch (SecurityException e) {
                    // no location permission: the phone position stays unknown
                    Log.i(TAG, "no location permission for " + p);
                }
            }
        }
        // The fix handed over may also be one kept from updates before an exit.
        if (mLocation != null)
            mListener.onGps(mLocation);
    }

    public void exit() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(locListener);
            // Cleared so the next start registers again.
            mLocationManager = null;
        }
        mListener = null;
    }

    LocationListener locListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mLocation = location;
            // mListener is null after exit.
            if (mListener != null)
                mListener.onGps(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };
}
