/*
 * Builds the sonar settings menu page inside a supplied layout and keeps each button and seek bar
 * in step with settings read and written through NDK.menuOption. loadView inflates the page, binds
 * every widget to one shared click listener or one shared seek-bar listener, and ends with
 * loadData, which labels the widgets and paints each group from the current setting values. A
 * click or a finished drag writes the new value back with a first argument of 4, while reads in
 * this file use 2. The group that changed is then repainted. Small-view choices for the sonar, map
 * and video screens live in static ConfigInfo fields and are also stored through SharePreference.
 */
package com.welvivel.fishfinder.view.sonar;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.enums.EDevType;
import com.welvivel.fishfinder.enums.EViewType;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.info.Define;
import com.welvivel.fishfinder.ndk.NDK;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.tools.SharePreference;
import com.welvivel.fishfinder.view.PSeekBar;

import java.util.ArrayList;

public class MenuSettingView extends IMenuView
{
	/**
	 * Scroll view that holds the page; a seek-bar drag turns off its touch interception, and
	 * releasing the bar turns it back on.
	 */
	private ScrollView mRootLayout;
	private View sView;
	private TextView mUnitMC;
	private TextView mUnitMF;
	private TextView mUnitFC;
	private TextView mUnitFF;

	private TextView mFishAlarmOff;
	private TextView mFishAlarmB;
	private TextView mFishAlarmM;
	private TextView mFishAlarmS;

	private TextView mFishIconOffOff;
	private TextView mFishIconOnOff;
	private TextView mFishIconOnOn;

	private ImageButton mBatteryAlarmBtn;
	private PSeekBar mRefreshSeekBar;
	private PSeekBar mDepthSeekBar;
	private PSeekBar mFrequencySeekBar;

	private ImageButton mSonarMapBtn;
	private ImageButton mSonarVideoBtn;

	private ImageButton mMapSonarBtn;
	private ImageButton mMapVideoBtn;

	private ImageButton mVideoSonarBtn;
	private ImageButton mVideoMapBtn;

	private TextView mSmallViewSettingTxt;

	private TextView mRefreshHint;
	private TextView mUnitHint;
	private TextView mFishAlarmHint;
	private TextView mFishIconHint;
	private TextView mDepthAlarmHint;
	private TextView mBatteryAlarmHint;
	private TextView mFrequencyHint;

	/**
	 * Localised resources taken from LanguageMg in loadData, so labels follow the app's language
	 * rather than the system one.
	 */
	private Resources re;

