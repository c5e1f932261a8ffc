package com.welvivel.fishfinder.info;

/**
 * One chunk received over Bluetooth LE.
 */
public class BLEDataInfo {
    public byte[] dt = new byte[1024];
    public int len = 0;
}
