package com.baidu.mapapi.map.offline;

/**
 * Stand-in for the Baidu map SDK's MKOLSearchRecord: one city of the offline-map list.
 */
public class MKOLSearchRecord {
    public int cityID;
    public String cityName;
    public long dataSize;
}
