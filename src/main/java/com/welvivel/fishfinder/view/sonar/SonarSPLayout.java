/*
 * Drives the small sonar panel's overlay controls: it binds the buttons and readouts from a
 * passed-in layout, fills them from values read through NDK, and opens the popups and dialogs
 * behind each button. The loadView method must run first because every other method uses the views
 * it finds, and only loadView attaches the shared click listener. The update methods each re-read
 * one device value and redraw one readout. Popups and dialogs are kept in fields, so a second tap
 * on the same button closes the open one and onClick can report whether any of them is still
 * showing.
 */
package com.welvivel.fishfinder.view.sonar;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.dialog.AlarmPop;
import com.welvivel.fishfinder.dialog.DepthPop;
import com.welvivel.fishfinder.dialog.HelpDialog;
import com.welvivel.fishfinder.dialog.NetSettingDialog;
import com.welvivel.fishfinder.dialog.SensitivityPop;
import com.welvivel.fishfinder.dialog.SonarMenuDialog;
import com.welvivel.fishfinder.enums.EDevType;
import com.welvivel.fishfinder.enums.ESonarUIModel;
import com.welvivel.fishfinder.enums.EViewType;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.info.Define;
import com.welvivel.fishfinder.info.SonarInfo;
import com.welvivel.fishfinder.ndk.FishService;
import com.welvivel.fishfinder.ndk.NDK;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.view.BorderTextView;

//小图层
public class SonarSPLayout extends ASonarLayout {
    private final static String TAG="SonarSPLayout";
    private ImageButton mSensitivityBtn;
    private RelativeLayout mSensitivityLayout;
    private TextView mSensitivityText;
    private ImageButton mSettingBtn;
    private TextView mVoltageText;
    private ImageView mVoltageImg;
    private TextView mAlarmMsgHint;
    private ImageButton mWifiImg;
    private ImageButton mFreBtn;
    private ImageButton mZoomBtn;
    private ImageButton mDepthBtn;
    private TextView mFrequencyVText;

    private BorderTextView mDepthBText, mTempBText, mVoltageBText;

    private HelpDialog mHelpDialog;
    private ImageButton mHelpBtn;
    private SonarMenuDialog mSonarMenuDialog;
    private NetSettingDialog mNetSettingDialog;
    private SensitivityPop mSensitivityPop;
    private AlarmPop mAlarmPop;
    private DepthPop mDepthPop;
    /**
     * Last gain shown by updateGain, kept so an unchanged reading does not reset the text;
     * loadData sets the text without updating it.
     */
    private int nGain = 0;

    @Override
    public void loadView(final RelativeLayout panel) {
        mSensitivityBtn = (ImageButton) panel.findViewById(R.id.sensitivity_btn);
        mSensitivityLayout = (RelativeLayout) panel.findViewById(R.id.sensitivity_layout);
        mSensitivityText = (TextView) panel.findViewById(R.id.sensitivityr_txt);
        mSettingBtn = (ImageButton) panel.findViewById(R.id.setting_btn);
        mVoltageText = (TextView) panel.findViewById(R.id.voltage_txt);
        mVoltageImg = (ImageView) panel.findViewById(R.id.voltage_img);
        mAlarmMsgHint = (TextView) panel.findViewById(R.id.alarm_msg_hint);
        mZoomBtn = (ImageButton) panel.findViewById(R.id.zoom_btn);
        mFreBtn = (ImageButton) panel.findViewById(R.id.frequency_btn);
        mFrequencyVText = (TextView) panel.findViewById(R.id.frequency_txt);
        mWifiImg = (ImageButton) panel.findViewById(R.id.wifi_img);
        mDepthBtn = (ImageButton) panel.findViewById(R.id.depth_img_btn);
        mDepthBText = (BorderTextView) panel.findViewById(R.id.depth_txt);
        mTempBText = (BorderTextView) panel.findViewById(R.id.temp_txt);
        // The temperature and voltage boxes get size_type 1; the depth box keeps its default.
        mTempBText.size_type = 1;
        mVoltageBText = (BorderTextView) panel.findViewById(R.id.voltages_txt);
        mVoltageBText.size_type = 1;

        // Sets the shared SonarLayout counter to 15 when the panel loads; onClick later sets it to
        // 10 while a popup is open.
        SonarLayout.nClickCount = 15;

        // Only these five buttons get the listener, so the help branch in the listener never fires
        // for a view bound here.
        mZoomBtn.setOnClickListener(listener);
        mFreBtn.setOnClickListener(listener);
        mSensitivityBtn.setOnClickListener(listener);
        mSettingBtn.setOnClickListener(listener);
        mDepthBtn.setOnClickListener(listener);
    }

    @Override
    public void updateView() {

    }

    @Override
    public void unload() {
    }