	@Override
	public void loadView(Context context, ScrollView rootLayout, LinearLayout layout, int nWidth, int nHeight)
	{
		// The view is inflated without a parent, so it is attached only by the addView call below.
		sView = LayoutInflater.from(context).inflate(R.layout.sonar_menu_setting, null);
		layout.removeAllViews();
		// Measuring with 0 for both specs is UNSPECIFIED mode, so the height read next is the
		// layout's natural, unconstrained height.
		sView.measure(0, 0);

		int height = sView.getMeasuredHeight();
		if (ContextUtil.getWidth() < ContextUtil.getHeight())
		{
			// Portrait screens get 100 px more than the measured height.
			layout.addView(sView, nWidth, height + 100);
		}
		else
		{
			layout.addView(sView, nWidth, height);
		}

		// The scroll view is kept so the seek-bar listener can stop it from stealing horizontal
		// drags.
		mRootLayout = rootLayout;

		mUnitMC = (TextView) sView.findViewById(R.id.unit_mc_txt);
		mUnitMF = (TextView) sView.findViewById(R.id.unit_mf_txt);
		mUnitFC = (TextView) sView.findViewById(R.id.unit_fc_txt);
		mUnitFF = (TextView) sView.findViewById(R.id.unit_ff_txt);
		mUnitMC.setOnClickListener(listener);
		mUnitMF.setOnClickListener(listener);
		mUnitFC.setOnClickListener(listener);
		mUnitFF.setOnClickListener(listener);

		mFishAlarmOff = (TextView) sView.findViewById(R.id.fish_alarm_off);
		mFishAlarmB = (TextView) sView.findViewById(R.id.fish_alarm_b);
		mFishAlarmM = (TextView) sView.findViewById(R.id.fish_alarm_m);
		mFishAlarmS = (TextView) sView.findViewById(R.id.fish_alarm_s);
		mFishAlarmOff.setOnClickListener(listener);
		mFishAlarmB.setOnClickListener(listener);
		mFishAlarmM.setOnClickListener(listener);
		mFishAlarmS.setOnClickListener(listener);

		mFishIconOffOff = (TextView) sView.findViewById(R.id.fish_icon_off_off);
		mFishIconOnOff = (TextView) sView.findViewById(R.id.fish_icon_on_off);
		mFishIconOnOn = (TextView) sView.findViewById(R.id.fish_icon_on_on);
		mFishIconOffOff.setOnClickListener(listener);
		mFishIconOnOff.setOnClickListener(listener);
		mFishIconOnOn.setOnClickListener(listener);

		mBatteryAlarmBtn = (ImageButton) sView.findViewById(R.id.battery_alarm_btn);
		mBatteryAlarmBtn.setOnClickListener(listener);

		mRefreshSeekBar = (PSeekBar) sView.findViewById(R.id.refresh_seekbar);
		mDepthSeekBar = (PSeekBar) sView.findViewById(R.id.depth_alarm_seekbar);
		mFrequencySeekBar = (PSeekBar) sView.findViewById(R.id.frequency_model);

		mSonarMapBtn = (ImageButton) sView.findViewById(R.id.sonar_map_btn);
		mSonarVideoBtn = (ImageButton) sView.findViewById(R.id.sonar_video_btn);

		mMapSonarBtn = (ImageButton) sView.findViewById(R.id.map_sonar_btn);
		mMapVideoBtn = (ImageButton) sView.findViewById(R.id.map_video_btn);

		mVideoSonarBtn = (ImageButton) sView.findViewById(R.id.video_sonar_btn);
		mVideoMapBtn = (ImageButton) sView.findViewById(R.id.video_map_btn);

		mSmallViewSettingTxt = (TextView) sView.findViewById(R.id.small_view_setting_hint);

		mSonarMapBtn.setOnClickListener(listener);
		mSonarVideoBtn.setOnClickListener(listener);

		mMapSonarBtn.setOnClickListener(listener);
		mMapVideoBtn.setOnClickListener(listener);

		mVideoSonarBtn.setOnClickListener(listener);
		mVideoMapBtn.setOnClickListener(listener);

		mRefreshSeekBar.setOnSeekBarChangeListener(changeListener);
		mDepthSeekBar.setOnSeekBarChangeListener(changeListener);
		mFrequencySeekBar.setOnSeekBarChangeListener(changeListener);

		// On a device whose isMasterDevice is 0, units and frequency are read-only; getBeamAngle
		// later applies the same master check again to the frequency bar.
		if (ConfigInfo.isMasterDevice == 0)
		{
			mUnitMC.setEnabled(false);
			mUnitMF.setEnabled(false);
			mUnitFC.setEnabled(false);
			mUnitFF.setEnabled(false);
			mFrequencySeekBar.setEnabled(false);
		}

		mRefreshHint = (TextView) sView.findViewById(R.id.refresh_hint);
		mUnitHint = (TextView) sView.findViewById(R.id.unit_hint);
		mFishAlarmHint = (TextView) sView.findViewById(R.id.fish_alarm_hint);
		mFishIconHint = (TextView) sView.findViewById(R.id.fish_icon_hint);
		mBatteryAlarmHint = (TextView) sView.findViewById(R.id.battery_alarm_hint);
		mDepthAlarmHint = (TextView) sView.findViewById(R.id.depth_alarm_hint);
		mFrequencyHint = (TextView) sView.findViewById(R.id.frequency_model_hint);

		// Runs last because it writes to every widget looked up above.
		loadData();
	}

	@Override
	public void unLoad()
	{
	}

