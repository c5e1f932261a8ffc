package com.welvivel.fishfinder.info;

/**
 * Live state of the boat, kept current by FishService from the boat's status frames. nDis,
 * nGpsComInitState, mFishingMarker and bShipTrackClear are written by the UI.
 */
public class ShipInfo {
    //船的GPS位置,0表示没有定位
    public double nLat = 0;
    public double nLon = 0;
    //船头方向(度)
    public int nCompass = 0;
    //bit0 GPS,bit1 指南针,bit2 指南针已校正
    public int nStatus = 0;
    public int nSatellitesVisible = 0;
    //当前动作 EShipAction
    public int nDirection = 0;
    public int nSpeed = 0;
    //1 手动,2 自动导航
    public int nMode = 1;
    //0 船上没有返航点
    public int nSetShipHome = 0;
    public float nRoll = 0;
    public float nPitch = 0;
    public double nDis = 0;
    public int nGpsComInitState = 0;
    public PLatLon mShipHomeLatLon;
    public PLatLon mFishingMarker;
    public boolean bShipTrackClear = false;
}
