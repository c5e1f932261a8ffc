package com.welvivel.fishfinder.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.ndk.FishService;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.tools.UINotice;

/**
 * 罗盘校准. Start asks the boat to calibrate its compass; the sonar overlay sends
 * "ship_compass_adjust" 1 when the boat reports it calibrated, and Start becomes OK.
 */
public class CompassCalcDialog extends Dialog {
	private Button mStartBtn, mCancelBtn;
	private TextView mTitleText, mHintText, mStateText;
	private Window window;
	/** 0 waiting for Start, 1 calibrating, 2 done */
	private int nState = 0;

	public CompassCalcDialog(Context context) {
		super(context, R.style.dialog_style);
		initView();
	}

	private void initView() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.compass_calc_dialog, null);
		mTitleText = (TextView) view.findViewById(R.id.title_text);
		mHintText = (TextView) view.findViewById(R.id.compass_hint_text);
		mStateText = (TextView) view.findViewById(R.id.compass_state_text);
		mStartBtn = (Button) view.findViewById(R.id.start_btn);
		mCancelBtn = (Button) view.findViewById(R.id.cancel_btn);
		mStartBtn.setOnClickListener(listener);
		mCancelBtn.setOnClickListener(listener);

		mTitleText.setText(LanguageMg.getOb().getString(R.string.ship_compass_adjust));
		mHintText.setText(LanguageMg.getOb().getString(R.string.ship_compass_adjust_step));
		mStateText.setText("");
		mStartBtn.setText(LanguageMg.getOb().getString(R.string.ship_compass_start));
		mCancelBtn.setText(LanguageMg.getOb().getString(R.string.cancel));
		super.setContentView(view);
	}

	public void showDialog() {
		UINotice.getOb().onRegister(UINotice.SHIP_COMPASS_ADJUST, iNotice);
		int nWidth = ContextUtil.getWidth();
		int nHeigth = ContextUtil.getHeight();
		// sized from the shorter side, so both orientations give the same box
		int nShort = Math.min(nWidth, nHeigth);
		window = getWindow();
		WindowManager.LayoutParams pa = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		pa.width = (int) (nShort * 0.9);
		pa.height = (int) (nShort * 0.6);
		window.setAttributes(pa);
		show();
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.equals(mStartBtn)) {
				if (nState == 2) {
					dismiss();
					return;
				}
				nState = 1;
				ConfigInfo.nShipCompassAdjustBtnState = 1;
				FishService.getOb().compassCalc();
				mStateText.setText(LanguageMg.getOb().getString(R.string.ship_compass_adjust_ing));
			} else if (v.equals(mCancelBtn)) {
				ConfigInfo.nShipCompassAdjustBtnState = 0;
				dismiss();
			}
		}
	};

	UINotice.IUINotice iNotice = new UINotice.IUINotice() {
		@Override
		public void onNotice(String key, int value) {
			if (key.equals(UINotice.SHIP_COMPASS_ADJUST) && value == 1) {
				nState = 2;
				mStateText.setText(LanguageMg.getOb().getString(R.string.ship_compass_adjust_ok));
				mStartBtn.setText(LanguageMg.getOb().getString(R.string.ok));
				mCancelBtn.setVisibility(View.GONE);
			}
		}

		@Override
		public void onNotice(String key, long longValue, double doubleValue, String extra) {
		}

		@Override
		public void onNotice(String key, Object value) {
		}
	};

	@Override
	public void dismiss() {
		UINotice.getOb().unRegister(UINotice.SHIP_COMPASS_ADJUST);
		super.dismiss();
	}
}
