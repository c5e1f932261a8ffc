package com.welvivel.fishfinder.dialog;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.ndk.NDK;
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.view.sonar.SonarLayout;

/**
 * 鱼群报警 popup beside the alarm button. Option 10: 0 off, 1 large, 2 large+medium, 3 all.
 */
public class AlarmPop {
	private View view;
	private LayoutInflater inflater;
	private PopupWindow mPopupWindow;
	private Context mContext;
	private TextView mOffText, mLargeText, mMediumText, mAllText;
	private int nWidth;
	private SonarLayout.ISettingListener mListener;

	public AlarmPop(Context c){
		mContext = c;
	}

	private void initPopWindow(int sHeigth){
		inflater = LayoutInflater.from(mContext);
		view = inflater.inflate(R.layout.pop_alarm, null);
		mOffText = (TextView)view.findViewById(R.id.alarm_off);
		mLargeText = (TextView)view.findViewById(R.id.alarm_large);
		mMediumText = (TextView)view.findViewById(R.id.alarm_medium);
		mAllText = (TextView)view.findViewById(R.id.alarm_all);
		String sLarge = LanguageMg.getOb().getString(R.string.snmnu_large);
		String sMedium = LanguageMg.getOb().getString(R.string.snmnu_medium);
		String sSmall = LanguageMg.getOb().getString(R.string.snmnu_small);
		mOffText.setText(LanguageMg.getOb().getString(R.string.off));
		mLargeText.setText(sLarge);
		mMediumText.setText(sLarge + "/" + sMedium);
		mAllText.setText(sLarge + "/" + sMedium + "/" + sSmall);
		mOffText.setOnClickListener(listener);
		mLargeText.setOnClickListener(listener);
		mMediumText.setOnClickListener(listener);
		mAllText.setOnClickListener(listener);

		// Same width rule as SensitivityPop: the seek_left_bg bitmap width, capped at 780 px.
		nWidth = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.seek_left_bg).getWidth();
		if (nWidth > 780){
			nWidth = 780;
		}
		mPopupWindow = new PopupWindow(view, nWidth, sHeigth);
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int nValue;
			if (v.equals(mOffText)){
				nValue = 0;
			}else if (v.equals(mLargeText)){
				nValue = 1;
			}else if (v.equals(mMediumText)){
				nValue = 2;
			}else if (v.equals(mAllText)){
				nValue = 3;
			}else{
				return;
			}
			NDK.menuOption(4, 10, nValue);
			updateView(nValue);
			if (mListener != null)
				mListener.onChange("alarm");
		}
	};

	/**
	 * Marks the chip of the given level. Safe before the popup was built and for any value.
	 */
	public void updateView(int nAlarm){
		if (view == null)
			return;
		TextView[] items = new TextView[]{mOffText, mLargeText, mMediumText, mAllText};
		for (int i = 0; i < items.length; i++){
			if (i == nAlarm){
				items[i].setBackgroundResource(R.drawable.fish_switch_blue);
				items[i].setTextColor(Color.WHITE);
			}else{
				items[i].setBackgroundResource(R.drawable.fish_switch_gray);
				items[i].setTextColor(Color.BLACK);
			}
		}
	}

	public void showPopWindow(View parent, int nStartOffX, int nStartOffY, int sWidth, int sHeigth, SonarLayout.ISettingListener l) {
		mListener = l;
		initPopWindow(sHeigth);
		mPopupWindow.update();
		mPopupWindow.showAtLocation(parent, Gravity.LEFT | Gravity.TOP, (nStartOffX + sWidth/2 + 8), nStartOffY);
		updateView(NDK.menuOption(2, 10, 0));
	}

	public boolean isShow(){
		if (mPopupWindow != null){
			return mPopupWindow.isShowing();
		}
		return false;
	}

	public void dismiss(){
		if (mPopupWindow != null){
			mPopupWindow.dismiss();
		}
		SonarLayout.nClickCount = 10;
	}
}
