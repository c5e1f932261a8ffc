/*
 * Dialog that saves a named fishing marker to the database, either at the ship's current position
 * (type 0) or at a marker point handed over through FishService's ship info (type 1). The
 * constructor builds the views, showDialog sets the mode, sizes the window and fills the
 * coordinate lines, and the click listener validates the input and stores the marker. A
 * TextWatcher copies the name into sName. Results and errors appear in the hint line, and saving
 * does not close the dialog.
 */
package com.welvivel.fishfinder.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.db.DB;
import com.welvivel.fishfinder.info.PLatLon;
import com.welvivel.fishfinder.map.MapManager;
import com.welvivel.fishfinder.ndk.FishService;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.tools.UINotice;

import java.math.BigDecimal;

public class ShipMarkerAddDialog extends Dialog{
	private Button mSaveBtn,mCancelBtn;
	private ImageButton mCancelImgBtn;
	private PLatLon mFishingMarker;
	private EditText mNameEdt;
	private TextView mHintText,mLatText,mLonText,mTitleText,mNameText,mSelectMarkerBtn;
	/**
	 * Kept in step with the name field by textWatcher; it stays empty until the user types, and
	 * the save check rejects an empty name.
	 */
	private String sName = "";
	private double nLat,nLon;
	private Window window;

	
	public ShipMarkerAddDialog(Context context) {
		super(context, R.style.dialog_style);
		initView();
	}
	
