/*
 * Wraps the Baidu map view and map held in public fields. Every camera method returns without
 * effect while mMap is null. Rotation is written back to ConfigInfo.nMapDegrees on each change and
 * on destroy, so the next init restores it.
 */
package com.welvivel.fishfinder.info;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.welvivel.fishfinder.map.MapManager;

/**
 * The live Baidu map: view and map, set by MainActivity. init applies the map style, the saved
 * zoom and rotation; destroy keeps the last view in MapManager and releases the map.
 */
public class BaiduMapInfo {
    public TextureMapView mView;
    public BaiduMap mMap;

    public void init() {
        if (mMap == null)
            return;
        // nMapModel 2 selects satellite; any other value selects the normal map.
        mMap.setMapType(ConfigInfo.nMapModel == 2 ? BaiduMap.MAP_TYPE_SATELLITE : BaiduMap.MAP_TYPE_NORMAL);
        mMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                .zoom(ConfigInfo.nMapLevel).rotate(ConfigInfo.nMapDegrees).build()));
    }

    public void destroy() {
        if (mMap != null) {
            MapStatus s = mMap.getMapStatus();
            // The rotation is rounded to whole degrees because nMapDegrees is an int. The map
            // center and zoom go to MapManager.
            ConfigInfo.nMapDegrees = Math.round(s.rotate);
            MapManager.getOb().onMoveMap(s.target.latitude, s.target.longitude, s.zoom);
        }
        if (mView != null)
            mView.onDestroy();
        // Both fields are cleared, so later calls to the camera methods do nothing until new ones
        // are set.
        mView = null;
        mMap = null;
    }

    //地图跟着手机方向转动
    public void updateCamera(float degrees) {
        if (mMap == null)
            return;
        // Normalizes any angle into 0..360. For example, -30 becomes (-30 + 360) % 360 = 330, and
        // 370 becomes 10.
        float rotate = ((degrees % 360) + 360) % 360;
        // Changes smaller than half a degree are ignored, so the map is not updated for tiny
        // heading changes.
        if (Math.abs(mMap.getMapStatus().rotate - rotate) < 0.5f)
            return;
        mMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().rotate(rotate).build()));
        ConfigInfo.nMapDegrees = Math.round(rotate);
    }

    //移到手机位置,缩放级别不变
    public void onMapLoc(LatLng ll) {
        if (mMap == null)
            return;
        mMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(ll).build()));
    }
}
