/*
 * Lets the user pick one of two map sources with two check boxes that act as a radio pair.
 * eMapType holds the pending choice, starting from ConfigInfo.eMapType, and updateView mirrors it
 * into both boxes. Tapping the boxes only changes the pending value; the stored value changes only
 * on OK.
 */
package com.welvivel.fishfinder.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.enums.EMapType;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.tools.UINotice;

/**
 * First-use choice of the map source. OK with a changed choice sets ConfigInfo.eMapType and sends
 * "map_source_save_hint", so MainActivity stores it and restarts; otherwise OK only closes.
 */
public class MapSourceDialog extends Dialog {
	private Window window;
	private TextView mTitleText;
	private CheckBox mGoogleCb, mBaiduCb;
	private Button mOkBtn;
	/**
	 * This pending choice is kept apart from ConfigInfo, so switching boxes has no effect until
	 * OK.
	 */
	private EMapType eMapType;

	public MapSourceDialog(Context context) {
		super(context, R.style.dialog_style);
		initView();
	}

	private void initView() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.map_source_dialog, null);
		mTitleText = (TextView) view.findViewById(R.id.map_source_title);
		mGoogleCb = (CheckBox) view.findViewById(R.id.google_map_cb);
		mBaiduCb = (CheckBox) view.findViewById(R.id.baidu_map_cb);
		mOkBtn = (Button) view.findViewById(R.id.ok_btn);

		mTitleText.setText(LanguageMg.getOb().getString(R.string.map_source));
		mGoogleCb.setText(LanguageMg.getOb().getString(R.string.map_google));
		mBaiduCb.setText(LanguageMg.getOb().getString(R.string.map_baidu));
		mOkBtn.setText(LanguageMg.getOb().getString(R.string.ok));

		eMapType = ConfigInfo.eMapType;
		updateView();
		mGoogleCb.setOnClickListener(listener);
		mBaiduCb.setOnClickListener(listener);
		mOkBtn.setOnClickListener(listener);
		super.setContentView(view);
	}

	private void updateView() {
		// Both boxes are set from eMapType after every click. A tap on the box that is already
		// checked, which the CheckBox itself toggles off, is therefore checked again. If eMapType
		// is neither value, both boxes stay unchecked.
		mGoogleCb.setChecked(eMapType == EMapType.google);
		mBaiduCb.setChecked(eMapType == EMapType.baidu);
	}

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.equals(mGoogleCb)) {
				eMapType = EMapType.google;
				updateView();
			} else if (v.equals(mBaiduCb)) {
				eMapType = EMapType.baidu;
				updateView();
			} else if (v.equals(mOkBtn)) {
				// The dialog closes first. ConfigInfo is written and the notice is sent only when
				// the pending choice differs from the stored one.
				dismiss();
				if (eMapType != ConfigInfo.eMapType) {
					ConfigInfo.eMapType = eMapType;
					UINotice.getOb().sendNotice("map_source_save_hint", 1);
				}
			}
		}
	};

	/**
	 * The window is centered at the width and height in pixels that the caller gives.
	 */
	public void showDialog(int width, int height) {
		window = getWindow();
		WindowManager.LayoutParams pa = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		pa.width = width;
		pa.height = height;
		window.setAttributes(pa);
		show();
	}
}
