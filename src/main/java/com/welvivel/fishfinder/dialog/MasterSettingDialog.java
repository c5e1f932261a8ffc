/*
 * Has two modes chosen by the constructor's type: 2 shows the new-password and confirm fields, and
 * any other value shows the master/slave choice with a password field. The buttons check the input
 * locally and hand it to FishService. The answer arrives later through iNotice, which closes the
 * dialog on success or shows a red error. showDialog registers iNotice under the tag of the
 * current mode and dismiss unregisters it, so the dialog should be opened with showDialog and not
 * show() if it is to receive answers.
 */
package com.welvivel.fishfinder.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.ndk.FishService;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.tools.SharePreference;
import com.welvivel.fishfinder.tools.UINotice;

/**
 * 主从机设置. type 0: a shared device asks to be master (with the device password) or slave;
 * type 2: the master changes the device password. FishService answers with the "set_master" /
 * "set_password" notices (0 ok, 1 fail), registered while the dialog is open.
 */
public class MasterSettingDialog extends Dialog {
	/**
	 * 2 selects the password-change mode; every other value selects the master/slave mode.
	 */
	private int nType;
	private TextView mTitleText;
	private TextView mHintText;
	private TextView mErrorText;
	private ImageButton mCloseBtn;
	private LinearLayout mMasterLayout;
	private LinearLayout mPwdLayout;
	private EditText mPwdEdit;
	private Button mMasterBtn;
	private Button mSlaveBtn;
	private EditText mNewPwdEdit;
	private EditText mConfirmPwdEdit;
	private Button mOKBtn;
	private Window window;

	public MasterSettingDialog(Context context, int type) {
		super(context, R.style.dialog_style);
		nType = type;
		initView();
	}

	private void initView(){
		View view = LayoutInflater.from(getContext()).inflate(R.layout.master_setting_dialog, null);
		mTitleText = (TextView)view.findViewById(R.id.master_title);
		mHintText = (TextView)view.findViewById(R.id.master_hint);
		mErrorText = (TextView)view.findViewById(R.id.error_text);
		mCloseBtn = (ImageButton)view.findViewById(R.id.close_btn);
		mMasterLayout = (LinearLayout)view.findViewById(R.id.master_layout);
		mPwdLayout = (LinearLayout)view.findViewById(R.id.pwd_layout);
		mPwdEdit = (EditText)view.findViewById(R.id.password_edit);
		mMasterBtn = (Button)view.findViewById(R.id.master_btn);
		mSlaveBtn = (Button)view.findViewById(R.id.slave_btn);
		mNewPwdEdit = (EditText)view.findViewById(R.id.new_pwd_edit);
		mConfirmPwdEdit = (EditText)view.findViewById(R.id.confirm_pwd_edit);
		mOKBtn = (Button)view.findViewById(R.id.ok_btn);

		// Only the layout of the chosen mode is made visible, and only its texts are localized.
		if(nType == 2){
			mTitleText.setText(LanguageMg.getOb().getString(R.string.update_pwd));
			mHintText.setText(LanguageMg.getOb().getString(R.string.pwd_update_hint));
			mNewPwdEdit.setHint(LanguageMg.getOb().getString(R.string.pwd_new_hint));
			mConfirmPwdEdit.setHint(LanguageMg.getOb().getString(R.string.pwd_confirm_hint));
			mOKBtn.setText(LanguageMg.getOb().getString(R.string.ok));
			mMasterLayout.setVisibility(View.GONE);
			mPwdLayout.setVisibility(View.VISIBLE);
		}else{
			mTitleText.setText(LanguageMg.getOb().getString(R.string.master_set_title));
			mHintText.setText(LanguageMg.getOb().getString(R.string.master_set_hint));
			mPwdEdit.setHint(LanguageMg.getOb().getString(R.string.master_pwd_hint));
			// The last password this phone set on the device (FishService saves it).
			mPwdEdit.setText(SharePreference.getOb().getStringConfig("password_key", ""));
			mMasterBtn.setText(LanguageMg.getOb().getString(R.string.master));
			mSlaveBtn.setText(LanguageMg.getOb().getString(R.string.slave));
			mMasterLayout.setVisibility(View.VISIBLE);
			mPwdLayout.setVisibility(View.GONE);
		}
		// Starts with an empty error line. Later errors set the text, and a successful check
		// clears it again.
		mErrorText.setText("");
		mMasterBtn.setOnClickListener(listener);
		mSlaveBtn.setOnClickListener(listener);
		mOKBtn.setOnClickListener(listener);
		mCloseBtn.setOnClickListener(listener);
		super.setContentView(view);
	}

