package com.welvivel.fishfinder.map;

import android.location.Location;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.model.LatLng;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.welvivel.fishfinder.enums.EMapType;
import com.welvivel.fishfinder.info.BaiduMapInfo;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.info.GoogleMapInfo;
import com.welvivel.fishfinder.info.MapInfo;
import com.welvivel.fishfinder.info.PLatLon;
import com.welvivel.fishfinder.info.PLocation;
import com.welvivel.fishfinder.map.baidu.BaiduMapManager;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.GpsManager;
import com.welvivel.fishfinder.tools.SharePreference;

import java.util.ArrayList;

/**
 * The live map objects (mMapInfo), the phone position in map coordinates, the last map view
 * (centre and zoom) and its saved copy (map_current_latlon "lat,lon" and map_level_key), distances,
 * coordinate conversion and track thinning. "WGS" here means the coordinates of the map shown:
 * BD-09 on Baidu, WGS-84 on Google.
 */
public class MapManager {
    private static MapManager instance;

    public interface ILocation {
        void onLocation(PLocation location);
    }

    public MapInfo mMapInfo;
    private ILocation mLocListener;
    //手机位置(地图坐标),0/0表示未知
    private PLatLon mCurrentLoc = new PLatLon();
    //地图最后的中心点和缩放级别,地图没显示过时为null
    private PLocation mMapLoc;

    public static MapManager getOb() {
        if (instance == null)
            instance = new MapManager();
        return instance;
    }

    /**
     * Creates mMapInfo once (a live map is kept) and reads back the saved map source, zoom and
     * rotation.
     */
    public void initMap() {
        if (mMapInfo != null)
            return;
        SDKInitializer.initialize(ContextUtil.getContext());
        SharePreference sp = SharePreference.getOb();
        if (sp.getIntConfig(SharePreference.MAP_SOURCE_KEY, ConfigInfo.eMapType.getValue()) == EMapType.baidu.getValue())
            ConfigInfo.eMapType = EMapType.baidu;
        else
            ConfigInfo.eMapType = EMapType.google;
        ConfigInfo.nMapLevel = sp.getFloatConfig(SharePreference.MAP_LEVEL_KEY, ConfigInfo.nMapLevel);
        ConfigInfo.nMapDegrees = sp.getIntConfig(SharePreference.MAP_ADJUST_KEY, ConfigInfo.nMapDegrees);
        mMapInfo = new MapInfo();
        mMapInfo.bd = new BaiduMapInfo();
        mMapInfo.gl = new GoogleMapInfo();
    }

    /**
     * Starts phone positioning; l replaces the earlier listener and gets every fix (map
     * coordinates, current zoom) on the UI thread.
     */
    public void setLocationListener(ILocation l) {
        mLocListener = l;
        GpsManager.getOb().start(gpsListener);
    }

    private GpsManager.IGpsListener gpsListener = new GpsManager.IGpsListener() {
        @Override
        public void onGps(Location location) {
            PLatLon p = gpsConvertToWGS(location.getLatitude(), location.getLongitude());
            mCurrentLoc = p;
            if (mLocListener != null)
                mLocListener.onLocation(new PLocation(p.nLat, p.nLon, location.getAccuracy(), ConfigInfo.nMapLevel));
        }
    };

    public PLatLon getCurrentLoc() {
        return new PLatLon(mCurrentLoc.nLat, mCurrentLoc.nLon);
    }

    /**
     * The saved map view, or null if none was saved.
     */
    public PLocation getLocInfo() {
        String s = SharePreference.getOb().getStringConfig(SharePreference.MAP_CURRENT_LATLON_KEY, "");
        String[] p = s.split(",");
        if (p.length != 2)
            return null;
        float zoom = SharePreference.getOb().getFloatConfig(SharePreference.MAP_LEVEL_KEY, ConfigInfo.nMapLevel);
        return new PLocation(Double.parseDouble(p[0]), Double.parseDouble(p[1]), 0, zoom);
    }

    /**
     * Saves where the map was last shown; loc is saved when no map has been shown in this run.
     */
    public void saveLocInfo(PLocation loc) {
        PLocation l = mMapLoc != null ? mMapLoc : loc;
        if (l == null)
            return;
        SharePreference.getOb().setStringConfig(SharePreference.MAP_CURRENT_LATLON_KEY, l.getLatitude() + "," + l.getLongitude());
        SharePreference.getOb().setFloatConfig(SharePreference.MAP_LEVEL_KEY, l.getZoomLevel());
    }

