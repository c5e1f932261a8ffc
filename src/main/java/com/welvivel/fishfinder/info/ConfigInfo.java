/*
 * Holds app-wide mutable settings and state as public static fields that any class reads and
 * writes directly. These cover the connection type and state, the connected device's MAC and type,
 * which screen is large and which small view each screen uses, and sonar zoom and channel. They
 * also cover map position, rotation and zoom, and ship sensor, bait, hook and button states.
 * Nothing here is synchronized or saved by this class, so each field starts from its default when
 * the class loads. getCurSmallView resolves the small view configured for a given large screen.
 */
package com.welvivel.fishfinder.info;

import com.welvivel.fishfinder.enums.EConnState;
import com.welvivel.fishfinder.enums.EConnType;
import com.welvivel.fishfinder.enums.EDevType;
import com.welvivel.fishfinder.enums.EMapType;
import com.welvivel.fishfinder.enums.ESmallViewType;
import com.welvivel.fishfinder.enums.ESonarUIModel;
import com.welvivel.fishfinder.enums.EViewType;

public class ConfigInfo {


    /**
     * Ends with a slash so a file name can be appended directly.
     */
    public final static String sPkgPath = "/data/data/com.welvivel.fishfinder/";

    /**
     * Start as demo and disconnect until a connection changes them.
     */
    public static EConnType eConnType = EConnType.demo;
    public static EConnState eConnState = EConnState.disconnect;
    //保存连接的mac地址
    public static String sConnMac = "";
    //保存二进制的mac地址
    public static byte[] mConnMac = null;
    //设备类型
    public static EDevType nDeviceType = EDevType.unknown;

    public static String sDeviceSn;
    public static int nGetDeviceFail = 0;

    /***************************UI view***************************/
    //大小界面显示的view
    public static EViewType mBigView = EViewType.sonar;
    //默认声纳显示地图小界面
    public static EViewType eSonarSmallView = EViewType.map;
    //默认地图显示声纳小界面
    public static EViewType eMapSmallView = EViewType.sonar;
    //默认视频显示的小界面
    public static EViewType eVideoSmallView = EViewType.sonar;
    //Demo默认显示的UI
    public static EDevType eDemoShowType = EDevType.SHIP;
    //小界面显示状态
    public static ESmallViewType mSmallStatus = ESmallViewType.hide;
    public static double nSonarViewXZoom = 1.0;
    public static double nSonarViewYZoom = 1.0;
    public static int nSonarChannel = 1; //声纳显示的频道

    /******************************lan*******************************/
    public static int nLanCurrentId = 0;

    /******************************ui view*******************************/
    public static ESonarUIModel eSonarUIModel = ESonarUIModel.common;

    /****************************MapLayout****************************/
    public static int isMasterConfig = 0;
    public static boolean autoConn = true;
    /**
     * Starts at 0,0 until a position is written.
     */
    public static double mLatLon[] = new double[2];  //纬度下标0,经度下标1
    public static int isMasterDevice = 0;
    public static int isOpenMapAdjust = 0; //控制开启自动对正
    public static int nMapDegrees = 0; //地图转向
    public static float nMapLevel = 16.0f; //地图缩放级别

    public static int nFDConnDevId = -1;
    public static int nMapModel = 1;
    public static boolean nLockMapMove = false;

    public static int nShipGpsState = 0;
    public static int nShipCompassState = 0;
    public static int nShipCompassAdjustState = 0;
    public static int nShipCompassAdjustBtnState = 0;

    public static int nShipBaitOneState = -1;
    public static int nShipBaitTwoState = -1;
    public static int nShipHookOneState = -1;
    public static int nShipHookTwoState = -1;
    public static int nSetHomeBtnState = 0;
    public static int nShipInit = 1;
    public static int nAccelerator = 50;
    public static EMapType eMapType = EMapType.google;



    /**
     * Returns the small view stored for the given large screen. A null or unmatched argument falls
     * back to sonar.
     */
    public static EViewType getCurSmallView(EViewType view) {
        EViewType small = EViewType.sonar;
        if (view == EViewType.sonar) {
            small = ConfigInfo.eSonarSmallView;
        } else if (view == EViewType.map) {
            small = ConfigInfo.eMapSmallView;
        } else if (view == EViewType.video) {
            small = ConfigInfo.eVideoSmallView;
        }
        return small;
    }


}
