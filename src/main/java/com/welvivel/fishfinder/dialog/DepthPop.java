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
import com.welvivel.fishfinder.view.PSeekBar;
import com.welvivel.fishfinder.view.sonar.SonarLayout;

import java.util.ArrayList;

/**
 * 深度报警 popup beside the TBOX/TPOD depth button. Option 11 is an index into the list
 * Off, 1..30 M (metric units) or Off, 3..99 Ft (feet units), as in the sonar Setup menu.
 */
public class DepthPop {
	private View view;
	private LayoutInflater inflater;
	private PopupWindow mPopupWindow;
	private Context mContext;
	private PSeekBar mBar;
	private TextView mHintText;
	private TextView mMinusBtn, mAddBtn;
	private int nWidth;
	private ArrayList<String> mDepthList = new ArrayList<String>();

	public DepthPop(Context c){
		mContext = c;
	}

	private void loadDepthList(){
		mDepthList.clear();
		mDepthList.add(LanguageMg.getOb().getString(R.string.off));
		// Units 2 and 3 are the feet settings.
		if (NDK.menuOption(2, 7, 0) >= 2){
			for (int i = 3; i <= 99; i++)
				mDepthList.add(i + "Ft");
		}else{
			for (int i = 1; i <= 30; i++)
				mDepthList.add(i + "M");
		}
	}

	private void initPopWindow(int sHeigth){
		inflater = LayoutInflater.from(mContext);
		view = inflater.inflate(R.layout.pop_depth, null);
		mHintText = (TextView)view.findViewById(R.id.depth_hint);
		mBar = (PSeekBar)view.findViewById(R.id.seek_bar);
		mMinusBtn = (TextView)view.findViewById(R.id.depth_minus);
		mAddBtn = (TextView)view.findViewById(R.id.depth_add);
		mHintText.setText(LanguageMg.getOb().getString(R.string.switcher_depth_alarm));
		mBar.setOnSeekBarChangeListener(changeListener);
		mBar.setMaxValue(mDepthList.size() - 1);
		mBar.setTextColor(Color.WHITE);
		mMinusBtn.setOnClickListener(listener);
		mAddBtn.setOnClickListener(listener);

		nWidth = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.seek_left_bg).getWidth();
		if (nWidth > 780){
			nWidth = 780;
		}
		mPopupWindow = new PopupWindow(view, nWidth, sHeigth);
	}

	private void setDepthAlarm(int index){
		NDK.menuOption(4, 11, index);
		mBar.setProgress(index);
		mBar.showText(mDepthList.get(index));
		SonarLayout.nClickCount = 10;
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int nValue = mBar.getProgress();
			if (v.equals(mMinusBtn)){
				nValue = nValue - 1;
			}else if (v.equals(mAddBtn)){
				nValue = nValue + 1;
			}
			if (nValue < 0 || nValue > mDepthList.size() - 1)
				return;
			setDepthAlarm(nValue);
		}
	};

	PSeekBar.OnSeekBarChangeListener changeListener = new PSeekBar.OnSeekBarChangeListener(){
		@Override
		public void onStartTrackingTouch(PSeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(PSeekBar seekBar, int nProgress) {
			setDepthAlarm(nProgress);
		}

		@Override
		public void onProgressChanged(PSeekBar seekBar, int progress) {
			mBar.showText(mDepthList.get(progress));
		}
	};

	public void showPopWindow(View parent, int nStartOffX, int nStartOffY, int sWidth, int sHeigth) {
		loadDepthList();
		initPopWindow(sHeigth);
		mPopupWindow.update();
		mPopupWindow.showAtLocation(parent, Gravity.LEFT | Gravity.TOP, (nStartOffX + sWidth/2 + 8), nStartOffY);
		// A stored index outside the list (e.g. after a unit change) is shown at the nearest end.
		int index = NDK.menuOption(2, 11, 0);
		if (index < 0)
			index = 0;
		if (index > mDepthList.size() - 1)
			index = mDepthList.size() - 1;
		mBar.setProgress(index);
		mBar.showText(mDepthList.get(index));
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
