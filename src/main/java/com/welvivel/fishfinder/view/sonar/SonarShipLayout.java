/*
 * Drives the sonar screen overlay used with ship devices, filling buttons, depth, temperature,
 * battery, gain, frequency and ship GPS, compass, distance readouts. Values come from NDK calls,
 * from FishService.getOb().mShipInfo and from static ConfigInfo fields, which also carry state
 * between calls and across layout reloads. loadView must run first: it binds every field and
 * registers three UINotice actions, which unload removes again. Clicks go through one listener
 * that picks the action by view identity, and popups and dialogs report changes back through
 * iSettingListener, which calls loadData or updateView to refresh the overlay.
 */
package com.welvivel.fishfinder.view.sonar;

import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.dialog.AlarmPop;
import com.welvivel.fishfinder.dialog.HelpDialog;
import com.welvivel.fishfinder.dialog.NetSettingDialog;
import com.welvivel.fishfinder.dialog.SensitivityPop;
import com.welvivel.fishfinder.dialog.ShipMarkerAddDialog;
import com.welvivel.fishfinder.dialog.SonarMenuDialog;
import com.welvivel.fishfinder.enums.EConnState;
import com.welvivel.fishfinder.enums.EDevType;
import com.welvivel.fishfinder.enums.EShipAction;
import com.welvivel.fishfinder.enums.ESonarUIModel;
import com.welvivel.fishfinder.enums.EViewType;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.info.Define;
import com.welvivel.fishfinder.info.PLatLon;
import com.welvivel.fishfinder.info.SonarInfo;
import com.welvivel.fishfinder.ndk.FishService;
import com.welvivel.fishfinder.ndk.NDK;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.tools.UINotice;
import com.welvivel.fishfinder.view.ship.BDShipUIInfoView;

/**
 * Implements the ASonarLayout hooks; the update methods are expected to be called repeatedly, so
 * most of them compare against cached values or static state before touching views.
 */
public class SonarShipLayout extends ASonarLayout {

    private static final String TAG = "SonarShipLayout";

    // 按钮类
    private ImageButton mSensitivityBtn, mAlarmBtn, mSettingBtn, mZoomBtn, mFreBtn, mGpsLocBtn, mShipBackBtn;
    private ImageButton mHelpBtn;
    private ImageButton mSetHomeOkBtn, mSetHomeCancelBtn;
    private TextView mConnHint;
    private ImageView mConnIcon;
    // 水深、水温
    private TextView mDepthText, mTempText;
    // 下方数据
    private ImageView mVoltageImg;
    private TextView mVoltageText;
    private TextView mFrequencyVText;
    private TextView mAlarmMsgHint;
    private TextView mSensitivityText;
    // 弹出框
    private SensitivityPop mSensitivityPop;
    private AlarmPop mAlarmPop;
    private SonarMenuDialog mSonarMenuDialog;
    private NetSettingDialog mNetSettingDialog;
    private HelpDialog mHelpDialog;
    private ShipMarkerAddDialog mShipMarkerAddDialog;
    // 界面布局
    private RelativeLayout mSensitivityLayout;
    // 船上数据
    private ImageView mShipGpsImg;
    private TextView mShipGpsNum;
    private TextView mDisText;
    /**
     * Chooses what the set-home OK and Cancel buttons act on: with 0 they confirm or restore the
     * home marker, with 1 they confirm or drop the pending fishing marker. showAddMarkerUI sets it
     * to 1 and the ship_set_home_state notice resets it to 0.
     */
    private int nSelectType = 0;    // 0 默认 1 钓点
    /**
     * Throttles the "compass not calibrated" notice. While the calibration bit is clear it counts
     * 1 to 6 per call and the notice fires when it is 0 or above 5, so it shows on call 1, then 7,
     * 13 and so on. Nothing resets it when calibration succeeds.
     */
    private int nShowCompassAdjust = 0;
    /**
     * Last satellite count written to the view; the text is only set when the count changes, so a
     * first reading of 0 leaves the view as the layout defined it.
     */
    private int nGpsNum = 0;
    /**
     * Last gain percentage shown by updateGain, used to skip setting the same text again.
     */
    private int nGain = 0;

