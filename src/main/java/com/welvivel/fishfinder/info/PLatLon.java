package com.welvivel.fishfinder.info;

/**
 * A point on the map: waypoint, home, fishing spot or a marker row of the DB.
 */
public class PLatLon {
    public double nLat = 0;
    public double nLon = 0;
    public String sName;
    public String sNote;
    //DB行号,-1表示不是DB中的标记点
    public int nKeyId = -1;
    //列表中是否显示按钮
    public int nShowBtn = 0;
    //船头角度
    public float nAngle = 0;
    //南北东西标记(ELatLon的值相或),0表示由经纬度的符号决定
    public int eloc = 0;

    public PLatLon() {
    }

    public PLatLon(double lat, double lon) {
        nLat = lat;
        nLon = lon;
    }
}
