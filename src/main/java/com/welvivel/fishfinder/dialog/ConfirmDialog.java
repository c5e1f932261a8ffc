package com.welvivel.fishfinder.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.tools.LanguageMg;

/**
 * 通用确认框: a message with OK and Cancel. The views are built in the constructor, so hideCancel
 * works before or after showDialog.
 */
public class ConfirmDialog extends Dialog {
	public interface IConfirmDialog{
		void onConfirm();
		void onCancel();
	}
	private Button mOKBtn;
	private Button mCancelBtn;
	private ImageButton mCloseBtn;
	private TextView mTextView;
	private Window window;
	private IConfirmDialog mCall;

	public ConfirmDialog(Context context) {
		super(context, R.style.dialog_style);
		initView();
	}

	private void initView(){
		View view = LayoutInflater.from(getContext()).inflate(R.layout.confirm_dialog, null);
		mOKBtn = (Button)view.findViewById(R.id.ok_btn);
		mCancelBtn = (Button)view.findViewById(R.id.cancel_btn);
		mTextView = (TextView)view.findViewById(R.id.dialog_text);
		mCloseBtn = (ImageButton)view.findViewById(R.id.close_btn);
		mOKBtn.setText(LanguageMg.getOb().getString(R.string.ok));
		mCancelBtn.setText(LanguageMg.getOb().getString(R.string.cancel));
		mOKBtn.setOnClickListener(listener);
		mCancelBtn.setOnClickListener(listener);
		mCloseBtn.setOnClickListener(listener);
		super.setContentView(view);
	}

	/**
	 * Leaves OK as the only choice: cancel and close are hidden and Back does not close it.
	 */
	public void hideCancel(){
		mCancelBtn.setVisibility(View.GONE);
		mCloseBtn.setVisibility(View.GONE);
		setCancelable(false);
	}

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// With no callback, any button only closes the dialog.
			if(mCall == null){
				dismiss();
				return;
			}
			if(v.equals(mOKBtn))
				mCall.onConfirm();
			else if(v.equals(mCancelBtn) || v.equals(mCloseBtn))
				mCall.onCancel();
			dismiss();
		}
	};

	/**
	 * width and height are the window size in px, e.g. getWidth()-150 x getHeight()/4.
	 */
	public void showDialog(String sText, IConfirmDialog call, int width, int height){
		mCall = call;
		mTextView.setText(sText);
		window = getWindow();
		WindowManager.LayoutParams pa = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		pa.width = width;
		pa.height = height;
		window.setAttributes(pa);
		show();
	}
}
