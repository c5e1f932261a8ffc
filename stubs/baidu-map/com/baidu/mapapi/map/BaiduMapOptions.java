package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's BaiduMapOptions. The callers pass default options only.
 */
public class BaiduMapOptions {
}
