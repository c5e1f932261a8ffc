package com.welvivel.fishfinder.info;

import android.graphics.PointF;

/**
 * Joystick state of OriButtonView: nState 0 idle, 1 pressed, 2 dragging.
 */
public class MoveUIInfo {
    public int nMoveMaxLen = 0;
    public int nWidth = 0;
    public int nHeight = 0;
    public PointF mPoint;
    public PointF mCurrentPoint;
    public int nState = 0;
    public float nClcikX = 0;
    public float nClickY = 0;
}
