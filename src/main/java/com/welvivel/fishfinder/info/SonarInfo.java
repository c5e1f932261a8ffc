package com.welvivel.fishfinder.info;

/**
 * Depth and water temperature, filled by NDK.getSonarInfo in the units chosen by menu item 7.
 */
public class SonarInfo {
    //0 表示深度有效
    public int depth_reading_state = 1;
    public float water_depth = 0;
    public int IsMetricUnit = 1;
    public float temperature = 0;
    public int IsCelsiusUnit = 1;
}
