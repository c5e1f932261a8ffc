package com.welvivel.fishfinder.info;

import android.graphics.Rect;

/**
 * Size of the small window: collapsed (min) and shown (current).
 */
public class ViewXmlInfo {
    public Rect mSmallRect;
    public int nMinWidth = 0;
    public int nMinHeight = 0;
    public int nCurrentWidth = 0;
    public int nCurrentHeight = 0;
    public boolean bDrag = false;
}
