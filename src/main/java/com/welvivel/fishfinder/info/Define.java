package com.welvivel.fishfinder.info;

/**
 * Key codes of NDK.onKey, alarm ids of AlarmMsgInfo.nType and the boat's extend commands.
 */
public class Define {
    public static final int BTN_ZOOM = 1;
    public static final int BTN_ESC = 2;
    public static final int BTN_PLAY = 3;

    public static final int PWMID_FISH = 1;
    public static final int PWMID_POWER = 2;
    public static final int PWMID_WATER = 3;

    //饵仓一,饵仓二
    public static final int SHIP_EXT_EAR_ONE = 1;
    public static final int SHIP_EXT_EAR_TWO = 2;
    //钩子一,钩子二
    public static final int SHIP_EXT_HOOK_ONE = 3;
    public static final int SHIP_EXT_HOOK_TWO = 4;
}
