package com.baidu.mapapi.map.offline;

/**
 * Stand-in for the Baidu map SDK's MKOfflineMapListener. For TYPE_DOWNLOAD_UPDATE, state is the
 * city id whose download changed.
 */
public interface MKOfflineMapListener {
    void onGetOfflineMapState(int type, int state);
}
