/*
 * Shows four device buttons and a close button, and turns a device choice into a demo session.
 * startDemo writes the demo settings into the static ConfigInfo fields before it sends the notice,
 * so the "conn_dev" handler reads the new values. The constructor inflates and localizes the
 * layout. showDialog then sizes the button row and the window and shows the dialog.
 */
package com.welvivel.fishfinder.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.enums.EConnType;
import com.welvivel.fishfinder.enums.EDevType;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.tools.UINotice;

/**
 * Demo 设备选择. A choice sets up the demo for that device type and goes on through "conn_dev" 1,
 * like a real connection; ProductActivity.closeDialog then dismisses this dialog.
 */
public class DevSelectDialog extends Dialog {
	private Button mShipBtn;
	private Button mTBoxBtn;
	private Button mTPodBtn;
	private Button mBtBtn;
	private ImageButton mCloseBtn;
	private TextView mTitleText;
	private LinearLayout mBtnLayout;
	private Window window;

	public DevSelectDialog(Context context) {
		super(context, R.style.dialog_style);
		initView();
	}

	private void initView(){
		// The layout is inflated with a null root, so its root layout params are not applied;
		// showDialog sets the window size instead.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.dev_select_dialog, null);
		mTitleText = (TextView)view.findViewById(R.id.dev_select_title);
		mBtnLayout = (LinearLayout)view.findViewById(R.id.dev_btn_layout);
		mShipBtn = (Button)view.findViewById(R.id.ship_btn);
		mTBoxBtn = (Button)view.findViewById(R.id.tbox_btn);
		mTPodBtn = (Button)view.findViewById(R.id.tpod_btn);
		mBtBtn = (Button)view.findViewById(R.id.bt_btn);
		mCloseBtn = (ImageButton)view.findViewById(R.id.close_btn);
		mTitleText.setText(LanguageMg.getOb().getString(R.string.dev_select_title));
		mShipBtn.setText(LanguageMg.getOb().getString(R.string.dev_ship));
		mTBoxBtn.setText(LanguageMg.getOb().getString(R.string.dev_tbox));
		mTPodBtn.setText(LanguageMg.getOb().getString(R.string.dev_tpod));
		mBtBtn.setText(LanguageMg.getOb().getString(R.string.dev_bt));
		mShipBtn.setOnClickListener(listener);
		mTBoxBtn.setOnClickListener(listener);
		mTPodBtn.setOnClickListener(listener);
		mBtBtn.setOnClickListener(listener);
		mCloseBtn.setOnClickListener(listener);
		super.setContentView(view);
	}

	/**
	 * One listener serves all five buttons. The clicked view is matched against each field in
	 * turn, and a view that matches none of them does nothing.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v.equals(mCloseBtn)){
				dismiss();
			}else if(v.equals(mShipBtn)){
				startDemo(EDevType.SHIP);
			}else if(v.equals(mTBoxBtn)){
				startDemo(EDevType.TBOX);
			}else if(v.equals(mTPodBtn)){
				startDemo(EDevType.TPOD);
			}else if(v.equals(mBtBtn)){
				startDemo(EDevType.BT);
			}
		}
	};

	/**
	 * The same type value goes into both the device type and the demo display type. The connection
	 * type is set to demo before the notice is sent.
	 */
	private void startDemo(EDevType type){
		ConfigInfo.eConnType = EConnType.demo;
		ConfigInfo.nDeviceType = type;
		ConfigInfo.eDemoShowType = type;
		// The demo runs as master, so master-only settings can be tried.
		ConfigInfo.isMasterDevice = 1;
		UINotice.getOb().sendNotice("conn_dev", 1);
		// goMainActivity normally closes us; the SHIP first-use path (OperHintActivity) does not.
		if(isShowing())
			dismiss();
	}

	/**
	 * width: window width; h: height of the row of device buttons. The window height wraps.
	 */
	public void showDialog(int width, int h){
		// The button row is resized before show(), so the wrapped window height is measured with
		// the new row height. For example, showDialog(600, 120) gives a 600 px wide window whose
		// button row is 120 px tall.
		ViewGroup.LayoutParams lp = mBtnLayout.getLayoutParams();
		lp.height = h;
		mBtnLayout.setLayoutParams(lp);
		window = getWindow();
		WindowManager.LayoutParams pa = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		pa.width = width;
		pa.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(pa);
		show();
	}
}
