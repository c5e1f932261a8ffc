/*
 * Shows a popup with sonar, map and video mode buttons beside an anchor view and highlights the
 * button that matches ConfigInfo.mBigView. Each showPopWindow call stores the caller's click
 * listener and then builds a new layout and PopupWindow, so the listener must be passed on every
 * show. updateView needs the buttons that initPopWindow looks up, so it can run only after a first
 * show. The popup width is the pixel width of a drawable, capped at 700.
 */
package com.welvivel.fishfinder.dialog;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.enums.EViewType;
import com.welvivel.fishfinder.info.ConfigInfo;

public class ModelPop {
	private Context mContext;
	private PopupWindow mPopupWindow;
	private ImageButton mSonarBtn;
	private ImageButton mMapBtn;
	private ImageButton mVideoBtn;
	private LayoutInflater inflater = null;
	private View view = null;
	private View.OnClickListener mListener;
	private int nWidth;
	
	public ModelPop(Context context){
		mContext = context;
	}
	
	private void initPopWindow(int nHeight) {
		inflater = LayoutInflater.from(mContext);
		view = inflater.inflate(R.layout.pop_model, null);
		mSonarBtn = (ImageButton) view.findViewById(R.id.sonar_model);
		// The tags let the one shared listener tell the three buttons apart.
		mSonarBtn.setTag("sonar_model");
		mMapBtn = (ImageButton) view.findViewById(R.id.map_model);
		mMapBtn.setTag("map_model");
		mVideoBtn = (ImageButton) view.findViewById(R.id.video_model);
		mVideoBtn.setTag("video_model");
		mSonarBtn.setOnClickListener(mListener);
		mMapBtn.setOnClickListener(mListener);
		mVideoBtn.setOnClickListener(mListener);
		updateView(ConfigInfo.mBigView);
		// For example, a 820-pixel-wide bitmap gives a width of 700.
		nWidth = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.seek_left_bg).getWidth();
		if(nWidth > 700)
			nWidth = 700;
		mPopupWindow = new PopupWindow(view,nWidth, nHeight);
	}
	
	/**
	 * Every button is first reset to gray and then the matching one turns blue, so any other type
	 * leaves all three gray.
	 */
	public void updateView(EViewType eType){
		mSonarBtn.setImageResource(R.drawable.s_sonar_gray);
		mMapBtn.setImageResource(R.drawable.s_map_gray);
		mVideoBtn.setImageResource(R.drawable.s_video_gray);
		if(eType == EViewType.sonar){
			mSonarBtn.setImageResource(R.drawable.s_sonar_blue);
		}else if(eType == EViewType.map){
			mMapBtn.setImageResource(R.drawable.s_map_blue);
		}else if(eType == EViewType.video){
			mVideoBtn.setImageResource(R.drawable.s_video_blue);
		}
	}

	public void showPopWindow(View parent, int x, int y, int nSubWidth,int nHeight,View.OnClickListener mList) {
		Log.i("POP", "x="+x+",y="+y);
		// Any exception while building or showing the popup is printed, and the popup is then not
		// shown.
		try {
			mListener = mList;
			initPopWindow(nHeight);
			mPopupWindow.update();
			// The cap leaves nWidth at 700 at most, so the larger offset applies only at exactly
			// 700. For example, x=100 and nSubWidth=60 give a left edge of 100+30+8=138.
			if(nWidth < 700)
				mPopupWindow.showAtLocation(parent,Gravity.LEFT | Gravity.TOP,x + (nSubWidth / 2) + 8, y);
			else
				mPopupWindow.showAtLocation(parent,Gravity.LEFT | Gravity.TOP,x + (nSubWidth / 2) + 14, y);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false before the first show.
	 */
	public boolean isShow(){
		if(mPopupWindow != null)
			return mPopupWindow.isShowing();
		return false;
	}
	
	public void dismiss(){
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
	}
	

}
