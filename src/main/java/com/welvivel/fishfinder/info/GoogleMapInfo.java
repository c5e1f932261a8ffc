package com.welvivel.fishfinder.info;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.welvivel.fishfinder.map.MapManager;

/**
 * The live Google map: view (set by MainActivity before getMapAsync) and map (set in onMapReady).
 * init starts the view's life cycle and, once the map is there, applies the saved zoom and
 * rotation (the style is applied by MainActivity.onMapReady); destroy keeps the last view in
 * MapManager and releases the map.
 */
public class GoogleMapInfo {
    public MapView mView;
    public GoogleMap mMap;

    public void init() {
        if (mView == null)
            return;
        mView.onCreate(null);
        mView.onResume();
        // registered before MainActivity's callback, so it runs first
        mView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder(map.getCameraPosition())
                        .zoom(ConfigInfo.nMapLevel).bearing(ConfigInfo.nMapDegrees).build()));
            }
        });
    }

    public void destroy() {
        if (mMap != null) {
            CameraPosition c = mMap.getCameraPosition();
            ConfigInfo.nMapDegrees = Math.round(c.bearing);
            MapManager.getOb().onMoveMap(c.target.latitude, c.target.longitude, c.zoom);
        }
        if (mView != null) {
            mView.onPause();
            mView.onDestroy();
        }
        mView = null;
        mMap = null;
    }

    //地图跟着手机方向转动
    public void updateCamera(float degrees) {
        if (mMap == null)
            return;
        float bearing = ((degrees % 360) + 360) % 360;
        CameraPosition c = mMap.getCameraPosition();
        if (Math.abs(c.bearing - bearing) < 0.5f)
            return;
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder(c).bearing(bearing).build()));
        ConfigInfo.nMapDegrees = Math.round(bearing);
    }

    //移到手机位置,缩放级别不变
    public void onMapLoc(LatLng ll) {
        if (mMap == null)
            return;
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder(mMap.getCameraPosition()).target(ll).build()));
    }
}