    @Override
    public void loadData() {
        // The native gain is shown one higher as a percentage, so a reading of 49 displays as
        // "50%"; updateGain uses the same offset.
        int gain = NDK.getSonarGain() + 1;
        mSensitivityText.setText(gain + "%");
        int zoom = NDK.getZoomState();
        // Zoom state 0 shows the zoom-out icon and 1 the zoom-in icon; any other value leaves the
        // icon as it was.
        if (zoom == 0) {
            if (mZoomBtn != null)
                mZoomBtn.setImageResource(R.drawable.zoom_out_btn);
        } else if (zoom == 1) {
            if (mZoomBtn != null)
                mZoomBtn.setImageResource(R.drawable.zoom_in_btn);
        }
        updateFrequency();
    }

    @Override
    public void updateDepth() {
        SonarInfo info = new SonarInfo();
        int ret = NDK.getSonarInfo(info);
        // Nothing is redrawn unless the native read returns 0.
        if (ret == 0) {

            // Depth is only redrawn when depth_reading_state is 0. It is clamped to 0..240 before
            // formatting, so 250.0 in metric shows "240.0M" and -3.2 in feet shows "0.0Ft".
            if (info.depth_reading_state == 0) {
                if (info.water_depth < 0)
                    info.water_depth = 0;

                if (info.water_depth > 240) {
                    info.water_depth = 240;
                }
                String str = String.format("%.1f", info.water_depth);
                if (info.IsMetricUnit == 1) {
                    str += "M";
                } else {
                    str += "Ft";
                }
                mDepthBText.setText(str);
            }
            // The reading is converted to Celsius only to test its range; the text still shows the
            // raw value in the device unit. For example, 100℉ becomes 37.8 for the test and is
            // under 50, so it displays "100.0℉". A reading of 130℉ becomes 54.4 and displays
            // "--.-℉".
            float temp = info.temperature;
            if (info.IsCelsiusUnit != 1) {
                temp = (info.temperature - 32) * 5 / 9;
            }
            String s = "";
            if (temp < -50) {
                s = "-.-";
            } else if (temp < 50) {
                s = String.format("%.1f", info.temperature);
            } else {
                s = "--.-";
            }

            if (info.IsCelsiusUnit == 1) {
                s += "℃";
            } else {
                s += "℉";
            }
            mTempBText.setText(s);
        }
    }

    @Override
    public void updateVoltage() {
        // The power state is shifted down by one and clamped to 0..9. A state of 5 gives level 4,
        // which shows "50%" and sets image level 4. A state of 0 or 1 both give level 0, which
        // shows "10%".
        int level = NDK.getDevicePowerState() - 1;
        if (level > 9)
            level = 9;
        else if (level < 0)
            level = 0;
        if (mVoltageText != null) {
            Log.i("SonarLayout", "sonar level=" + level);
            mVoltageText.setText((level + 1) * 10 + "%");
            mVoltageImg.setImageLevel(level);


        }
        if (mVoltageBText != null) {
            // Alarm colour uses the unshifted state. Below 2 it is semi-transparent red (alpha
            // 0x96) and below 4 it is semi-transparent yellow; anything higher is opaque white.
            int value = NDK.getDevicePowerState();
            if (value < 2)
                mVoltageBText.alarm_color = 0x96FF0000;
            else if (value < 4)
                mVoltageBText.alarm_color = 0x96FFFF00;
            else
                mVoltageBText.alarm_color = 0xFFFFFFFF;

            // The raw power value is divided by 1000 and shown to one decimal, so 12345 displays
            // "12.3v".
            double tempVol = (double) NDK.getDevicePower() / 1000;
            String s = String.format("%.1f", tempVol);
            mVoltageBText.setText(s + "v");
        }
    }

    @Override
    public void updateFrequency() {
        EDevType type = ConfigInfo.nDeviceType;
        int type_value = NDK.getFrequencyWorkMode();
        // SHIP and TBOX devices map work modes 1 and 4 to 20° and modes 2 and 5 to 40°. Any other
        // mode leaves the previous text. All other device types always show 30°.
        if (type == EDevType.SHIP || type == EDevType.TBOX) {
            if (type_value == 1 || type_value == 4) {
                mFrequencyVText.setText("20°");
            } else if (type_value == 2 || type_value == 5) {
                mFrequencyVText.setText("40°");
            }
        } else {
            if (mFrequencyVText != null) {
                mFrequencyVText.setText("30°");
            }
        }
    }


