package com.welvivel.fishfinder.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.tools.SharePreference;
import com.welvivel.fishfinder.tools.UINotice;

/**
 * 用户协议: the user agreement. Agree stores "auth_user" = this versionCode (ProductActivity
 * compares the two before connecting) and sends "user_pro"; Disagree only closes.
 */
public class AuthorizationDialog extends Dialog {
	private Button mAgreeBtn;
	private Button mDisagreeBtn;
	private TextView mTitleText;
	private TextView mContentText;
	private Window window;

	public AuthorizationDialog(Context context) {
		super(context, R.style.dialog_style);
		initView();
	}

	private void initView(){
		View view = LayoutInflater.from(getContext()).inflate(R.layout.auth_dialog, null);
		mTitleText = (TextView)view.findViewById(R.id.auth_title);
		mContentText = (TextView)view.findViewById(R.id.auth_text);
		mAgreeBtn = (Button)view.findViewById(R.id.agree_btn);
		mDisagreeBtn = (Button)view.findViewById(R.id.disagree_btn);
		mTitleText.setText(LanguageMg.getOb().getString(R.string.auth_user));
		mContentText.setText(LanguageMg.getOb().getString(R.string.auth_content));
		mAgreeBtn.setText(LanguageMg.getOb().getString(R.string.auth_agree));
		mDisagreeBtn.setText(LanguageMg.getOb().getString(R.string.auth_disagree));
		mAgreeBtn.setOnClickListener(listener);
		mDisagreeBtn.setOnClickListener(listener);
		super.setContentView(view);
	}

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v.equals(mAgreeBtn)){
				// Stored as int: ProductActivity reads it with getIntConfig.
				SharePreference.getOb().setIntConfig("auth_user", getVersionCode());
				dismiss();
				UINotice.getOb().sendNotice("user_pro", 1);
			}else if(v.equals(mDisagreeBtn)){
				dismiss();
			}
		}
	};

	private int getVersionCode(){
		int code = 0;
		try {
			code = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return code;
	}

	public void showDialog(){
		window = getWindow();
		WindowManager.LayoutParams pa = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		int w = ContextUtil.getWidth();
		int h = ContextUtil.getHeight();
		// Portrait 0.88w x 0.6h, landscape 11/15w x 4/5h (1920x1080 gives 1408x864).
		if(w < h){
			pa.width = (int)(w * 0.88);
			pa.height = (int)(h * 0.6);
		}else{
			pa.width = w * 11 / 15;
			pa.height = h * 4 / 5;
		}
		window.setAttributes(pa);
		show();
	}
}
