/*
 * Plain record of one map download: id, names, size, progress, a click flag and state.
 * eDownLoadState starts null and sCityName starts empty.
 */
package com.welvivel.fishfinder.info;

import com.welvivel.fishfinder.enums.EMapDownLoad;

public class MapDownInfo {
    public int nDownLoadId;
    public String sName;
    public String sCityName="";
    public long nSize;
    public long nProgress;
    public boolean bClick;
    public EMapDownLoad eDownLoadState;
}
