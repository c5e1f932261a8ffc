/*
 * Binds the sonar screen's buttons and readouts from an inflated layout and sends every click
 * through one shared listener. Labels and icons are refreshed from values polled from the NDK
 * layer and from static ConfigInfo state. loadView must run before any update method, because it
 * fills the view fields those methods read. Landscape binds plain TextViews plus the WiFi and
 * connection views; portrait binds BorderTextViews instead, so each update writes to whichever
 * field is non-null. Popups and dialogs receive iSettingListener, which either switches the UI
 * mode or reloads all data.
 */
package com.welvivel.fishfinder.view.sonar;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.dialog.AlarmPop;
import com.welvivel.fishfinder.dialog.HelpDialog;
import com.welvivel.fishfinder.dialog.NetSettingDialog;
import com.welvivel.fishfinder.dialog.SensitivityPop;
import com.welvivel.fishfinder.dialog.SonarMenuDialog;
import com.welvivel.fishfinder.enums.EConnState;
import com.welvivel.fishfinder.enums.EDevType;
import com.welvivel.fishfinder.enums.ESonarUIModel;
import com.welvivel.fishfinder.enums.EViewType;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.info.Define;
import com.welvivel.fishfinder.info.SonarInfo;
import com.welvivel.fishfinder.ndk.FishService;
import com.welvivel.fishfinder.ndk.NDK;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.tools.SharePreference;
import com.welvivel.fishfinder.tools.UINotice;
import com.welvivel.fishfinder.view.BorderTextView;

public class SonarBTLayout extends ASonarLayout {
	private static final String TAG = "SonarBTLayout";

	private ImageButton mSensitivityBtn;
	private ImageButton mAlarmBtn;
	private ImageButton mFishBtn;
	private ImageButton mFreBtn;
	private ImageButton mZoomBtn;
	private ImageButton mSettingBtn;

	private RelativeLayout mSensitivityLayout;
	private LinearLayout mWiFiLayout;
	private TextView mSensitivityText;
	private TextView mConnHint;
	private ImageView mConnIcon;

	private SensitivityPop mSensitivityPop;
	private AlarmPop mAlarmPop;
	private SonarMenuDialog mSonarMenuDialog;
	private NetSettingDialog mNetSettingDialog;

	private ImageView mVoltageImg;
	private TextView mVoltageText;
	private BorderTextView mVoltageBText;

	private TextView mDepthText;
	private BorderTextView mDepthBText;

	private TextView mTempText;
	private BorderTextView mTempBText;

	private TextView mMasterHint;
	private TextView mFrequencyVText;
	private TextView mAlarmMsgHint;

	private ImageButton mSonarPlayBtn;
	private ImageButton mHelpBtn;
	private ImageButton mModelSonarBtn;
	private ImageButton mModelSceneBtn;
	private HelpDialog mHelpDialog;

	UINotice.IUINotice notice = new UINotice.IUINotice() {

		@Override
		public void onNotice(String strKey, int nMsg) {
		}

		@Override
		public void onNotice(String strKey, long nMsg, double nMsg2, String text) {
		}

		@Override
		public void onNotice(String strKey, Object object) {
		}
	};

	/**
	 * Caches the last gain percent shown (raw gain + 1) so updateGain rewrites the label only on
	 * change. loadData sets the label without touching this cache. Because the cache starts at 0,
	 * a raw gain of -1 would be skipped on the first call.
	 */
	private int nGain = 0;

