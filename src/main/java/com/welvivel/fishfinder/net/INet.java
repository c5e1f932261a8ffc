package com.welvivel.fishfinder.net;

import com.welvivel.fishfinder.enums.EConnState;
import com.welvivel.fishfinder.info.PkgInfo;

/**
 * One transport to the device (BtMg for Bluetooth, WifiMg for Wi-Fi UDP). FishService keeps the
 * current one, queues packets on it with write() and cancels an acked one with remove().
 */
public abstract class INet {
    public abstract boolean onInit();

    public abstract boolean onStart();

    public abstract boolean onReset();

    public abstract boolean onClose();

    public abstract EConnState getConnState();

    public abstract EConnState setConnState(EConnState eConnState);

    //收到的数据
    public abstract boolean read(byte[] data);

    //加入发送队列
    public abstract boolean write(PkgInfo pkgInfo);

    //取消队列中的包
    public abstract boolean remove(int nIndex);
}