    @Override
    public void updateAlarmMsg(boolean show) {
        if (show) {
            // Each call with show set displays the oldest queued alarm and removes it, so repeated
            // calls step through the queue one alarm at a time. When the queue is empty the hint
            // is hidden.
            if (FishService.getOb().mAlarm.size() > 0) {

                // An alarm without its own text falls back to the text SonarLayout.getText gives
                // for its type.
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
    public void updateGpsCompass() {
    }

    @Override
    public void updateGain() {
        int gain = NDK.getSonarGain() + 1;
        // The cache starts at 0, so the first reading always updates the text unless it also comes
        // out as 0.
        if (nGain == gain)
            return;
        nGain = gain;
        mSensitivityText.setText(gain + "%");
    }

    @Override
    public void updateWifiState() {
        if (mWifiImg == null)
            return;
        // While the connection timeout counter is positive, each call uses up one count and shows
        // the wifi_b_d icon without reading the signal. Real signal bars only appear once the
        // counter reaches 0.
        if (FishService.getOb().nConnOutTime > 0) {
            FishService.getOb().nConnOutTime--;
            mWifiImg.setImageResource(R.drawable.wifi_b_d);
            return;
        }
        try {
            WifiManager wifiManager = (WifiManager) ContextUtil.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifi = wifiManager.getConnectionInfo();
            // RSSI is mapped to five levels, 0..4. Level 4 shows wifi_b_a, levels 2 and 3 show
            // wifi_b_b, and levels 0 and 1 show wifi_b_c.
            int level = WifiManager.calculateSignalLevel(wifi.getRssi(), 5);
            if (level > 3) {
                mWifiImg.setImageResource(R.drawable.wifi_b_a);
            } else if (level > 1) {
                mWifiImg.setImageResource(R.drawable.wifi_b_b);
            } else {
                mWifiImg.setImageResource(R.drawable.wifi_b_c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void displayView(boolean display) {
        // The buttons are both hidden and disabled, so they cannot fire while gone. The Wi-Fi
        // icon, depth button and frequency text only change visibility.
        if (display) {
            mSensitivityText.setVisibility(View.VISIBLE);
            mSensitivityBtn.setVisibility(View.VISIBLE);
            mSensitivityBtn.setEnabled(true);
            mWifiImg.setVisibility(View.VISIBLE);
            mDepthBtn.setVisibility(View.VISIBLE);
            mSettingBtn.setVisibility(View.VISIBLE);
            mSettingBtn.setEnabled(true);
            mFreBtn.setVisibility(View.VISIBLE);
            mFreBtn.setEnabled(true);
            mFrequencyVText.setVisibility(View.VISIBLE);
            mZoomBtn.setVisibility(View.VISIBLE);
            mZoomBtn.setEnabled(true);
        } else {
            mSensitivityText.setVisibility(View.GONE);
            mSensitivityBtn.setVisibility(View.GONE);
            mSensitivityBtn.setEnabled(false);
            mWifiImg.setVisibility(View.GONE);
            mDepthBtn.setVisibility(View.GONE);
            mSettingBtn.setVisibility(View.GONE);
            mSettingBtn.setEnabled(false);
            mFreBtn.setVisibility(View.GONE);
            mFreBtn.setEnabled(false);
            mFrequencyVText.setVisibility(View.GONE);
            mZoomBtn.setVisibility(View.GONE);
            mZoomBtn.setEnabled(false);
        }
    }


    @Override
    public void showButton(boolean show) {
    }

    @Override
    public void setIViewChange(SonarLayout.IViewChange iViewChange) {
        this.iViewChange = iViewChange;
    }

    @Override
    public void closeDialog() {
        // Only the sensitivity and alarm popups are closed here; the menu dialog and depth popup
        // stay open.
        if (mSensitivityPop != null && mSensitivityPop.isShow()) {
            mSensitivityPop.dismiss();
        }
        if (mAlarmPop != null && mAlarmPop.isShow()) {
            mAlarmPop.dismiss();
        }
    }

    @Override
    public boolean onClick() {
        // Returns true if any of the four popups or dialogs is showing, after setting the shared
        // counter to 10. It returns false only when none is open.
        if (mSensitivityPop != null && mSensitivityPop.isShow()) {
            SonarLayout.nClickCount = 10;
            return true;
        }
        if (mAlarmPop != null && mAlarmPop.isShow()) {
            SonarLayout.nClickCount = 10;
            return true;
        }
        if (mSonarMenuDialog != null && mSonarMenuDialog.isShowing()) {
            SonarLayout.nClickCount = 10;
            return true;
        }
        if (mDepthPop != null && mDepthPop.isShow()) {
            SonarLayout.nClickCount = 10;
            return true;
        }
        return false;
    }


    private void showSensitivityPop() {
        // A second tap while the popup is showing just dismisses it. Otherwise a new popup is
        // created every time and anchored to the sensitivity layout's current position and size.
        if (mSensitivityPop != null) {
            Log.i(TAG, "show = " + mSensitivityPop.isShow());
            if (mSensitivityPop.isShow()) {
                mSensitivityPop.dismiss();
                return;
            }
        }
        mSensitivityPop = new SensitivityPop(ContextUtil.getContext());
        int x = (int) mSensitivityLayout.getX();
        int y = (int) mSensitivityLayout.getY();
        int tag_width = mSensitivityLayout.getWidth();
        int tag_height = mSensitivityLayout.getHeight();

        // The popup reports changes through iSettingListener, which reloads the panel's data.
        mSensitivityPop.showPopWindow(mSensitivityLayout, x, y, tag_width, tag_height, iSettingListener);
    }

    private void showAlarmPop() {

    }

    private void showDepthPop() {
        // Works as a toggle like the sensitivity popup, but it is built on the current activity
        // and anchored to the depth button.
        if (mDepthPop != null && mDepthPop.isShow()) {
            mDepthPop.dismiss();
            return;
        }
        mDepthPop = new DepthPop(ContextUtil.getCurrentActivity());
        int x = (int) mDepthBtn.getX();
        int y = (int) mDepthBtn.getY();
        int tag_width = mDepthBtn.getWidth();
        int tag_height = mDepthBtn.getHeight();

        mDepthPop.showPopWindow(mDepthBtn, x, y, tag_width, tag_height);
    }

    private void showZoomPop() {
        // Zoom taps are ignored in the scene UI model.
        if (ConfigInfo.eSonarUIModel == ESonarUIModel.scene) {
            return;
        }
        int zoom = NDK.getZoomState();
        // The zoom key is sent in both cases, and the icon and channel are set to the state
        // expected after the toggle. From state 0 the icon becomes zoom-in with channel 2,
        // matching loadData's icon for state 1. From any other state the icon becomes zoom-out
        // with channel 1.
        if (zoom == 0) {

            NDK.onKey(Define.BTN_ZOOM);
            mZoomBtn.setImageResource(R.drawable.zoom_in_btn);
            ConfigInfo.nSonarChannel = 2;
        } else {
            NDK.onKey(Define.BTN_ZOOM);
            mZoomBtn.setImageResource(R.drawable.zoom_out_btn);
            ConfigInfo.nSonarChannel = 1;
        }
    }

    private void showSonarMenuDailog() {
        // Tapping again while the menu is showing cancels it instead of opening a second one.
        if (mSonarMenuDialog != null && mSonarMenuDialog.isShowing()) {
            mSonarMenuDialog.cancel();
            return;
        }
        mSonarMenuDialog = new SonarMenuDialog(ContextUtil.getCurrentActivity());
        mSonarMenuDialog.showDialog(iSettingListener);
    }

    private void showNetSettingDailog() {
        if (mNetSettingDialog != null && mNetSettingDialog.isShowing()) {
            mNetSettingDialog.cancel();
            return;
        }
        mNetSettingDialog = new NetSettingDialog(ContextUtil.getCurrentActivity(), 1);
        mNetSettingDialog.showDialog();
    }


    private void showHelpDialog() {
        // Unlike the other dialogs, this one is not toggled: a tap while it is showing does
        // nothing. Otherwise it opens with half the screen width and height.
        if (mHelpDialog != null && mHelpDialog.isShowing()) {
            return;
        }
        mHelpDialog = new HelpDialog(ContextUtil.getCurrentActivity());
        int w = ContextUtil.getWidth();
        int h = ContextUtil.getHeight();
        mHelpDialog.showDialog(w / 2, h / 2);
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tapped view is matched by identity against the bound fields; a view with no
            // matching branch is ignored.
            if (view.equals(mSensitivityBtn)) {
                showSensitivityPop();
            } else if (view.equals(mZoomBtn)) {
                showZoomPop();
            } else if (view.equals(mSettingBtn)) {
                showSonarMenuDailog();
            } else if (view.equals(mHelpBtn)) {
                showHelpDialog();
            } else if (view.equals(mFreBtn)) {
                // The frequency key is only sent when this is the master device, and the angle
                // text is re-read right after the key is sent.
                if (ConfigInfo.isMasterDevice == 1) {
                    NDK.onKey(Define.BTN_ESC);
                    updateFrequency();
                }
            } else if (view.equals(mDepthBtn)) {
                showDepthPop();
            }
        }
    };
    SonarLayout.ISettingListener iSettingListener = new SonarLayout.ISettingListener() {
        @Override
        public void onChange(String sKey) {
            // A "uimodel" change asks the owner to rebuild the views only when sonar is the big
            // view, then calls updateView, which does nothing in this class. Every other key
            // reloads gain, zoom and frequency through loadData.
            if (sKey.equals("uimodel")) {
                if (ConfigInfo.mBigView == EViewType.sonar) {
                    iViewChange.onResetView();
                }
                updateView();
            } else {
                loadData();
            }
        }
    };

    public SonarSPLayout() {

    }
}
