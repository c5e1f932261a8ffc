/*
 * Builds a ship settings panel inside a container it is handed: it inflates a layout, sets every
 * label from the language-selected resources, and preselects one map-source checkbox from
 * ConfigInfo.eMapType. The two checkboxes act as a pair and only stage the choice in the local
 * eMapType field. The OK button writes that choice back to ConfigInfo and posts a notice, but only
 * when it differs from the stored value. The clear-track, set-home and compass buttons turn their
 * icon to "on" when pressed and either raise a flag on the shared ship info or send a UI notice.
 */
package com.welvivel.fishfinder.view.ship;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.enums.EMapType;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.ndk.FishService;
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.tools.UINotice;
import com.welvivel.fishfinder.view.sonar.IMenuView;

public class MenuSettingView extends IMenuView {

	private CheckBox mGoogleMap;
	private CheckBox mBaiduMap;
	private Button mSaveBtn;
	/**
	 * Staged map choice; it is copied from ConfigInfo on load and changed by the checkboxes, and
	 * it reaches ConfigInfo only when OK is pressed.
	 */
	private EMapType eMapType;
	private TextView mMapSourceText;
	private View mView;
	private ImageButton mClearPathBtn;
	private TextView mClearPathText;
	private TextView mSetHomeText;
	private ImageButton mSetHomeBtn;
	private TextView mSetHomeHintText;
	private TextView mCompassCalcText;
	private ImageButton mCompassCalcBtn;
	
	@Override
	public void loadView(final Context ctx,
						 final ScrollView mScrollView,
						 final LinearLayout mlinear, final int width,final int height) {
		LayoutInflater inflater = LayoutInflater.from(ctx);
		// Inflated with no parent, so the size comes solely from the width and height given to
		// addView below.
		mView = inflater.inflate(R.layout.ship_menu_setting, null);
		// Clears whatever menu the shared container showed before, so only this panel remains.
		mlinear.removeAllViews();
		mlinear.addView(mView, width, height);
		
		mClearPathBtn =(ImageButton)mView.findViewById(R.id.ship_track_btn);
		mClearPathText =(TextView)mView.findViewById(R.id.ship_track_text);
		// Each load resets the icon to "off"; a press switches it to "on", and nothing in this
		// class switches it back.
		mClearPathBtn.setImageResource(R.drawable.off);
		
		mMapSourceText = (TextView) (mView.findViewById(R.id.map_hint_txt));
		mGoogleMap = (CheckBox) mView.findViewById(R.id.google_map_cb);
		mBaiduMap  = (CheckBox)mView.findViewById(R.id.baidu_map_cb);
		mSaveBtn   = (Button) mView.findViewById(R.id.map_save);
		mSetHomeText =(TextView)mView.findViewById(R.id.set_home_text);
		mSetHomeHintText =(TextView)(mView.findViewById(R.id.set_home_hint_text));
		mSetHomeBtn = (ImageButton)(mView.findViewById(R.id.set_home_btn));
		
		mCompassCalcText = (TextView)(mView.findViewById(R.id.compass_calc_text));
		mCompassCalcBtn = (ImageButton)(mView.findViewById(R.id.compass_calc_btn));
		
		// Labels come from LanguageMg's resources rather than ctx, so they follow the language
		// chosen in the app.
		Resources res = LanguageMg.getOb().getResources();
		String mclear = res.getString(R.string.ship_menu_clear_track);
		mClearPathText.setText(mclear);

		String msource = res.getString(R.string.map_source);
		mMapSourceText.setText(msource);
		
		String msethome = res.getString(R.string.ship_home);
		mSetHomeText.setText(msethome);
		String msethomehint = res.getString(R.string.ship_home_hint);
		mSetHomeHintText.setText(msethomehint);
		mSetHomeBtn.setImageResource(R.drawable.off);
		
		String mCompassCalc = res.getString(R.string.ship_compass_adjust);
		mCompassCalcText.setText(mCompassCalc);
		mCompassCalcBtn.setImageResource(R.drawable.off);
		
		eMapType = ConfigInfo.eMapType;
		// Only baidu checks the Baidu box; any other value, including null, shows Google as
		// selected.
		if(eMapType == EMapType.baidu){
			mBaiduMap.setChecked(true);
			mGoogleMap.setChecked(false);	
		}

		else
		{
			mBaiduMap.setChecked(false);
			mGoogleMap.setChecked(true);	
		}
		mGoogleMap.setText(res.getString(R.string.map_google));
		mBaiduMap.setText(res.getString(R.string.map_baidu));

		mSaveBtn.setText(res.getString(R.string.ok));
		
		// The same two listener objects serve every control and pick the action by comparing the
		// source view.
		mClearPathBtn.setOnClickListener(listener);
		mSaveBtn.setOnClickListener(listener);
		mGoogleMap.setOnCheckedChangeListener(checkedChangeListener);
		mBaiduMap.setOnCheckedChangeListener(checkedChangeListener);
		mSetHomeBtn.setOnClickListener(listener);
		mCompassCalcBtn.setOnClickListener(listener);
	}

	@Override
	public void unLoad() {
		
	}
	
	/**
	 * Makes the two boxes exclusive. Only a check event changes eMapType; the uncheck of the other
	 * box re-enters here with isChecked false and does nothing, so the calls do not loop.
	 */
	CompoundButton.OnCheckedChangeListener checkedChangeListener =new CompoundButton.OnCheckedChangeListener()
	{
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (buttonView.equals(mBaiduMap)) {
				if (isChecked)
				{
					mBaiduMap.setChecked(true);
					mGoogleMap.setChecked(false);
					eMapType = EMapType.baidu;
				}
			}
			
			else if (buttonView.equals(mGoogleMap)) {
				if (isChecked)
				{
					mBaiduMap.setChecked(false);
					mGoogleMap.setChecked(true);
					eMapType = EMapType.google;
				}
			}
		}
	};
	
	
	View.OnClickListener listener = new View.OnClickListener()
	{

		@Override
		public void onClick(View view) {
			if(view.equals(mClearPathBtn))
			{
				// Raises the track-clear flag on the shared ship info; the icon switches to "on"
				// as feedback.
				FishService.getOb().mShipInfo.bShipTrackClear = true;

				mClearPathBtn.setImageResource(R.drawable.on);
			}
			
			else if (view.equals(mSaveBtn))
			{
				// Pressing OK with no change neither writes the config nor posts the notice.
				if (eMapType != ConfigInfo.eMapType)
				{
					ConfigInfo.eMapType = eMapType;
					UINotice.getOb().sendNotice("map_source_save_hint",1);
				}
			}
			else if(view.equals(mSetHomeBtn))
			{
				mSetHomeBtn.setImageResource(R.drawable.on);
				UINotice.getOb().sendNotice("ship_set_home",0);
			}
			else if(view.equals(mCompassCalcBtn))
			{
				mCompassCalcBtn.setImageResource(R.drawable.on);
				UINotice.getOb().sendNotice("compass_calc",0);
			}
		}

		
	};

}
