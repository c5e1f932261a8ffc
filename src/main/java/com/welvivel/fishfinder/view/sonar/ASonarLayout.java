/*
 * Declares the contract for a sonar page module: it builds its views inside a given
 * RelativeLayout, is later unloaded, and in between receives refresh calls for depth, gain,
 * frequency, voltage, Wi-Fi, alarm and compass state.
 */
package com.welvivel.fishfinder.view.sonar;

import android.widget.RelativeLayout;

/*
 * 主功能模块，每次加载一个子模块，切换主页面
 */
public abstract class ASonarLayout {
    /**
     * Public field for subclasses; setIViewChange is abstract, so each subclass decides whether it
     * stores the callback here.
     */
    public SonarLayout.IViewChange iViewChange;

    public abstract void loadView(RelativeLayout parent);

    public abstract void unload();

    public abstract void setIViewChange(SonarLayout.IViewChange iViewChange);

    public abstract void updateView();

    public abstract void updateDepth();

    public abstract void updateGain();

    public abstract void updateFrequency();

    public abstract void updateVoltage();

    // 更新accessPoint图标的显示状态（已连接gps、已连接，但是没有gps，未连接）
    public abstract void updateWifiState();

    public abstract void updateAlarmMsg(boolean open);

    public abstract void updateGpsCompass();

    public abstract void loadData();

    public abstract void showButton(boolean show);

    // 点击中心区域图标显示隐藏对应的小地图
    public abstract void displayView(boolean show);

    // menu和oper dialog显示状态下，点击，关闭所有的隐藏的view
    public abstract boolean onClick();

    public abstract void closeDialog();
}