	/**
	 * Fills the labels and reads each setting with menuOption(2, key, 0); keys 9, 7, 10, 4, 11 and
	 * 12 are the same ones the listeners write with menuOption(4, key, value).
	 */
	private void loadData()
	{
		re = LanguageMg.getOb().getResources();
		String strOff = re.getString(R.string.off);
		mFishAlarmOff.setText(strOff);
		strOff = re.getString(R.string.snmnu_large);
		mFishAlarmB.setText(strOff);
		strOff = re.getString(R.string.snmnu_large) + "/" + re.getString(R.string.snmnu_medium);
		mFishAlarmM.setText(strOff);
		strOff = re.getString(R.string.snmnu_large) + "/" + re.getString(R.string.snmnu_medium) + "/" + re.getString(R.string.snmnu_small);
		mFishAlarmS.setText(strOff);

		String strOffOff = re.getString(R.string.off) + "/" + re.getString(R.string.off);
		mFishIconOffOff.setText(strOffOff);
		String strOnOff = re.getString(R.string.on) + "/" + re.getString(R.string.off);
		mFishIconOnOff.setText(strOnOff);
		String strOnOn = re.getString(R.string.on) + "/" + re.getString(R.string.on);
		mFishIconOnOn.setText(strOnOn);

		mRefreshSeekBar.setMaxValue(9);
		mDepthSeekBar.setMaxValue(100);
		// The refresh setting is a progress of 0 to 9, and a negative read is clamped to 0. For
		// example, a read of 4 shows "50", since the label is (index + 1) * 10.
		int refreshIndex = NDK.menuOption(2, 9, 0);
		if (refreshIndex < 0)
			refreshIndex = 0;
		mRefreshSeekBar.setProgress(refreshIndex);
		mRefreshSeekBar.showText("" + (refreshIndex + 1) * 10);

		updateUnit(NDK.menuOption(2, 7, 0));
		updateFishAlarm(NDK.menuOption(2, 10, 0));
		updateFishIcon(NDK.menuOption(2, 4, 0));

		updateShareTracks();
		upateBatteryAlarm();

		// The depth list must be built before the bar's maximum is set from its size. In metres it
		// holds 31 entries, so the maximum is 30.
		getDepthAlarm();
		int maxProgress = mDepthAlarmList.size() - 1;
		mDepthSeekBar.setMaxValue(maxProgress);
		int depthAlarmIndex = NDK.menuOption(2, 11, 0);
		// A stored index at or beyond the list size leaves the depth bar's progress and label
		// untouched.
		if (depthAlarmIndex < mDepthAlarmList.size())
		{
			if (depthAlarmIndex < 0)
				depthAlarmIndex = 0;
			String value = mDepthAlarmList.get(depthAlarmIndex);
			mDepthSeekBar.setProgress(depthAlarmIndex);
			mDepthSeekBar.showText(value);
		}

		// The frequency bar has only two positions, 0 and 1; getBeamAngle sets which one from the
		// device type and work mode.
		mFrequencySeekBar.setMaxValue(1);
		getBeamAngle(ConfigInfo.nDeviceType, NDK.getFrequencyWorkMode());
		mRefreshHint.setText(re.getString(R.string.switcher_chart_speed));
		mUnitHint.setText(re.getString(R.string.switcher_units));
		mFishAlarmHint.setText(re.getString(R.string.switcher_fish_alarm));
		mFishIconHint.setText(re.getString(R.string.switcher_fish_symbols_depth));
		mDepthAlarmHint.setText(re.getString(R.string.switcher_depth_alarm));

		mBatteryAlarmHint.setText(re.getString(R.string.switcher_battery_alarm));
		mFrequencyHint.setText(re.getString(R.string.frequency_mode));
		mSmallViewSettingTxt.setText(re.getString(R.string.small_view_setting_hint));
		// Index 0 repaints all three small-view groups at once.
		updateSmallView(0);
	}

	/**
	 * viewIndex 1 is the sonar screen, 2 the map screen and 3 the video screen. Choosing the value
	 * already held returns early, which skips both the preference write and the repaint. Stored
	 * values are: small_sonar 0 for map and 1 for video; small_map 0 for sonar and 1 for video;
	 * small_video 0 for sonar and 1 for map.
	 */
	private void save(int viewIndex, EViewType eType)
	{
		if (viewIndex == 1)
		{
			if (eType == ConfigInfo.eSonarSmallView)
				return;
			ConfigInfo.eSonarSmallView = eType;
			if (eType == EViewType.map)
			{
				SharePreference.getOb().setIntConfig("small_sonar", 0);
			}
			else if (eType == EViewType.video)
			{
				SharePreference.getOb().setIntConfig("small_sonar", 1);
			}
		}
		else if (viewIndex == 2)
		{
			if (eType == ConfigInfo.eMapSmallView)
				return;
			ConfigInfo.eMapSmallView = eType;
			if (eType == EViewType.sonar)
			{
				SharePreference.getOb().setIntConfig("small_map", 0);
			}
			else if (eType == EViewType.video)
			{
				SharePreference.getOb().setIntConfig("small_map", 1);
			}
		}
		else if (viewIndex == 3)
		{
			if (eType == ConfigInfo.eVideoSmallView)
				return;
			ConfigInfo.eVideoSmallView = eType;
			if (eType == EViewType.sonar)
			{
				SharePreference.getOb().setIntConfig("small_video", 0);
			}
			else if (eType == EViewType.map)
			{
				SharePreference.getOb().setIntConfig("small_video", 1);
			}
		}

		updateSmallView(viewIndex);
	}

