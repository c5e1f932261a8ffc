package com.baidu.mapapi.map.offline;

/**
 * Stand-in for the Baidu map SDK's MKOLUpdateElement: the download state of one city.
 * ratio is 0..100.
 */
public class MKOLUpdateElement {
    public static final int DOWNLOADING = 1;
    public static final int SUSPENDED = 3;
    public static final int FINISHED = 4;

    public int cityID;
    public String cityName;
    public int ratio;
    public int status;
}
