/*
 * Dialog with marker, general and setting tabs that share one content container. A tab click
 * creates that tab's menu view if needed, asks it to load into mLayout at the dialog's size, and
 * calls updateView to highlight the tab. The constructor loads the general tab, so the dialog
 * opens on it. showDialog only sizes and shows the window, and closeDialog unloads the setting
 * view, if one exists, before dismissing.
 */
package com.welvivel.fishfinder.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.view.ship.MenuGeneralView;
import com.welvivel.fishfinder.view.ship.MenuMarkerView;
import com.welvivel.fishfinder.view.ship.MenuSettingView;

public class ShipSettingDialog extends Dialog {
	// View index: 1:Marker, 2:General, 3:Setting
	private Window window;
	private ImageButton mCancelBtn;
	private TextView mGeneralTag, mMarkerTag,mSettingText;
	private RelativeLayout mSettingTag;
	private LinearLayout mLayout;
	/**
	 * Dialog size, fixed at construction: 11/15 of the screen width and 4/5 of its height, e.g.
	 * 1408 by 864 on a 1920x1080 screen.
	 */
	private int nHeigth, nWidth;
	private View mView;
	private MenuGeneralView mGeneralView;
	private MenuMarkerView mMarkerView;
	private MenuSettingView mSettingView;
	private Resources re;

	public ShipSettingDialog(Context context) {
		super(context, R.style.dialog_style);
		initView();
	}

	private void initView() {
		mView = LayoutInflater.from(getContext()).inflate(R.layout.ship_menu_view, null);
		mCancelBtn = (ImageButton) mView.findViewById(R.id.close_btn);
		mSettingText = (TextView)mView.findViewById(R.id.setting_txt);
		mSettingTag = (RelativeLayout)mView.findViewById(R.id.setting_tag);
		mGeneralTag = (TextView) mView.findViewById(R.id.general_tag);
		
		mLayout = (LinearLayout) mView.findViewById(R.id.view_layout);
		mMarkerTag = (TextView) mView.findViewById(R.id.marker_tag);
		mSettingTag.setOnClickListener(listener);
		mGeneralTag.setOnClickListener(listener);
		mMarkerTag.setOnClickListener(listener);
		mCancelBtn.setOnClickListener(listener);
		
		mGeneralTag.setText(LanguageMg.getOb().getString(
				R.string.menu_item_general));
		mSettingText.setText(LanguageMg.getOb().getString(
				R.string.menu_item_setup));
		mMarkerTag.setText(LanguageMg.getOb().getString(
				R.string.ship_fish_marker));

		nWidth = ContextUtil.getWidth() * 11 / 15;
		nHeigth = ContextUtil.getHeight() * 4 / 5;
		mGeneralView = new MenuGeneralView();
		// The tag has not been laid out at this point, so getHeight returns 0 and the general view
		// gets the full dialog height.
		mGeneralView.loadView(getContext(), null, mLayout, nWidth, nHeigth
				- mGeneralTag.getHeight());
		updateView(2);
		super.setContentView(mView);
	}

	private void updateView(int nViewIndex) {
		// Resets all three tabs to the plain background and black text and reloads their labels
		// from the current language resources. It then highlights only the tab that matches
		// nViewIndex in blue; any other index leaves no tab highlighted.
		re = LanguageMg.getOb().getResources();
		mSettingTag.setBackgroundResource(R.drawable.sonar_setting_btn_null);
		mSettingText.setTextColor(Color.BLACK);
		mSettingText.setText(re.getString(R.string.menu_item_setup));

		mGeneralTag.setBackgroundResource(R.drawable.sonar_setting_btn_null);
		mGeneralTag.setTextColor(Color.BLACK);
		mGeneralTag.setText(re.getString(
				R.string.menu_item_general));
		mMarkerTag.setBackgroundResource(R.drawable.sonar_setting_btn_null);
		mMarkerTag.setTextColor(Color.BLACK);
		mMarkerTag.setText(re.getString(R.string.ship_fish_marker));

		if (nViewIndex == 3) {
			mSettingTag.setBackgroundResource(R.drawable.sonar_setting_btn);
			mSettingText.setTextColor(Color.argb(255,13,173,222));
		} else if (nViewIndex == 2) {
			mGeneralTag.setBackgroundResource(R.drawable.sonar_setting_btn);
			mGeneralTag.setTextColor(Color.argb(255,13,173,222));
		} else if (nViewIndex == 1) {
			mMarkerTag.setBackgroundResource(R.drawable.sonar_setting_btn);
			mMarkerTag.setTextColor(Color.argb(255,13,173,222));
		}
	}

	/**
	 * The window is centred at the size computed in initView; the content stays on whichever tab
	 * was selected last, because the dialog object and its views are reused.
	 */
	public void showDialog(int nClickIndex, int nDialogType) {
		window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		params.width = nWidth;
		params.height = nHeigth;
		window.setAttributes(params);
		show();
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.equals(mCancelBtn)) {
				closeDialog();
			} else if (v.equals(mSettingTag)) {
				// Each tab view is created on its first click and reused later, but loadView is
				// called on every click, so switching back to a tab loads it again.
				if (mSettingView == null) 
					mSettingView = new MenuSettingView();
				mSettingView.loadView(getContext(), null, mLayout, nWidth,nHeigth - mGeneralTag.getHeight());
				updateView(3);
			} else if (v.equals(mGeneralTag)) {
				if (mGeneralView == null)
					mGeneralView = new MenuGeneralView();
				mGeneralView.loadView(getContext(), null, mLayout, nWidth,nHeigth - mGeneralTag.getHeight());
				updateView(2);
			} else if (v.equals(mMarkerTag)) {
				if (mMarkerView == null) 
					mMarkerView = new MenuMarkerView();
				mMarkerView.loadView(getContext(), null, mLayout, nWidth,nHeigth - mMarkerTag.getHeight());
				updateView(1);
			}
		};
	};

	public void closeDialog() {
		// Only the setting view is unloaded here; the general and marker views are left as they
		// are.
		if (mSettingView != null){
			mSettingView.unLoad();
		}
		dismiss();
	}

}