	/**
	 * Paints each pair of small-view buttons so that the chosen one uses a blue image and the
	 * other a gray one. For example, with eMapSmallView equal to video, the map-sonar button gets
	 * s_sonar_gray and the map-video button gets s_video_blue. An index of 0 paints all three
	 * pairs, and 1 to 3 paints just one.
	 */
	private void updateSmallView(int viewIndex)
	{
		int bgSonarId = 0;
		int bgVideoId = 0;
		// 声纳
		if (viewIndex == 0 || viewIndex == 1)
		{
			if (ConfigInfo.eSonarSmallView == EViewType.map)
			{
				bgSonarId = R.drawable.s_map_blue;
				bgVideoId = R.drawable.s_video_gray;
			}
			else if (ConfigInfo.eSonarSmallView == EViewType.video)
			{
				bgSonarId = R.drawable.s_map_gray;
				bgVideoId = R.drawable.s_video_blue;
			}

			mSonarMapBtn.setImageResource(bgSonarId);
			mSonarVideoBtn.setImageResource(bgVideoId);
		}

		// 地图
		if (viewIndex == 0 || viewIndex == 2)
		{
			if (ConfigInfo.eMapSmallView == EViewType.sonar)
			{
				bgVideoId = R.drawable.s_video_gray;
				bgSonarId = R.drawable.s_sonar_blue;
			}
			else if (ConfigInfo.eMapSmallView == EViewType.video)
			{
				bgSonarId = R.drawable.s_sonar_gray;
				bgVideoId = R.drawable.s_video_blue;
			}

			mMapSonarBtn.setImageResource(bgSonarId);
			mMapVideoBtn.setImageResource(bgVideoId);
		}

		// 视频
		if (viewIndex == 0 || viewIndex == 3)
		{
			if (ConfigInfo.eVideoSmallView == EViewType.sonar)
			{
				bgSonarId = R.drawable.s_sonar_blue;
				bgVideoId = R.drawable.s_map_gray;
			}
			else if (ConfigInfo.eVideoSmallView == EViewType.map)
			{
				bgSonarId = R.drawable.s_sonar_gray;
				bgVideoId = R.drawable.s_map_blue;
			}

			mVideoSonarBtn.setImageResource(bgSonarId);
			mVideoMapBtn.setImageResource(bgVideoId);
		}
	}

	/**
	 * Finds the clicked view by comparing it to each field in turn. Unit, fish alarm and fish icon
	 * buttons write their position with menuOption(4, key, position) and then highlight that same
	 * position. Small-view buttons go through save.
	 */
	View.OnClickListener listener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// Used only by the battery branch.
			int modify = 0;