	public void initView(){
		View view = LayoutInflater.from(getContext()).inflate(R.layout.ship_marker_add_dialog, null);
		mSaveBtn = (Button)view.findViewById(R.id.save_btn);
		mCancelBtn = (Button)view.findViewById(R.id.cancel_btn);
		mCancelImgBtn = (ImageButton)view.findViewById(R.id.close_btn);
		mNameEdt = (EditText) view.findViewById(R.id.ship_marker_name_text);
		mHintText = (TextView)view.findViewById(R.id.add_hint_text);
		mLatText = (TextView)view.findViewById(R.id.lat_text);
		mLonText = (TextView)view.findViewById(R.id.lon_text);
		mTitleText = (TextView)view.findViewById(R.id.title_name_text);
		mNameText = (TextView)view.findViewById(R.id.name_txt);
		mSelectMarkerBtn = (TextView)view.findViewById(R.id.add_marker_from_map_btn);
		mSaveBtn.setOnClickListener(listener);
		mCancelBtn.setOnClickListener(listener);
		mCancelImgBtn.setOnClickListener(listener);
		mNameEdt.addTextChangedListener(textWatcher);
		mSelectMarkerBtn.setOnClickListener(listener);
		
		mTitleText.setText(LanguageMg.getOb().getString(R.string.ship_add_fish_marker));
		mNameText.setText(LanguageMg.getOb().getString(R.string.ship_add_fish_marker_name));
		mSelectMarkerBtn.setText(LanguageMg.getOb().getString(R.string.ship_add_fish_marker_map)); 
		
		String sLat = LanguageMg.getOb().getString(R.string.ship_add_fish_marker_lat);
		String sLon = LanguageMg.getOb().getString(R.string.ship_add_fish_marker_lon);
		// When called from the constructor, nShowType still holds its initial 0, so this branch
		// runs and shows the ship's raw coordinates; for type 0, showDialog does not rewrite these
		// lines, so they keep the position read at construction.
		if (nShowType == 0){
			mHintText.setText(LanguageMg.getOb().getString(R.string.ship_add_fish_marker_hint));
			nLat = FishService.getOb().mShipInfo.nLat;
			nLon = FishService.getOb().mShipInfo.nLon;
			mLonText.setText(sLon + ":" + nLon + "°");
			mLatText.setText(sLat + ":" + nLat + "°");
		}else{
			mHintText.setText("");
			// Rounded for display to six decimals, half up, e.g. 22.54312345 becomes 22.543123.
			BigDecimal db = new BigDecimal(mFishingMarker.nLon);
			double nShow = db.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
			mLonText.setText(sLon + ":" + nShow + "°");
			db = new BigDecimal(mFishingMarker.nLat);
			nShow = db.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
			mLatText.setText(sLat + ":" + nShow + "°");
		}
		mCancelBtn.setText(LanguageMg.getOb().getString(R.string.cancel));
		mSaveBtn.setText(LanguageMg.getOb().getString(R.string.ok));
		super.setContentView(view);
	}
	
	
	/**
	 * 0 saves the ship's position and 1 saves the marker copied in showDialog; it must be set
	 * before the save check reads it.
	 */
	private int nShowType = 0;
	public void showDialog(int type) {
		nShowType = type;
		int nHeigth = ContextUtil.getHeight();
		int nWidth = ContextUtil.getWidth();
		// Swaps the sides so nWidth is the shorter one in either orientation; on a 1920x1080
		// screen the window becomes 1015 wide (1080 * 0.94) and 844 high (1920 * 0.44).
		if (nWidth > nHeigth) {
			int tWidth = nWidth;
			nWidth = nHeigth;
			nHeigth = tWidth;
		}
		window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		params.width = (int) (nWidth * 0.94);
		params.height = (int) (nHeigth * 0.44);
		window.setAttributes(params);
		if (nShowType == 0){
			mHintText.setText(LanguageMg.getOb().getString(R.string.ship_add_fish_marker_hint));
			mSelectMarkerBtn.setVisibility(View.VISIBLE);
		}else{
			mHintText.setText("");
			mSelectMarkerBtn.setVisibility(View.GONE);
			String sLat = LanguageMg.getOb().getString(R.string.ship_add_fish_marker_lat);
			String sLon = LanguageMg.getOb().getString(R.string.ship_add_fish_marker_lon);
			// The point is copied and the shared mShipInfo.mFishingMarker is then set to null, so
			// each handed-over point is taken by one showDialog call, and a later type 1 call
			// needs a new point set there.
			mFishingMarker = new PLatLon();
			mFishingMarker.nLat =  FishService.getOb().mShipInfo.mFishingMarker.nLat;
			mFishingMarker.nLon =  FishService.getOb().mShipInfo.mFishingMarker.nLon;
			FishService.getOb().mShipInfo.mFishingMarker = null;
			BigDecimal db = new BigDecimal(mFishingMarker.nLon);
			double nShow = db.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
			mLonText.setText(sLon + ":" + nShow + "°");
			db = new BigDecimal(mFishingMarker.nLat);
			nShow = db.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
			mLatText.setText(sLat + ":" + nShow + "°");
		}
		show();
	}
	
	
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.equals(mCancelBtn)){
				dismiss();
			}else if (v.equals(mCancelImgBtn)){
				dismiss();
			}else if (v.equals(mSaveBtn)){
				// Checks run in order: first an empty name, then, for type 0 only, a ship latitude
				// or longitude of exactly 0; either one stops the save and shows a message in the
				// hint line.
				if (sName.equals("")){
					mHintText.setText(LanguageMg.getOb().getString(R.string.ship_add_marker_error_name));
					return;
				}
				
				if (nShowType == 0){
					if (FishService.getOb().mShipInfo.nLat == 0 || FishService.getOb().mShipInfo.nLon == 0){
						mHintText.setText(LanguageMg.getOb().getString(R.string.ship_add_marker_error_latlon));
						return;
					}
				}
				
				PLatLon tl = new PLatLon();
				tl.sName = sName;
				tl.sNote = "";
				if (nShowType == 0){
					tl.nLat = FishService.getOb().mShipInfo.nLat;
					tl.nLon = FishService.getOb().mShipInfo.nLon;
					// Only the ship position goes through gpsConvertToWGS before saving; a type 1
					// point is stored exactly as it was copied.
					PLatLon pl = MapManager.getOb().gpsConvertToWGS(tl.nLat, tl.nLon);
					tl.nLat = pl.nLat;
					tl.nLon = pl.nLon;
				}else if (nShowType == 1){
					tl.nLat = mFishingMarker.nLat;
					tl.nLon = mFishingMarker.nLon;
				}
				int nResult = DB.getInstance().addMarker(tl);
				// A result of 1 shows the same message as an empty name; any other result is shown
				// as success, and the dialog stays open either way.
				if (nResult == 1){
					mHintText.setText(LanguageMg.getOb().getString(R.string.ship_add_marker_error_name));
				}else{
					mHintText.setText(LanguageMg.getOb().getString(R.string.ship_add_marker_succeed));
				}
			}else if (v.equals(mSelectMarkerBtn)){
				// Posts the "ship_marker_from_map" notice with the value 1 and closes this dialog
				// without saving.
				UINotice.getOb().sendNotice("ship_marker_from_map", 1);
				dismiss();
			}
		};
	};
	
	TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			// Runs on every edit, so sName holds the field's full current text.
			if (s != null ){
				sName = s.toString();
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			
		}
		
		@Override
		public void afterTextChanged(Editable arg0) {
			
		}
	};

}