    @Override
    public void loadView(RelativeLayout layout) {
        mSensitivityBtn = layout.findViewById(R.id.sensitivity_btn);
        mSensitivityLayout = layout.findViewById(R.id.sensitivity_layout);
        mSensitivityText = layout.findViewById(R.id.sensitivityr_txt);
        mAlarmBtn = layout.findViewById(R.id.alarm_btn);
        mSettingBtn = layout.findViewById(R.id.setting_btn);

        mVoltageText = layout.findViewById(R.id.voltage_txt);
        mVoltageImg = layout.findViewById(R.id.voltage_img);
        mAlarmMsgHint = layout.findViewById(R.id.alarm_msg_hint);

        mZoomBtn = layout.findViewById(R.id.zoom_btn);
        mFreBtn = layout.findViewById(R.id.frequency_btn);
        mFrequencyVText = layout.findViewById(R.id.frequency_txt);


        mGpsLocBtn = layout.findViewById(R.id.gps_loc_btn);
        mShipBackBtn = layout.findViewById(R.id.ship_back_btn);

        mGpsLocBtn.setOnClickListener(listener);
        mShipBackBtn.setOnClickListener(listener);
        mShipGpsImg = layout.findViewById(R.id.gps_state);
        mShipGpsNum = layout.findViewById(R.id.gps_num);
        mDisText = layout.findViewById(R.id.dis_txt);

        mSetHomeOkBtn = layout.findViewById(R.id.set_home_ok_btn);
        mSetHomeCancelBtn = layout.findViewById(R.id.set_home_cancel_btn);
        mSetHomeOkBtn.setOnClickListener(listener);
        mSetHomeCancelBtn.setOnClickListener(listener);

        // The pending set-home confirmation is kept in static ConfigInfo, so a fresh loadView
        // shows the buttons again; with any other value their visibility stays as the layout
        // defines it.
        if (ConfigInfo.nSetHomeBtnState == 1) {
            mSetHomeOkBtn.setVisibility(View.VISIBLE);
            mSetHomeCancelBtn.setVisibility(View.VISIBLE);
        }

        mConnHint = layout.findViewById(R.id.conn_state_txt);
        mConnIcon = layout.findViewById(R.id.conn_state_img);
        mDepthText = layout.findViewById(R.id.depth_txt);
        mTempText = layout.findViewById(R.id.temp_txt);

        mZoomBtn.setOnClickListener(listener);
        mFreBtn.setOnClickListener(listener);
        mSensitivityBtn.setOnClickListener(listener);
        mAlarmBtn.setOnClickListener(listener);
        mSettingBtn.setOnClickListener(listener);

        // Each name registered here is removed by name in unload, so loadView and unload should be
        // called in pairs.
        UINotice.getOb().onRegister("ship_extend_cmd_ok", iNotice);
        UINotice.getOb().onRegister("ship_extend_cmd_fail", iNotice);
        UINotice.getOb().onRegister("ship_set_home_state", iNotice);
    }

    @Override
    public void loadData() {
        // 灵敏度
        int nGain = NDK.getSonarGain() + 1;
        mSensitivityText.setText(nGain + "%");
        // 缩放
        int nZoomState = NDK.getZoomState();
        if (nZoomState == 0) {  // 缩小
            if (mZoomBtn != null) {
                mZoomBtn.setImageResource(R.drawable.zoom_out_btn);
            }
        } else if (nZoomState == 1) {   // 放大
            if (mZoomBtn != null) {
                mZoomBtn.setImageResource(R.drawable.zoom_in_btn);
            }
        }

        // 报警设置
        int nOption = NDK.menuOption(2, 10, 0);
        if (nOption == 0) {
            mAlarmBtn.setImageResource(R.drawable.alarm_off_btn);
        } else if (nOption == 3) {
            mAlarmBtn.setImageResource(R.drawable.alarm_s_btn);
        } else if (nOption == 2) {
            mAlarmBtn.setImageResource(R.drawable.alarm_m_btn);
        } else if (nOption == 1) {
            mAlarmBtn.setImageResource(R.drawable.alarm_b_btn);
        }

        // An alarm popup that already exists is given the new option too, since this method also
        // runs after a popup reports a change.
        if (mAlarmPop != null) {
            mAlarmPop.updateView(nOption);
        }
        updateFrequency();
    }

    @Override
    public void unload() {
        UINotice.getOb().unRegister("ship_extend_cmd_ok");
        UINotice.getOb().unRegister("ship_extend_cmd_fail");
        UINotice.getOb().unRegister("ship_set_home_state");
    }