			if (v.equals(mUnitMC))
			{
				NDK.menuOption(4, 7, 0);
				updateUnit(0);
			}
			else if (v.equals(mUnitMF))
			{
				NDK.menuOption(4, 7, 1);
				updateUnit(1);
			}
			else if (v.equals(mUnitFC))
			{
				NDK.menuOption(4, 7, 2);
				updateUnit(2);
			}
			else if (v.equals(mUnitFF))
			{
				NDK.menuOption(4, 7, 3);
				updateUnit(3);
			}
			else if (v.equals(mFishAlarmOff))
			{
				NDK.menuOption(4, 10, 0);
				updateFishAlarm(0);
			}
			else if (v.equals(mFishAlarmB))
			{
				NDK.menuOption(4, 10, 1);
				updateFishAlarm(1);
			}
			else if (v.equals(mFishAlarmM))
			{
				NDK.menuOption(4, 10, 2);
				updateFishAlarm(2);
			}
			else if (v.equals(mFishAlarmS))
			{
				NDK.menuOption(4, 10, 3);
				updateFishAlarm(3);
			}
			else if (v.equals(mFishIconOffOff))
			{
				NDK.menuOption(4, 4, 0);
				updateFishIcon(0);
			}
			else if (v.equals(mFishIconOnOff))
			{
				NDK.menuOption(4, 4, 1);
				updateFishIcon(1);
			}
			else if (v.equals(mFishIconOnOn))
			{
				NDK.menuOption(4, 4, 2);
				updateFishIcon(2);
			}
			else if (v.equals(mBatteryAlarmBtn))
			{
				// Toggles the alarm: a read of 0 writes 1, and any other value writes 0.
				// upateBatteryAlarm then reads the value back, so the image reflects what was
				// stored.
				modify = (NDK.menuOption(2, 12, 0) == 0) ? 1 : 0;
				NDK.menuOption(4, 12, modify);
				upateBatteryAlarm();
			}
			else if (v.equals(mSonarMapBtn))
			{
				save(1, EViewType.map);
			}
			else if (v.equals(mSonarVideoBtn))
			{
				save(1, EViewType.video);
			}
			else if (v.equals(mMapSonarBtn))
			{
				save(2, EViewType.sonar);
			}
			else if (v.equals(mMapVideoBtn))
			{
				save(2, EViewType.video);
			}
			else if (v.equals(mVideoSonarBtn))
			{
				save(3, EViewType.sonar);
			}
			else if (v.equals(mVideoMapBtn))
			{
				save(3, EViewType.map);
			}
		}
	};

	/**
	 * Resets all four unit buttons to gray, then marks the one at index blue. Any index outside 0
	 * to 3 leaves all of them gray.
	 */
	private void updateUnit(int index)
	{
		mUnitMC.setBackgroundResource(R.drawable.fish_switch_gray);
		mUnitMF.setBackgroundResource(R.drawable.fish_switch_gray);
		mUnitFC.setBackgroundResource(R.drawable.fish_switch_gray);
		mUnitFF.setBackgroundResource(R.drawable.fish_switch_gray);
		switch (index)
		{
			case 0:
				mUnitMC.setBackgroundResource(R.drawable.fish_switch_blue);
				break;
			case 1:
				mUnitMF.setBackgroundResource(R.drawable.fish_switch_blue);
				break;
			case 2:
				mUnitFC.setBackgroundResource(R.drawable.fish_switch_blue);
				break;
			case 3:
				mUnitFF.setBackgroundResource(R.drawable.fish_switch_blue);
				break;
			default:
				break;
		}
	}

	/**
	 * Same gray-then-blue pattern for the four fish alarm buttons; index 0 is off, and each higher
	 * index adds one more size to the label.
	 */
	private void updateFishAlarm(int index)
	{
		mFishAlarmOff.setBackgroundResource(R.drawable.fish_switch_gray);
		mFishAlarmB.setBackgroundResource(R.drawable.fish_switch_gray);
		mFishAlarmM.setBackgroundResource(R.drawable.fish_switch_gray);
		mFishAlarmS.setBackgroundResource(R.drawable.fish_switch_gray);
		switch (index)
		{

			case 0:
				mFishAlarmOff.setBackgroundResource(R.drawable.fish_switch_blue);
				break;
			case 1:
				mFishAlarmB.setBackgroundResource(R.drawable.fish_switch_blue);
				break;
			case 2:
				mFishAlarmM.setBackgroundResource(R.drawable.fish_switch_blue);
				break;
			case 3:
				mFishAlarmS.setBackgroundResource(R.drawable.fish_switch_blue);
				break;

			default:
				break;
		}
	}

	/**
	 * Same pattern for the three fish icon buttons, valid for index 0 to 2.
	 */
	private void updateFishIcon(int index)
	{
		mFishIconOffOff.setBackgroundResource(R.drawable.fish_switch_gray);
		mFishIconOnOff.setBackgroundResource(R.drawable.fish_switch_gray);
		mFishIconOnOn.setBackgroundResource(R.drawable.fish_switch_gray);
		switch (index)
		{
			case 0:
				mFishIconOffOff.setBackgroundResource(R.drawable.fish_switch_blue);
				break;
			case 1:
				mFishIconOnOff.setBackgroundResource(R.drawable.fish_switch_blue);
				break;
			case 2:
				mFishIconOnOn.setBackgroundResource(R.drawable.fish_switch_blue);
				break;

			default:
				break;
		}
	}

	private void updateShareTracks()
	{
	}

	/**
	 * Depth alarm labels indexed by seek-bar progress; entry 0 is always "Off". loadData and the
	 * seek-bar listener both read it.
	 */
	private ArrayList<String> mDepthAlarmList = new ArrayList<String>();

	/**
	 * Rebuilds the list from the unit setting read fresh from NDK. Unit values 2 and 3 give feet,
	 * and 0 and 1 give metres.
	 */
	protected void getDepthAlarm()
	{
		mDepthAlarmList.clear();
		mDepthAlarmList.add("Off");

		int nUnit = NDK.menuOption(2, 7, 0);
		boolean mUsingFeet;
		if (nUnit >= 2)
		{
			mUsingFeet = true;
		}
		else
		{
			mUsingFeet = false;
		}

		if (mUsingFeet)
		{
			// Feet run from 3 to 99, so progress 1 shows "3Ft" and progress 97 shows "99Ft", out
			// of 98 entries in total.
			for (int i = 3; i <= 99; i++)
			{
				mDepthAlarmList.add(i + "Ft");
			}
		}
		else
		{
			// Metres run from 1 to 30, so progress 1 shows "1M" and progress 30 shows "30M".
			for (int i = 1; i <= 30; i++)
			{
				mDepthAlarmList.add(i + "M");
			}
		}
	}

	/**
	 * Progress changes during a drag only update the label text. The value is written to NDK only
	 * when the drag stops.
	 */
	PSeekBar.OnSeekBarChangeListener changeListener = new PSeekBar.OnSeekBarChangeListener()
	{

		@Override
		public void onStopTrackingTouch(PSeekBar seekBar, int progress)
		{
			if (seekBar.equals(mRefreshSeekBar))
			{
				// The refresh progress of 0 to 9 is written as is, and the label shows it scaled
				// by ten.
				NDK.menuOption(4, 9, progress);
				mRefreshSeekBar.showText("" + (progress + 1) * 10);
			}
			else if (seekBar.equals(mDepthSeekBar))
			{
				// The depth progress is stored as a list index, not as a depth value.
				NDK.menuOption(4, 11, progress);
				String value = mDepthAlarmList.get(progress);
				mDepthSeekBar.showText(value);
			}
			else if (seekBar.equals(mFrequencySeekBar))
			{
				// For the frequency bar, the progress itself is not sent. An ESC key code goes
				// through NDK.onKey, and the bar is then redrawn from the work mode read back.
				NDK.onKey(Define.BTN_ESC);
				getBeamAngle(ConfigInfo.nDeviceType, NDK.getFrequencyWorkMode());
			}

			// Hands vertical scrolling back to the scroll view once the drag ends.
			mRootLayout.requestDisallowInterceptTouchEvent(false);
		}

		@Override
		public void onStartTrackingTouch(PSeekBar seekBar)
		{
		}

		@Override
		public void onProgressChanged(PSeekBar seekBar, int progress)
		{
			// Stops the surrounding ScrollView from intercepting the gesture while the bar is
			// being dragged.
			mRootLayout.requestDisallowInterceptTouchEvent(true);

			if (seekBar.equals(mRefreshSeekBar))
			{
				mRefreshSeekBar.showText("" + (progress + 1) * 10);
			}
			else if (seekBar.equals(mDepthSeekBar))
			{
				String value = mDepthAlarmList.get(progress);
				mDepthSeekBar.showText(value);
			}
		}
	};

	protected void getBeamAngle(EDevType type, int mode)
	{
		// Only SHIP and TBOX can switch frequency, and only from the master. Modes 1 and 4 map to
		// progress 1 (200 kHz), and modes 2 and 5 map to progress 0 (83 kHz). Any other mode leaves
		// the bar as it was.
		if (type == EDevType.SHIP || type == EDevType.TBOX)
		{
			// Even on SHIP or TBOX, the bar is enabled only when this device is the master.
			mFrequencySeekBar.setEnabled(ConfigInfo.isMasterDevice != 0);
			if (mode == 1 || mode == 4)
			{
				mFrequencySeekBar.setProgress(1);
				mFrequencySeekBar.showText("200Khz(20°)");
			}
			else if (mode == 2 || mode == 5)
			{
				mFrequencySeekBar.setProgress(0);
				mFrequencySeekBar.showText("83Khz(40°)");
			}
		}
		else
		{
			// Other device types show one fixed label and cannot be changed.
			mFrequencySeekBar.setEnabled(false);
			mFrequencySeekBar.showText("125Khz(30°)");
		}
	}

	/**
	 * Chooses the off image when setting 12 reads 0, and the on image for any other value.
	 */
	private void upateBatteryAlarm()
	{
		if (NDK.menuOption(2, 12, 0) == 0)
		{
			mBatteryAlarmBtn.setImageResource(R.drawable.off);
		}
		else
		{
			mBatteryAlarmBtn.setImageResource(R.drawable.on);
		}
	}
}