	/**
	 * A single listener serves every button. It dispatches by comparing the clicked view against
	 * each bound field in turn, so a field left null by loadView simply never matches.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v.equals(mSensitivityBtn)) {
				showSensitivityPop();
			} else if (v.equals(mAlarmBtn)) {
				showAlarmPop();
			} else if (v.equals(mFishBtn)) {
				showFishCharPop();
			} else if (v.equals(mZoomBtn)) {
				showZoomPop();
			} else if (v.equals(mSettingBtn)) {
				showSonarMenuDailog();
			} else if (v.equals(mWiFiLayout)) {
				showNetSettingDailog();
			} else if (v.equals(mModelSceneBtn)) {
				// Choosing the mode already active returns at once, so the preference write, the
				// native writes and the view reset are not repeated.
				if (ConfigInfo.eSonarUIModel == ESonarUIModel.scene) {
					return;
				}
				ConfigInfo.eSonarUIModel = ESonarUIModel.scene;
				// Stores the enum's int value under "sonar_ui_model", the same key the common
				// branch below writes.
				SharePreference.getOb().setIntConfig(
						"sonar_ui_model",
						ConfigInfo.eSonarUIModel.getValue());

				// 场景的默认值依据UI
				NDK.menuOption(4, 10, 3);
				// Only the scene switch writes native defaults. Switching back to common writes
				// none, so these values stay in effect.
				NDK.menuOption(4, 4, 2);

				updateView();
				// The view reset is only requested when sonar is the big view; in every case
				// updateView refreshes the button icons.
				if (ConfigInfo.mBigView == EViewType.sonar) {
					iViewChange.onResetView();
				}

			} else if (v.equals(mModelSonarBtn)) {
				if (ConfigInfo.eSonarUIModel == ESonarUIModel.common) {
					return;
				}
				ConfigInfo.eSonarUIModel = ESonarUIModel.common;
				SharePreference.getOb().setIntConfig(
						"sonar_ui_model",
						ConfigInfo.eSonarUIModel.getValue());
				updateView();
				if (ConfigInfo.mBigView == EViewType.sonar) {
					iViewChange.onResetView();
				}

			} else if (v.equals(mSonarPlayBtn)) {
				// After the play key is sent, the icon is chosen from the lock state read back
				// from the native layer: 0 shows play, anything else shows pause. This is the same
				// mapping updateView uses.
				NDK.onKey(Define.BTN_PLAY);
				if (NDK.getLockState() == 0) {
					mSonarPlayBtn.setImageResource(R.drawable.sonar_play);
				} else {
					mSonarPlayBtn.setImageResource(R.drawable.sonar_pause);
				}

			} else if (v.equals(mHelpBtn)) {
				showHelpDialog();

			} else if (v.equals(mFreBtn)) {
				// 在ui中修改频率
				if (ConfigInfo.isMasterDevice == 1) {
					// Only a master device (isMasterDevice == 1) reacts to this button. The angle
					// label is refreshed after the key so that it reflects the native work mode
					// that results.
					NDK.onKey(Define.BTN_ESC);
					updateFrequency();
				}
			}
		}
	};

	SonarLayout.ISettingListener iSettingListener = new SonarLayout.ISettingListener() {

		@Override
		public void onChange(String strKey) {

			// Setting dialogs report "uimodel" after a mode change; here the view reset comes
			// before updateView. Any other key triggers a full loadData, which rereads gain, zoom,
			// fish, alarm and frequency.
			if (strKey.equals("uimodel")) {// 切換UI
				if (ConfigInfo.mBigView == EViewType.sonar) {
					iViewChange.onResetView();
				}
				updateView();
			} else {
				loadData();
			}
		}
	};

	public SonarBTLayout() {
	}

	@Override
	public void loadView(RelativeLayout view) {
		mSensitivityBtn = (ImageButton) view.findViewById(R.id.sensitivity_btn);
		mSensitivityLayout = (RelativeLayout) view
				.findViewById(R.id.sensitivity_layout);
		mSensitivityText = (TextView) view.findViewById(R.id.sensitivityr_txt);

		mAlarmBtn = (ImageButton) view.findViewById(R.id.alarm_btn);
		mSettingBtn = (ImageButton) view.findViewById(R.id.setting_btn);
		// Orientation is decided by the root layout's tag first. A tag of "land" forces landscape,
		// and any other non-empty tag forces portrait. Only a null or empty tag falls back to the
		// device orientation; for example, tag "port" on a landscape device gives isLand false.
		int ori = ContextUtil.getContext().getResources().getConfiguration().orientation;
		Object tag = ((RelativeLayout) view.findViewById(R.id.root_layout))
				.getTag();
		String fin = tag != null ? tag.toString() : null;
		boolean isLand = false;
		if (fin != null && !fin.equals("")) {
			if (fin.equals("land")) {
				isLand = true;
			}
		} else {
			if (ori == Configuration.ORIENTATION_LANDSCAPE) {
				isLand = true;
			}
		}

		// The landscape branch leaves the BorderTextView fields null, and the portrait branch
		// leaves the TextView, WiFi and connection fields null. That is why later code null-checks
		// them.
		if (isLand) {
			mVoltageText = (TextView) view.findViewById(R.id.voltage_txt);
			mVoltageImg = (ImageView) view.findViewById(R.id.voltage_img);

			mDepthText = (TextView) view.findViewById(R.id.depth_txt);
			mTempText = (TextView) view.findViewById(R.id.temp_txt);

			mWiFiLayout = (LinearLayout) view.findViewById(R.id.wifi_layout);
			mConnHint = (TextView) view.findViewById(R.id.conn_state_txt);
			mConnIcon = (ImageView) view.findViewById(R.id.conn_state_img);
		} else {

			mVoltageBText = (BorderTextView) view
					.findViewById(R.id.voltage_txt_b);
			mDepthBText = (BorderTextView) view.findViewById(R.id.depth_txt);
			mTempBText = (BorderTextView) view.findViewById(R.id.temp_txt);
			mTempBText.size_type = 1;
			mVoltageBText.size_type = 1;
		}

		mAlarmMsgHint = (TextView) view.findViewById(R.id.alarm_msg_hint);
		mZoomBtn = (ImageButton) view.findViewById(R.id.zoom_btn);
		mFreBtn = (ImageButton) view.findViewById(R.id.frequency_btn);
		mFrequencyVText = (TextView) view.findViewById(R.id.frequency_txt);
		mFishBtn = (ImageButton) view.findViewById(R.id.fish_btn);
		mSonarPlayBtn = (ImageButton) view.findViewById(R.id.sonar_play_btn);
		mHelpBtn = (ImageButton) view.findViewById(R.id.sonar_help_btn);
		mMasterHint = (TextView) view.findViewById(R.id.master_txt);
		mModelSonarBtn = (ImageButton) view.findViewById(R.id.sonar_data_btn);
		mModelSceneBtn = (ImageButton) view.findViewById(R.id.sonar_cj_btn);

		mSonarPlayBtn.setOnClickListener(listener);
		mHelpBtn.setOnClickListener(listener);
		mModelSonarBtn.setOnClickListener(listener);
		mModelSceneBtn.setOnClickListener(listener);
		// mWiFiLayout is bound only in landscape, and the fish button may be absent from the
		// layout, so both listeners are attached only when the view exists.
		if (mWiFiLayout != null) {
			mWiFiLayout.setOnClickListener(listener);
		}
		mZoomBtn.setOnClickListener(listener);
		if (mFishBtn != null) {
			mFishBtn.setOnClickListener(listener);
		}
		mFreBtn.setOnClickListener(listener);
		mSensitivityBtn.setOnClickListener(listener);
		mAlarmBtn.setOnClickListener(listener);
		mSettingBtn.setOnClickListener(listener);

		// Registered here under "show_net_setting" and removed in unload, so the two calls must be
		// paired.
		UINotice.getOb().onRegister("show_net_setting", notice);

	}

	@Override
	public void unload() {
		UINotice.getOb().unRegister("show_net_setting");
	}

	@Override
	public void loadData() {
		// The label shows the raw native gain plus one as a percent; for example, raw 49 is shown
		// as "50%".
		int gain = NDK.getSonarGain();
		gain = gain + 1;
		mSensitivityText.setText(gain + "%");

		// Only states 0 and 1 change the icon, and any other value leaves it as it was. State 0
		// shows the zoom_out icon, matching what showZoomPop sets after toggling from 1.
		int zoom = NDK.getZoomState();
		// 0-放大
		// 1-缩小
		if (zoom == 0) {
			if (mZoomBtn != null) {
				mZoomBtn.setImageResource(R.drawable.zoom_out_btn);
			}
		} else if (zoom == 1) {
			if (mZoomBtn != null) {
				mZoomBtn.setImageResource(R.drawable.zoom_in_btn);
			}
		}

		// 0 shows off and 1 or 2 (the toggle writes 1) show on; a negative value leaves the icon.
		int fishCharStatus = NDK.menuOption(2, 4, 0);
		// 0-close
		// 1,2-open
		if (fishCharStatus == 0) {
			if (mFishBtn != null) {
				mFishBtn.setImageResource(R.drawable.fish_off_btn);
			}
		} else if (fishCharStatus > 0) {
			if (mFishBtn != null) {
				mFishBtn.setImageResource(R.drawable.fish_on_btn);
			}
		}

		// Values outside 0 to 3 leave the icon unchanged. The raw status is still passed to an
		// open or previously created AlarmPop.
		int alarmStatus = NDK.menuOption(2, 10, 0);
		// 0-close 关闭
		// 3-小
		// 2-中
		// 1-大
		if (alarmStatus == 0) {// close
			mAlarmBtn.setImageResource(R.drawable.alarm_off_btn);
		} else if (alarmStatus == 3) {// 小
			mAlarmBtn.setImageResource(R.drawable.alarm_s_btn);
		} else if (alarmStatus == 2) {// 中
			mAlarmBtn.setImageResource(R.drawable.alarm_m_btn);
		} else if (alarmStatus == 1) {// 大
			mAlarmBtn.setImageResource(R.drawable.alarm_b_btn);
		}

		if (mAlarmPop != null) {
			mAlarmPop.updateView(alarmStatus);
		}

		updateFrequency();
	}

	@Override
	public void updateView() {
		Resources res = LanguageMg.getOb().getResources();
		// Only the connected state writes text, and other states leave the previous text in place.
		// mConnIcon is guarded by mConnHint because both are bound together in landscape.
		if (ConfigInfo.eConnState == EConnState.connect) {
			if (mConnHint != null) {
				mConnHint.setText(res.getString(R.string.connect));
				mConnIcon.setImageResource(R.drawable.conn_ok);
			}
		}

		if (ConfigInfo.isMasterDevice == 1) {
			if (mMasterHint != null) {
				mMasterHint.setText(res.getString(R.string.master));
			}
		} else {
			if (mMasterHint != null) {
				mMasterHint.setText(res.getString(R.string.slave));
			}
		}

		if (ConfigInfo.eSonarUIModel == ESonarUIModel.scene) {
			// The one null check guards both mode buttons, since loadView binds them together.
			if (mModelSceneBtn != null) {
				mModelSceneBtn.setImageResource(R.drawable.sonar_cj_d);
				mModelSonarBtn.setImageResource(R.drawable.sonar_model);
			}
		} else if (ConfigInfo.eSonarUIModel == ESonarUIModel.common) {
			if (mModelSceneBtn != null) {
				mModelSceneBtn.setImageResource(R.drawable.sonar_cj);
				mModelSonarBtn.setImageResource(R.drawable.sonar_model_d);
			}
		}

		if (NDK.getLockState() == 0) {// 正常状态
			if (mSonarPlayBtn != null) {
				mSonarPlayBtn.setImageResource(R.drawable.sonar_play);
			}
		} else {// 回放状态
			if (mSonarPlayBtn != null) {
				mSonarPlayBtn.setImageResource(R.drawable.sonar_pause);
			}
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void updateDepth() {
		// A fresh SonarInfo is filled by the native call. Any return value other than 0 leaves
		// both labels unchanged. Depth is written only when depth_reading_state is 0, while
		// temperature is written regardless of it.
		SonarInfo sonarInfo = new SonarInfo();
		if (NDK.getSonarInfo(sonarInfo) == 0) {
			if (sonarInfo.depth_reading_state == 0) {
				// One decimal is used, with the unit suffix taken from IsMetricUnit; for example,
				// 12.34 in metric gives "12.3M".
				String fin = String.format("%.1f", sonarInfo.water_depth);
				if (sonarInfo.IsMetricUnit == 1) {
					fin += "M";
				} else {
					fin += "Ft";
				}

				if (mDepthText != null) {
					mDepthText.setText(fin);
				} else if (mDepthBText != null) {
					mDepthBText.setText(fin);
				}
			}

			@SuppressWarnings("unused")
			float fTemp = sonarInfo.temperature;
			if (sonarInfo.IsCelsiusUnit == 1) {
				fTemp = sonarInfo.temperature;
			} else {
				fTemp = sonarInfo.temperature;
			}
			// The number is printed as read, and IsCelsiusUnit chooses only the suffix; for
			// example, 21.56 gives "21.6℃".
			String fin = String.format("%.1f", sonarInfo.temperature);
			if (sonarInfo.IsCelsiusUnit == 1) {
				fin += "℃";
			} else {
				fin += "℉";
			}

			if (mTempText != null) {
				mTempText.setText(fin);
			} else if (mTempBText != null) {
				mTempBText.setText(fin);
			}

		}

	}

	@SuppressLint("DefaultLocale")
	@Override
	public void updateVoltage() {
		// The power state is reduced by one and clamped to 0 to 9, which serves as both the image
		// level and the tens digit of the percent. For example, state 5 gives level 4 and "50%",
		// state 12 gives 9 and "100%", and state 0 gives 0 and "10%".
		int voltage = NDK.getDevicePowerState();
		voltage = voltage - 1;

		if (voltage > 9) {
			voltage = 9;
		} else if (voltage < 0) {
			voltage = 0;
		}

		if (mVoltageText != null) {
			mVoltageText.setText((voltage + 1) * 10 + "%");
			mVoltageImg.setImageLevel(voltage);
		} else if (mVoltageBText != null) {
			String fin;
			// In portrait the raw power value is divided by 1000 and printed with one decimal; for
			// example, 12600 gives "12.6v".
			fin = String.format("%.1f", NDK.getDevicePower() / 1000.0);
			fin += "v";
			mVoltageBText.setText(fin);
		}
	}

	@Override
	public void updateFrequency() {// 更新换能器角度
		// Only SHIP and TBOX devices vary the angle: work modes 1 or 4 show 20°, and modes 2 or 5
		// show 40°. Any other mode leaves the label as it was. All other device types always show
		// 30°.
		EDevType nDeviceType = ConfigInfo.nDeviceType;
		int nProCHIndex = NDK.getFrequencyWorkMode();
		if (nDeviceType == EDevType.SHIP || nDeviceType == EDevType.TBOX) {
			if (nProCHIndex == 1 || nProCHIndex == 4) {
				mFrequencyVText.setText("20°");
				
			} else if (nProCHIndex == 2||nProCHIndex==5) {
				mFrequencyVText.setText("40°");
			}
		} else {
			if (mFrequencyVText != null) {
				mFrequencyVText.setText("30°");
			}
		}
	}

	@Override
	public void updateGpsCompass() {
	}

	@Override
	public void showButton(boolean isShow) {
	}

	@Override
	public void updateWifiState() {
	}

	@Override
	public void updateAlarmMsg(boolean isShow) {
		// Each call with isShow true consumes the oldest queued alarm. It shows sText when
		// present, otherwise the text looked up by nType, and then removes the alarm. With an
		// empty queue, or with isShow false, the hint is hidden.
		if (isShow) {// 显示报警消息
			if (FishService.getOb().mAlarm.size() > 0) {
				if (FishService.getOb().mAlarm.get(0).sText == null) {
					mAlarmMsgHint.setText(SonarLayout
							.getText(FishService.getOb().mAlarm.get(0).nType));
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
		int gain = NDK.getSonarGain();
		gain = gain + 1;
		// Returning early avoids rewriting the label on every poll when the gain has not changed.
		if (nGain == gain) {
			return;
		}
		nGain = gain;

		mSensitivityText.setText(gain + "%");
	}

	private void showSensitivityPop() {
		// Pressing the button while the popup is open dismisses it and returns. Otherwise a new
		// popup is created and anchored to the sensitivity layout's position and size.
		if (mSensitivityPop != null) {
			Log.i(TAG, "show = " + mSensitivityPop.isShow());
			if (mSensitivityPop.isShow()) {
				mSensitivityPop.dismiss();
				return;
			}
		}
		mSensitivityPop = new SensitivityPop(ContextUtil.getContext());

		int view_x = (int) mSensitivityLayout.getX();
		int view_y = (int) mSensitivityLayout.getY();
		int view_w = mSensitivityLayout.getWidth();
		int view_h = mSensitivityLayout.getHeight();

		mSensitivityPop.showPopWindow(mSensitivityLayout, view_x, view_y,
				view_w, view_h, iSettingListener);
	}

	private void showAlarmPop() {
		// The alarm button toggles its popup in the same way, anchored to the button itself.
		if (mAlarmPop != null) {
			Log.i(TAG, "show = " + mAlarmPop.isShow());
			if (mAlarmPop.isShow()) {
				mAlarmPop.dismiss();
				return;
			}
		}
		mAlarmPop = new AlarmPop(ContextUtil.getContext());

		int view_x = (int) mAlarmBtn.getX();
		int view_y = (int) mAlarmBtn.getY();
		int view_w = mAlarmBtn.getWidth();
		int view_h = mAlarmBtn.getHeight();
		mAlarmPop.showPopWindow(mAlarmBtn, view_x, view_y, view_w, view_h,
				iSettingListener);
	}

	private void showFishCharPop() {
		// The fish option acts as a toggle. A current value of 0 writes 1 and shows the on icon;
		// any other value, including 2 or a negative one, writes 0 and shows off.
		int fishCharStatus = NDK.menuOption(2, 4, 0);
		if (fishCharStatus == 0) {
			NDK.menuOption(4, 4, 1);
			mFishBtn.setImageResource(R.drawable.fish_on_btn);
		} else {
			NDK.menuOption(4, 4, 0);
			mFishBtn.setImageResource(R.drawable.fish_off_btn);
		}
	}

	private void showZoomPop() {
		// Zoom does nothing in scene mode.
		if (ConfigInfo.eSonarUIModel == ESonarUIModel.scene) {
			return;
		}

		int zoom = NDK.getZoomState();
		// 0-放大
		// 1-缩小
		if (zoom == 0) {// Zoom In
			// The same key is sent in both branches. The icon and nSonarChannel come from the
			// state read before the key: 0 sets channel 2 with the zoom_in icon, and any other
			// value sets channel 1.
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
		// The menu dialog also toggles, and it is built on the current activity rather than the
		// application context.
		if (mSonarMenuDialog != null && mSonarMenuDialog.isShowing()) {
			mSonarMenuDialog.cancel();
			return;
		}

		mSonarMenuDialog = new SonarMenuDialog(
				ContextUtil.getCurrentActivity());
		mSonarMenuDialog.showDialog(iSettingListener);
	}

	private void showNetSettingDailog() {
		if (mNetSettingDialog != null && mNetSettingDialog.isShowing()) {
			mNetSettingDialog.cancel();
			return;
		}

		mNetSettingDialog = new NetSettingDialog(
				ContextUtil.getCurrentActivity(), 1);
		mNetSettingDialog.showDialog();
	}

	private void showHelpDialog() {
		// Unlike the other dialogs, a second press while help is open is ignored rather than
		// closing it.
		if (mHelpDialog != null && mHelpDialog.isShowing()) {
			return;
		}

		mHelpDialog = new HelpDialog(ContextUtil.getCurrentActivity());
		int w = ContextUtil.getWidth();
		int h = ContextUtil.getHeight();
		// The help dialog size is half the screen in each dimension; for example, 1920x1080 gives
		// 960x540.
		w = w / 2;
		h = h / 2;
		mHelpDialog.showDialog(w, h);
	}

	@Override
	public void displayView(boolean displayAll) {
	}

	@Override
	public boolean onClick() {
		return false;
	}

	@Override
	public void closeDialog() {

		// Only the two popups are dismissed here; the menu, network and help dialogs are left as
		// they are.
		if (mSensitivityPop != null && mSensitivityPop.isShow()) {
			mSensitivityPop.dismiss();
		}

		if (mAlarmPop != null && mAlarmPop.isShow()) {
			mAlarmPop.dismiss();
		}
	}

	@Override
	public void setIViewChange(SonarLayout.IViewChange iViewChange) {
		// This callback is used by the mode switches and by "uimodel" changes whenever sonar is
		// the big view, so it must be set before those can occur.
		this.iViewChange = iViewChange;
	}
}
