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
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.tools.UINotice;

/**
 * 自动装鱼状态. Status panel of the auto-fishing unit: motor alarm, lights, line and warehouse,
 * each showing the last int value its notice brought.
 */
public class AutoFishingDialog extends Dialog {
	private TextView mTitleText, mAlarmText, mLightsText, mLineText, mWarehouseText;
	private Button mCloseBtn;
	private Window window;

	public AutoFishingDialog(Context context) {
		super(context, R.style.dialog_style);
		initView();
	}

	private void initView() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.auto_fishing_dialog, null);
		mTitleText = (TextView) view.findViewById(R.id.title_text);
		mAlarmText = (TextView) view.findViewById(R.id.alarm_text);
		mLightsText = (TextView) view.findViewById(R.id.lights_text);
		mLineText = (TextView) view.findViewById(R.id.line_text);
		mWarehouseText = (TextView) view.findViewById(R.id.warehouse_text);
		mCloseBtn = (Button) view.findViewById(R.id.close_btn);
		mCloseBtn.setOnClickListener(listener);

		mTitleText.setText(LanguageMg.getOb().getString(R.string.ship_auto_fishing_title));
		mCloseBtn.setText(LanguageMg.getOb().getString(R.string.ok));
		showValue(mAlarmText, R.string.ship_auto_fishing_alarm, "--");
		showValue(mLightsText, R.string.ship_auto_fishing_lights, "--");
		showValue(mLineText, R.string.ship_auto_fishing_line, "--");
		showValue(mWarehouseText, R.string.ship_auto_fishing_warehouse, "--");
		super.setContentView(view);
	}

	private void showValue(TextView tv, int resId, String value) {
		tv.setText(LanguageMg.getOb().getString(resId) + ": " + value);
	}

	public void showDialog(int w, int h) {
		UINotice.getOb().onRegister(UINotice.SHIP_AUTO_FISHING_ALARM, iNotice);
		UINotice.getOb().onRegister(UINotice.SHIP_AUTO_FISHING_LIGHTS_STATUS, iNotice);
		UINotice.getOb().onRegister(UINotice.SHIP_AUTO_FISHING_LINE_STATUS, iNotice);
		UINotice.getOb().onRegister(UINotice.SHIP_AUTO_FISHING_WAREHOUSE_STATUS, iNotice);
		window = getWindow();
		WindowManager.LayoutParams pa = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		pa.width = w;
		pa.height = h;
		window.setAttributes(pa);
		show();
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.equals(mCloseBtn)) {
				dismiss();
			}
		}
	};

	UINotice.IUINotice iNotice = new UINotice.IUINotice() {
		@Override
		public void onNotice(String key, int value) {
			if (key.equals(UINotice.SHIP_AUTO_FISHING_ALARM)) {
				showValue(mAlarmText, R.string.ship_auto_fishing_alarm, value + "");
			} else if (key.equals(UINotice.SHIP_AUTO_FISHING_LIGHTS_STATUS)) {
				showValue(mLightsText, R.string.ship_auto_fishing_lights, value + "");
			} else if (key.equals(UINotice.SHIP_AUTO_FISHING_LINE_STATUS)) {
				showValue(mLineText, R.string.ship_auto_fishing_line, value + "");
			} else if (key.equals(UINotice.SHIP_AUTO_FISHING_WAREHOUSE_STATUS)) {
				showValue(mWarehouseText, R.string.ship_auto_fishing_warehouse, value + "");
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
		UINotice.getOb().unRegister(UINotice.SHIP_AUTO_FISHING_ALARM);
		UINotice.getOb().unRegister(UINotice.SHIP_AUTO_FISHING_LIGHTS_STATUS);
		UINotice.getOb().unRegister(UINotice.SHIP_AUTO_FISHING_LINE_STATUS);
		UINotice.getOb().unRegister(UINotice.SHIP_AUTO_FISHING_WAREHOUSE_STATUS);
		super.dismiss();
	}
}
