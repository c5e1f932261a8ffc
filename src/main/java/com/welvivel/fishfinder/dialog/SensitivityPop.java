/*
 * Shows a popup slider that sets the sonar gain through NDK, with minus and plus buttons that step
 * it by one. showPopWindow stores the listener, builds the popup and its views, shows it and then
 * loads the current native gain into the bar, so the bar exists before any click or drag handler
 * can run. Bar progress 0 to 99 is shown as 1 to 100%, and each applied change is reported to the
 * listener as "sensitivity".
 */
package com.welvivel.fishfinder.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.ndk.NDK;
import com.welvivel.fishfinder.view.PSeekBar;
import com.welvivel.fishfinder.view.sonar.SonarLayout;

public class SensitivityPop {
	private static final int MSG_UPDATE_PROGRESS = 1;
	private View view;
	private LayoutInflater inflater;
	private PopupWindow mPopupWindow;
	private Context mContext;
	private PSeekBar mBar;
	private TextView mMinusBtn,mAddBtn;
	
	public SensitivityPop(Context c){
		mContext = c;
	}
	
	/**
	 * Runs on every show, so each display inflates a new view and a new PopupWindow; the width is
	 * the width of the seek background bitmap, capped at 780 pixels, and the height comes from the
	 * caller.
	 */
	private void initPopWindow(int sHeigth){
		inflater = LayoutInflater.from(mContext);
		view = inflater.inflate(R.layout.pop_sensitivity, null);
		mBar = (PSeekBar)view.findViewById(R.id.seek_bar);
		mBar.setOnSeekBarChangeListener(changeListener);
		mBar.setMaxValue(99);
		mBar.setTextColor(Color.WHITE);
		mMinusBtn = (TextView)view.findViewById(R.id.sensitivity_minus);
		mAddBtn = (TextView)view.findViewById(R.id.sensitivity_add);
		mMinusBtn.setOnClickListener(listener);
		mAddBtn.setOnClickListener(listener);

		Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.seek_left_bg);
		nWidth = bm.getWidth();
		if (nWidth > 780){
			nWidth = 780;
		}
		mPopupWindow = new PopupWindow(view,nWidth , sHeigth);
	}
	
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each step is applied to the native gain first and then to the bar; at the limits
			// (minus at progress 0, plus at 99) the new value falls outside 0 to 99 and the click
			// returns with nothing changed.
			if (v.equals(mMinusBtn)){
				int nValue = mBar.getProgress();
				nValue = nValue - 1;
				if (nValue < 0){
					return;
				}
				NDK.setSonarGain(nValue);
				mBar.setProgress(nValue);
				mBar.showText((nValue + 1) + "%");
				if (mListener != null)
					mListener.onChange("sensitivity");
				
			}else if (v.equals(mAddBtn)){
				int nValue = mBar.getProgress();
				nValue = nValue + 1;
				if (nValue > 99){
					return;
				}
				NDK.setSonarGain(nValue);
				mBar.setProgress(nValue);
				mBar.showText((nValue + 1) + "%");
				if (mListener != null)
					mListener.onChange("sensitivity");
			}
		}
	};
	
	
	private int nWidth;
	private int nProgress;
	
	PSeekBar.OnSeekBarChangeListener changeListener = new PSeekBar.OnSeekBarChangeListener(){
		@Override
		public void onStartTrackingTouch(PSeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(PSeekBar seekBar, int nProgress) {
			// The gain is applied only on release: the progress is kept, any pending update is
			// dropped and a new one is posted 50 ms later, so quick repeated releases apply just
			// the last value.
			SensitivityPop.this.nProgress = nProgress;
			mHandler.removeMessages(MSG_UPDATE_PROGRESS);
			mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 50);
			
		}

		@Override
		public void onProgressChanged(PSeekBar seekBar, int progress) {
			// While dragging, only the label changes, e.g. progress 49 shows "50%".
			mBar.showText((progress + 1)+ "%");
		}
	};

	
	
	  /**
	   * Bound to the looper of the thread that creates this object; it applies the nProgress saved
	   * by onStopTrackingTouch.
	   */
	  Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_UPDATE_PROGRESS) {
				NDK.setSonarGain(nProgress);
				int nShow = nProgress + 1;
				mBar.showText(nShow + "%");
				if (mListener != null)
					mListener.onChange("sensitivity");
			}
		};
	  };
	
	private SonarLayout.ISettingListener mListener;
	public void showPopWindow(View parent, int nStartOffX, int nStartOffY, int sWidth, int sHeigth,SonarLayout.ISettingListener l) {
		mListener = l;
		initPopWindow(sHeigth);
		mPopupWindow.update();
		if (nWidth < 700){
			mPopupWindow.showAtLocation(parent, Gravity.LEFT | Gravity.TOP, (nStartOffX + sWidth/2 + 8), nStartOffY);
		}else{
			mPopupWindow.showAtLocation(parent, Gravity.LEFT | Gravity.TOP,(nStartOffX + sWidth/2 + 8), nStartOffY);
		}
		// The bar is synced from the native gain after the popup is shown, so it starts at the
		// gain currently held there.
		int nGian = NDK.getSonarGain();
		mBar.setProgress(nGian);
		mBar.showText((nGian + 1)+ "%");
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
		// Also sets the shared static SonarLayout.nClickCount to 10, even when no popup was ever
		// created.
		SonarLayout.nClickCount = 10;
	}
	
}
