package com.welvivel.fishfinder.info;

/**
 * An outgoing packet queued on an INet. bReset keeps it and resends it every nOutTime ms until
 * nCount runs out or it is removed by nIndex.
 */
public class PkgInfo {
    public byte[] data;
    public int nIndex = 0;
    public int nCount = 1;
    public long nOutTime = 500;
    public long nUseTime = 0;
    public boolean bSend = false;
    public boolean bReset = false;
    public boolean bRemove = false;
}
