package com.welvivel.fishfinder.info;

/**
 * Fish icons of the scene view, in bitmap coordinates. bDraw is set while FishIconView draws them.
 */
public class FishInfo {
    public static final int MAX_FISH = 32;
    public short fish_icon_cnt = 0;
    //0 小鱼,1 中鱼,2 大鱼
    public int[] type = new int[MAX_FISH];
    public int[] x = new int[MAX_FISH];
    public int[] y = new int[MAX_FISH];
    public volatile boolean bDraw = false;
}
