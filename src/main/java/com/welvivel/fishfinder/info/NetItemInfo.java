package com.welvivel.fishfinder.info;

import com.ivt.bluetooth.ibridge.BluetoothIBridgeDevice;

/**
 * A row of the network settings list: the Wi-Fi row (nType 0) or a Bluetooth device (nType 1).
 */
public class NetItemInfo {
    public BluetoothIBridgeDevice mBTDev;
    public int nLevel = 0;
    //1 未连接,2 已连接
    public int nConnState = 1;
    public String sMac = "";
    public int nDisable = 0;
    public int nType = 0;
    public String sName = "";
    public String sConnHint = "";
    public String SSID = "";
    public String sCapabilities = "";
}
