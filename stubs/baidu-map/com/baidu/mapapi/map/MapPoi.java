package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's MapPoi. The plain stand-in map has no points of interest, so
 * onMapPoiClick is never called.
 */
public class MapPoi {
}