    @Override
    public void setIViewChange(SonarLayout.IViewChange iViewChange) {
        this.iViewChange = iViewChange;
    }

    @Override
    public void displayView(boolean isShow) {

    }

    @Override
    public boolean onClick() {
        return false;
    }

    @Override
    public void updateView() {
        Resources res = LanguageMg.getOb().getResources();
        if (ConfigInfo.eConnState == EConnState.connect) {
            if (mConnHint != null) {
                mConnHint.setText(res.getString(R.string.connect));
                mConnIcon.setImageResource(R.drawable.conn_ok);
            }
        }
        updateGpsCompass();
    }

    @Override
    public void updateGpsCompass() {
        String sMsg;
        try {
            // Everything about status and satellites depends on the views being bound; before
            // loadView only the return-home and distance parts run.
            if (mShipGpsImg != null) {
                int nStatus = FishService.getOb().mShipInfo.nStatus;
                if ((nStatus & 1) == 0) {    // GPS
                    mShipGpsImg.setImageResource(R.drawable.gps_f_icon);
                    if (ConfigInfo.nShipGpsState == 1) {
                        sMsg = LanguageMg.getOb().getResources().getString(R.string.ship_gps_fail);
                        iViewChange.onNotice(sMsg);
                        ConfigInfo.nShipGpsState = 0;
                    }
                } else {
                    // These bits are only ever set here, never cleared, so nGpsComInitState
                    // records that GPS, or the compass below, has been seen at least once.
                    FishService.getOb().mShipInfo.nGpsComInitState |= 0x01;
                    mShipGpsImg.setImageResource(R.drawable.gps_n_icon);
                    if (ConfigInfo.nShipGpsState == 0) {
                        sMsg = LanguageMg.getOb().getResources().getString(R.string.ship_gps_ok);
                        iViewChange.onNotice(sMsg);
                        ConfigInfo.nShipGpsState = 1;
                    }
                }
                if ((nStatus & 2) == 0) {    // 罗盘
                    if (ConfigInfo.nShipCompassState == 1) {
                        sMsg = LanguageMg.getOb().getResources().getString(R.string.ship_compass_fail);
                        iViewChange.onNotice(sMsg);
                        ConfigInfo.nShipCompassState = 0;
                    }
                } else {
                    FishService.getOb().mShipInfo.nGpsComInitState |= 0x02;
                    if (ConfigInfo.nShipCompassState == 0) {
                        sMsg = LanguageMg.getOb().getResources().getString(R.string.ship_compass_ok);
                        iViewChange.onNotice(sMsg);
                        ConfigInfo.nShipCompassState = 1;
                    }
                }
                // Zero or negative satellite counts show an empty text rather than a number.
                if (nGpsNum != FishService.getOb().mShipInfo.nSatellitesVisible) {
                    nGpsNum = FishService.getOb().mShipInfo.nSatellitesVisible;
                    if (nGpsNum > 0) {
                        mShipGpsNum.setText(nGpsNum + "");
                    } else {
                        mShipGpsNum.setText("");
                    }
                }
                // The calibration state is reset to 0 on every call while the bit is clear, so the
                // success notice below can fire again after the next calibration.
                if ((nStatus & 4) == 0) {    // 校准
                    ConfigInfo.nShipCompassAdjustState = 0;
                    if (nShowCompassAdjust == 0 || nShowCompassAdjust > 5) {
                        nShowCompassAdjust = 1;
                        if (ConfigInfo.nShipCompassAdjustBtnState == 0) {
                            String s = LanguageMg.getOb().getString(R.string.ship_compass_adjust_nil);
                            iViewChange.onNotice(s);
                        }
                    } else {
                        nShowCompassAdjust++;
                    }
                } else {
                    // The 0 to 1 change fires the success notice only once per calibration. If the
                    // adjust button state was 1, it is cleared and the ship_compass_adjust notice
                    // is sent with 1.
                    if (ConfigInfo.nShipCompassAdjustState == 0) {
                        ConfigInfo.nShipCompassAdjustState = 1;
                        if (ConfigInfo.nShipCompassAdjustBtnState == 1) {
                            ConfigInfo.nShipCompassAdjustBtnState = 0;
                            UINotice.getOb().sendNotice("ship_compass_adjust", 1);
                        }
                        String s = LanguageMg.getOb().getString(R.string.ship_compass_adjust_ok);
                        iViewChange.onNotice(s);
                    }
                }
            }

            // Repeats the returning-home notice at most once every 2000 ms while nDirection is one
            // of the two auto-home actions. The timestamp is updated even when neither matches, so
            // the first notice after entering auto-home can come up to 2 s late. nReturnTime
            // starts at 0, so the first call always passes.
            if ((System.currentTimeMillis() - nReturnTime) > 2000) {
                nReturnTime = System.currentTimeMillis();
                if (FishService.getOb().mShipInfo.nDirection == EShipAction.M_AUTO_HOME.getValue()) {
                    String s = LanguageMg.getOb().getString(R.string.turn_back_ing);
                    iViewChange.onNotice(s);
                } else if (FishService.getOb().mShipInfo.nDirection == EShipAction.M_LP_AUTO_HOME.getValue()) {
                    String s = LanguageMg.getOb().getString(R.string.lp_auto_back);
                    iViewChange.onNotice(s);
                }
            }

            // The distance text changes only when the value moves more than 0.5 from the last one
            // shown; with 12.00m shown, 12.4 is ignored and 12.6 is shown as "12.60m". As
            // nShipPhoneDis starts at 0, a distance below 0.5 is not shown at first.
            if (Math.abs(FishService.getOb().mShipInfo.nDis - nShipPhoneDis) > 0.5) {
                if (mDisText != null) {
                    nShipPhoneDis = FishService.getOb().mShipInfo.nDis;
                    String disS = String.format("%.2fm", nShipPhoneDis);
                    mDisText.setText(disS);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Time of the last return-home check, in milliseconds.
     */
    private long nReturnTime;
    /**
     * Last distance written to mDisText, kept apart from mShipInfo so small changes can be
     * ignored.
     */
    private double nShipPhoneDis;

    @Override
    public void updateDepth() {
        SonarInfo info = new SonarInfo();
        if (NDK.getSonarInfo(info) == 0) {
            String sDepth, sTemp;
            if (info.depth_reading_state == 0) {
                sDepth = String.format("%.1f", info.water_depth);
                if (info.IsMetricUnit == 1) {
                    sDepth += "M";
                } else {
                    sDepth += "Ft";
                }
                mDepthText.setText(sDepth);
            }
            float fTemp = info.temperature;
            if (info.IsCelsiusUnit != 1) {
                fTemp = info.temperature;
            }
            // The temperature is printed as reported with one decimal; only the suffix depends on
            // IsCelsiusUnit, with no unit conversion here.
            sTemp = String.format("%.1f", info.temperature);
            if (info.IsCelsiusUnit == 1) {
                sTemp += "℃";
            } else {
                sTemp += "℉";
            }
            mTempText.setText(sTemp);
        }
    }

    @Override
    public void updateVoltage() {
        // 电量等级限制在 0-9
        int nCapacity = NDK.getDevicePowerState();
        nCapacity --;
        if (nCapacity > 9) {
            nCapacity = 9;
        } else if (nCapacity < 0) {
            nCapacity = 0;
        }
        if (mVoltageText != null) {
            Log.i("SonarLayout", "sonar level=" + nCapacity);
            mVoltageText.setText((nCapacity + 1) * 10 + "%");
            mVoltageImg.setImageLevel(nCapacity);
        }
    }

    @Override
    public void updateFrequency() {
        EDevType type = ConfigInfo.nDeviceType;
        int nWorkMode = NDK.getFrequencyWorkMode();
        if (type == EDevType.SHIP || type == EDevType.TBOX) {
            if (nWorkMode == 1 || nWorkMode == 4) {
                mFrequencyVText.setText("20°");
            } else if (nWorkMode == 2 || nWorkMode == 5) {
                mFrequencyVText.setText("40°");
            }
        } else {
            if (mFrequencyVText != null) {
                mFrequencyVText.setText("30°");
            }
        }
    }

    @Override
    public void updateAlarmMsg(boolean isMsg) {
        if (isMsg) {
            if (FishService.getOb().mAlarm.size() > 0) {
                if (FishService.getOb().mAlarm.get(0).sText == null) {
                    mAlarmMsgHint.setText(SonarLayout.getText(FishService.getOb().mAlarm.get(0).nType));
                } else {
                    mAlarmMsgHint.setText(FishService.getOb().mAlarm.get(0).sText);
                }
                mAlarmMsgHint.setVisibility(View.VISIBLE);
                FishService.getOb().mAlarm.remove(0);
            } else {
                mAlarmMsgHint.setVisibility(View.GONE);
            }
        } else {
            mAlarmMsgHint.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateGain() {
        int nCurGain = NDK.getSonarGain() + 1;
        if (nGain == nCurGain) {
            return;
        }
        nGain = nCurGain;
        mSensitivityText.setText(nGain + "%");
    }

    @Override
    public void updateWifiState() {

    }

    @Override
    public void showButton(boolean isLock) {
        if (isLock) {
            mGpsLocBtn.setVisibility(View.VISIBLE);
            if (mFreBtn != null) {
                mFreBtn.setVisibility(View.GONE);
            }
            if (mFrequencyVText != null) {
                mFrequencyVText.setVisibility(View.GONE);
            }
            mZoomBtn.setVisibility(View.GONE);
            if (mAlarmBtn != null) {
                mAlarmBtn.setVisibility(View.INVISIBLE);
            }
        } else {
            if (mFreBtn != null) {
                mFreBtn.setVisibility(View.VISIBLE);
            }
            if (mFrequencyVText != null) {
                mFrequencyVText.setVisibility(View.VISIBLE);
            }
            mZoomBtn.setVisibility(View.VISIBLE);
            mGpsLocBtn.setVisibility(View.GONE);
            if (mAlarmBtn != null) {
                mAlarmBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Switches the confirm buttons to fishing-marker mode. nSelectType changes even when the map
     * is not the big view, but the buttons only become visible in map view.
     */
    public void showAddMarkerUI() {
        nSelectType = 1;
        if (ConfigInfo.mBigView == EViewType.map) {
            mSetHomeOkBtn.setVisibility(View.VISIBLE);
            mSetHomeCancelBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing while a marker dialog is showing; otherwise a new dialog is built each time and
     * cannot be closed by touching outside it.
     */
    private void showShipMarkerAddDialog(int nType) {
        if (mShipMarkerAddDialog != null && mShipMarkerAddDialog.isShowing()) {
        } else {
            mShipMarkerAddDialog = new ShipMarkerAddDialog(ContextUtil.getCurrentActivity());
            mShipMarkerAddDialog.setCanceledOnTouchOutside(false);
            mShipMarkerAddDialog.showDialog(nType);
        }
    }

    /**
     * Works as a toggle: pressing while the popup shows dismisses it. Otherwise a new popup is
     * anchored to the sensitivity layout's position and size, and its changes come back through
     * iSettingListener.
     */
    private void showSensitivityPop() {
        if (mSensitivityPop != null) {
            Log.i(TAG, "show = " + mSensitivityPop.isShow());
            if (mSensitivityPop.isShow()) {
                mSensitivityPop.dismiss();
                return;
            }
        }
        mSensitivityPop = new SensitivityPop(ContextUtil.getContext());
        int fx = (int) mSensitivityLayout.getX();
        int fy = (int) mSensitivityLayout.getY();
        int width = mSensitivityLayout.getWidth();
        int height = mSensitivityLayout.getHeight();
        mSensitivityPop.showPopWindow(mSensitivityLayout, fx, fy, width, height, iSettingListener);
    }

    /**
     * Same toggle as the sensitivity popup, anchored to the alarm button itself.
     */
    private void showAlarmPop() {
        if (mAlarmPop != null) {
            Log.i(TAG, "show = " + mAlarmPop.isShow());
            if (mAlarmPop.isShow()) {
                mAlarmPop.dismiss();
                return;
            }
        }
        mAlarmPop = new AlarmPop(ContextUtil.getContext());
        int fx = (int) mAlarmBtn.getX();
        int fy = (int) mAlarmBtn.getY();
        int width = mAlarmBtn.getWidth();
        int height = mAlarmBtn.getHeight();
        mAlarmPop.showPopWindow(mAlarmBtn, fx, fy, width, height, iSettingListener);
    }

    /**
     * Ignored in the scene UI model. Otherwise the zoom key is sent and the image and
     * nSonarChannel are set from the state read before the key: state 0 gives the zoom_in image
     * and channel 2, and any other state gives zoom_out and channel 1.
     */
    private void showZoomPop() {
        if (ConfigInfo.eSonarUIModel == ESonarUIModel.scene) {
            return;
        }
        int state = NDK.getZoomState();
        if (state == 0) {
            NDK.onKey(Define.BTN_ZOOM);
            mZoomBtn.setImageResource(R.drawable.zoom_in_btn);
            ConfigInfo.nSonarChannel = 2;
        } else {
            NDK.onKey(Define.BTN_ZOOM);
            mZoomBtn.setImageResource(R.drawable.zoom_out_btn);
            ConfigInfo.nSonarChannel = 1;
        }
    }

    /**
     * Toggle: a second press cancels the open menu. A new menu reports its changes through
     * iSettingListener.
     */
    private void showSonarMenuDailog() {
        if (mSonarMenuDialog != null && mSonarMenuDialog.isShowing()) {
            mSonarMenuDialog.cancel();
        } else {
            mSonarMenuDialog = new SonarMenuDialog(ContextUtil.getCurrentActivity());
            mSonarMenuDialog.showDialog(iSettingListener);
        }
    }

    /**
     * Toggle like the menu dialog; a new dialog is created on each opening.
     */
    private void showNetSettingDailog() {
        if (mNetSettingDialog != null && mNetSettingDialog.isShowing()) {
            mNetSettingDialog.cancel();
        } else {
            mNetSettingDialog = new NetSettingDialog(ContextUtil.getCurrentActivity(), 1);
            mNetSettingDialog.showDialog();
        }
    }

    /**
     * Does nothing while help is showing; otherwise the dialog is placed using half the screen
     * width and height.
     */
    private void showHelpDialog() {
        if (mHelpDialog != null && mHelpDialog.isShowing()) {

        } else {
            mHelpDialog = new HelpDialog(ContextUtil.getCurrentActivity());
            int widgetW = ContextUtil.getWidth();
            int widgetH = ContextUtil.getHeight();
            mHelpDialog.showDialog(widgetW / 2, widgetH / 2);
        }
    }

    @Override
    public void closeDialog() {
        if (mSensitivityPop != null && mSensitivityPop.isShow()) {
            mSensitivityPop.dismiss();
        }
        if (mAlarmPop != null && mAlarmPop.isShow()) {
            mAlarmPop.dismiss();
        }
    }

    /**
     * Extend-command results map EAR_ONE and EAR_TWO to the bait text and HOOK_ONE and HOOK_TWO to
     * the fishhook text. Any other wParam sends an empty string to onNotice.
     */
    UINotice.IUINotice iNotice = new UINotice.IUINotice() {
        @Override
        public void onNotice(String action, int wParam) {
            String str = "";
            if (action.equals("ship_extend_cmd_ok")) {
                if (wParam == Define.SHIP_EXT_EAR_ONE || wParam == Define.SHIP_EXT_EAR_TWO) {
                    str = LanguageMg.getOb().getResources().getString(R.string.ship_bait_ok);
                } else if (wParam == Define.SHIP_EXT_HOOK_ONE || wParam == Define.SHIP_EXT_HOOK_TWO) {
                    str = LanguageMg.getOb().getResources().getString(R.string.ship_fishhook_ok);
                }
                iViewChange.onNotice(str);
            } else if (action.equals("ship_extend_cmd_fail")) {
                if (wParam == Define.SHIP_EXT_EAR_ONE || wParam == Define.SHIP_EXT_EAR_TWO) {
                    str = LanguageMg.getOb().getResources().getString(R.string.ship_bait_fail);
                } else if (wParam == Define.SHIP_EXT_HOOK_ONE || wParam == Define.SHIP_EXT_HOOK_TWO) {
                    str = LanguageMg.getOb().getResources().getString(R.string.ship_fishhook_fail);
                }
                iViewChange.onNotice(str);
            } else if (action.equals("ship_set_home_state")) {
                // Any set-home state notice returns the confirm buttons to home-marker mode before
                // changing their visibility; wParam 1 shows them only in map view, wParam 0 hides
                // them, and other values change nothing.
                nSelectType = 0;
                if (wParam == 1) {  // 显示
                    if (ConfigInfo.mBigView == EViewType.map) {
                        mSetHomeOkBtn.setVisibility(View.VISIBLE);
                        mSetHomeCancelBtn.setVisibility(View.VISIBLE);
                    }
                } else if (wParam == 0) {   // 隐藏

                    mSetHomeOkBtn.setVisibility(View.GONE);
                    mSetHomeCancelBtn.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onNotice(String action, long wParam, double lon, String sMsg) {

        }

        @Override
        public void onNotice(String action, Object object) {

        }
    };

    /**
     * The view is matched against the fields with equals, so a field still null before loadView
     * never matches and a click on it does nothing.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(mSensitivityBtn)) {
                showSensitivityPop();
            } else if (v.equals(mAlarmBtn)) {
                showAlarmPop();
            } else if (v.equals(mZoomBtn)) {
                showZoomPop();
            } else if (v.equals(mSettingBtn)) {
                showSonarMenuDailog();
            } else if (v.equals(mGpsLocBtn)) {
                UINotice.getOb().sendNotice("move_map_to_app_loc", 1);
            } else if (v.equals(mShipBackBtn)) {
                // Starts the return and shows the start notice once; updateGpsCompass then repeats
                // its own notice while the ship reports an auto-home direction.
                FishService.getOb().turnBack();
                String s = LanguageMg.getOb().getResources().getString(R.string.turn_back_start);
                iViewChange.onNotice(s);
            } else if (v.equals(mHelpBtn)) {
                showHelpDialog();
            } else if (v.equals(mFreBtn)) {
                // Only the master device may change frequency: it sends BTN_ESC and then refreshes
                // the angle label.
                if (ConfigInfo.isMasterDevice == 1) {
                    NDK.onKey(Define.BTN_ESC);
                    updateFrequency();
                }
            } else if (v.equals(mSetHomeOkBtn)) {
                // Without a home position the hint is shown and the early return keeps the buttons
                // visible. Clearing nSetHomeBtnState stops loadView from showing the buttons again
                // before the marker is set.
                if (nSelectType == 0) {
                    PLatLon pLatLon = FishService.getOb().mShipInfo.mShipHomeLatLon;
                    if (pLatLon == null) {
                        String sMsg = LanguageMg.getOb().getString(R.string.ship_home_hint);
                        iViewChange.onNotice(sMsg);
                        return;
                    }
                    ConfigInfo.nSetHomeBtnState = 0;
                    FishService.getOb().setHomeMarker(pLatLon.eloc, pLatLon.nLat, pLatLon.nLon);
                } else if (nSelectType == 1) {
                    // With no pending fishing marker the buttons stay visible and nothing happens;
                    // otherwise the map edit state is set to show and the add dialog opens with
                    // type 1.
                    if (FishService.getOb().mShipInfo.mFishingMarker == null) {
                        return;
                    }
                    BDShipUIInfoView.nMapEdit = BDShipUIInfoView.MAP_STATE_SHOW;
                    showShipMarkerAddDialog(1);
                }
                // Reached only when the confirmation went through, so the buttons hide after a
                // completed action.
                mSetHomeOkBtn.setVisibility(View.GONE);
                mSetHomeCancelBtn.setVisibility(View.GONE);
            } else if (v.equals(mSetHomeCancelBtn)) {
                // Cancel restores the home marker in mode 0, or drops the pending fishing marker
                // in mode 1. nSelectType itself is not reset here.
                if (nSelectType == 0) {
                    ConfigInfo.nSetHomeBtnState = 0;
                    FishService.getOb().recoverHomeMarker();
                } else if (nSelectType == 1) {
                    BDShipUIInfoView.nMapEdit = BDShipUIInfoView.MAP_STATE_SHOW;
                    FishService.getOb().mShipInfo.mFishingMarker = null;
                }
                mSetHomeOkBtn.setVisibility(View.GONE);
                mSetHomeCancelBtn.setVisibility(View.GONE);
            }
        }
    };

    /**
     * "uimodel" resets the view only when the sonar is the big view and then refreshes the
     * connection and GPS state; any other change type reloads gain, zoom, alarm and frequency
     * through loadData.
     */
    SonarLayout.ISettingListener iSettingListener = new SonarLayout.ISettingListener() {
        @Override
        public void onChange(String type) {
            if (type.equals("uimodel")) {
                if (ConfigInfo.mBigView == EViewType.sonar) {
                    iViewChange.onResetView();
                }
                updateView();
            } else {
                loadData();
            }
        }
    };
}