    /**
     * Scale-bar text for a zoom level: the round length (1, 2 or 5 x 10^n m) that fits in about
     * 100 pixels at the latitude of the map centre.
     */
    public String getMapLevelText(int zoomLevel) {
        double lat = mMapLoc != null ? mMapLoc.getLatitude() : 0;
        double m = 156543.03392 * Math.cos(Math.toRadians(lat)) / Math.pow(2, zoomLevel) * 100;
        double base = Math.pow(10, Math.floor(Math.log10(m)));
        double v = m >= 5 * base ? 5 * base : (m >= 2 * base ? 2 * base : base);
        if (v >= 1000)
            return ((long) (v / 1000)) + "km";
        if (v >= 1)
            return ((long) v) + "m";
        return v + "m";
    }

    /**
     * Records the map centre and zoom, and moves the live map there if it is elsewhere.
     */
    public void onMoveMap(double lat, double lon, float level) {
        mMapLoc = new PLocation(lat, lon, 0, level);
        if (mMapInfo == null)
            return;
        if (ConfigInfo.eMapType == EMapType.baidu) {
            BaiduMap map = mMapInfo.bd.mMap;
            if (map == null)
                return;
            MapStatus s = map.getMapStatus();
            if (differs(s.target.latitude, s.target.longitude, s.zoom, lat, lon, level))
                map.setMapStatus(MapStatusUpdateFactory.newMapStatus(
                        new MapStatus.Builder().target(new LatLng(lat, lon)).zoom(level).build()));
        } else {
            GoogleMap map = mMapInfo.gl.mMap;
            if (map == null)
                return;
            CameraPosition c = map.getCameraPosition();
            if (differs(c.target.latitude, c.target.longitude, c.zoom, lat, lon, level))
                map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder(c)
                        .target(new com.google.android.gms.maps.model.LatLng(lat, lon)).zoom(level).build()));
        }
    }

    private boolean differs(double lat1, double lon1, float z1, double lat2, double lon2, float z2) {
        return Math.abs(lat1 - lat2) > 1e-9 || Math.abs(lon1 - lon2) > 1e-9 || Math.abs(z1 - z2) > 1e-4;
    }

    /**
     * Great-circle distance in km (haversine).
     */
    public double GetDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0088 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    //船的GPS坐标 -> 地图坐标
    public PLatLon gpsConvertToWGS(double lat, double lon) {
        if (ConfigInfo.eMapType == EMapType.baidu) {
            LatLng ll = BaiduMapManager.gpsConvertToBaidu(new LatLng(lat, lon));
            return new PLatLon(ll.latitude, ll.longitude);
        }
        return new PLatLon(lat, lon);
    }

    //地图坐标 -> 船的GPS坐标
    public PLatLon wgsConvertToGps(PLatLon p) {
        if (ConfigInfo.eMapType == EMapType.baidu) {
            LatLng ll = BaiduMapManager.baiduConvertToGps(new LatLng(p.nLat, p.nLon));
            return new PLatLon(ll.latitude, ll.longitude);
        }
        return new PLatLon(p.nLat, p.nLon);
    }

    /**
     * Track thinning. 1: p3 lies within ds of the line p1->p2 and ahead of p2 (the line goes on);
     * 0: p3 leaves the line (a new corner); -1: p3 is within ds of p2 (no move). Lon is scaled by
     * cos(lat) so ds is the same distance both ways.
     */
    public int overLine(PLatLon p1, PLatLon p2, PLatLon p3, double ds) {
        double k = Math.cos(Math.toRadians(p2.nLat));
        double ax = (p2.nLon - p1.nLon) * k, ay = p2.nLat - p1.nLat;
        double bx = (p3.nLon - p2.nLon) * k, by = p3.nLat - p2.nLat;
        double lb = Math.hypot(bx, by);
        if (lb < ds)
            return -1;
        double la = Math.hypot(ax, ay);
        if (la < ds)
            return 0;
        double off = Math.abs(ax * by - ay * bx) / la;
        if (off <= ds && ax * bx + ay * by > 0)
            return 1;
        return 0;
    }

    /**
     * True when the offline map has a fully downloaded city.
     */
    public boolean getDownMap() {
        MKOfflineMap off = new MKOfflineMap();
        off.init(null);
        ArrayList<MKOLUpdateElement> list = off.getAllUpdateInfo();
        off.destroy();
        if (list == null)
            return false;
        for (MKOLUpdateElement e : list) {
            if (e.status == MKOLUpdateElement.FINISHED)
                return true;
        }
        return false;
    }

    /**
     * Releases the maps (their last view is kept and saved with the rotation) and stops phone
     * positioning.
     */
    public void onExit() {
        if (mMapInfo != null) {
            if (mMapInfo.bd.mView != null)
                mMapInfo.bd.destroy();
            if (mMapInfo.gl.mView != null)
                mMapInfo.gl.destroy();
            mMapInfo = null;
        }
        saveLocInfo(null);
        SharePreference.getOb().setIntConfig(SharePreference.MAP_ADJUST_KEY, ConfigInfo.nMapDegrees);
        GpsManager.getOb().exit();
        mLocListener = null;
    }
}
