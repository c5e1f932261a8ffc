package com.welvivel.fishfinder.info;

/**
 * Depth ruler: upper and lower depth in tenths (decimal_count 1) or hundredths (2) of the unit.
 */
public class RulerInfo {
    public int upper = 0;
    public int lower = 100;
    public int decimal_count = 1;
    public int ruler_x = 0;
    public int ruler_type = 1;
}