	/**
	 * The color stays red after the text is cleared, which has no visible effect while the text is
	 * empty.
	 */
	private void showError(int resId){
		mErrorText.setTextColor(Color.RED);
		mErrorText.setText(LanguageMg.getOb().getString(resId));
	}

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v.equals(mCloseBtn)){
				// Leaving the master setup abandons this connection attempt.
				if(nType != 2)
					FishService.getOb().exit();
				dismiss();
			}else if(v.equals(mMasterBtn)){
				// Master needs a non-empty password. Slave sends an empty password and skips that
				// check.
				String pwd = mPwdEdit.getText().toString();
				if(pwd.length() == 0){
					showError(R.string.pwd_empty);
					return;
				}
				mErrorText.setText("");
				FishService.getOb().setMaster(true, pwd);
			}else if(v.equals(mSlaveBtn)){
				mErrorText.setText("");
				FishService.getOb().setMaster(false, "");
			}else if(v.equals(mOKBtn)){
				String pwd = mNewPwdEdit.getText().toString();
				String pwd2 = mConfirmPwdEdit.getText().toString();
				// Checks run in this order: an empty new password is reported first, then a
				// mismatch. For example, "abc" against "abd" gives the mismatch error, and ""
				// against "" gives the empty error.
				if(pwd.length() == 0){
					showError(R.string.pwd_empty);
					return;
				}
				if(!pwd.equals(pwd2)){
					showError(R.string.pwd_mismatch);
					return;
				}
				mErrorText.setText("");
				FishService.getOb().setPassword(pwd);
			}
		}
	};

	/**
	 * lparam 0 means success, and any other value means failure. On failure the dialog stays open
	 * so the user can try again.
	 */
	UINotice.IUINotice iNotice = new UINotice.IUINotice() {
		@Override
		public void onNotice(String tag, int lparam) {
			if(tag.equals("set_master")){
				if(lparam == 0){
					dismiss();
				}else{
					showError(R.string.pwd_wrong);
				}
			}else if(tag.equals("set_password")){
				if(lparam == 0){
					// The toast uses the application context from ContextUtil, so it still shows
					// after this dialog is dismissed on the next line.
					Toast.makeText(ContextUtil.getContext(), LanguageMg.getOb().getString(R.string.set_up_the_success), Toast.LENGTH_SHORT).show();
					dismiss();
				}else{
					showError(R.string.pwd_set_fail);
				}
			}
		}

		// The long/double/String and Object notices are not used by this dialog.
		@Override
		public void onNotice(String tag, long l, double d, String s) {
		}

		@Override
		public void onNotice(String tag, Object obj) {
		}
	};

	public void showDialog(){
		// Only the tag of the current mode is registered, which matches the tag that dismiss
		// unregisters.
		if(nType == 2)
			UINotice.getOb().onRegister("set_password", iNotice);
		else
			UINotice.getOb().onRegister("set_master", iNotice);
		window = getWindow();
		WindowManager.LayoutParams pa = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		int w = ContextUtil.getWidth();
		int h = ContextUtil.getHeight();
		// 0.88 of the short side wide; the height wraps the content.
		pa.width = (int)(Math.min(w, h) * 0.88);
		pa.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(pa);
		show();
	}

	@Override
	public void dismiss() {
		// Runs for every dismissal: the close button, and a successful answer from iNotice. In
		// both cases the notice tag is unregistered after the dialog closes.
		super.dismiss();
		if(nType == 2)
			UINotice.getOb().unRegister("set_password");
		else
			UINotice.getOb().unRegister("set_master");
	}
}
