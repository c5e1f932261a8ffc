/*
 * A confirmation dialog with a message, OK, cancel and close buttons. showDialog sets the message
 * and callback, sizes the window from the screen size that ContextUtil reports, and shows it. A
 * button click calls the matching callback method and then dismisses. With no callback set, any
 * click only dismisses.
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
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.tools.ContextUtil;

public class NetOpenDialog extends Dialog {
	/**
	 * Each button click calls exactly one of these methods, just before the dialog dismisses.
	 */
	public interface IConfirmDialog{
		void onConfirm();
		void onCancel();
		void onClose();
	}
	private Button mOKBtn;
	private Button mCancelBtn;
	private ImageButton mCloseBtn;
    private TextView mTextView;
    private Window window;
    private IConfirmDialog mCall;
	public NetOpenDialog(Context context) {
		super(context, R.style.dialog_style);
		initView();
	}
	
	private void initView(){
		View view = LayoutInflater.from(getContext()).inflate(R.layout.net_open_dialog, null);
		mOKBtn = (Button)view.findViewById(R.id.ok_btn);
		mCancelBtn = (Button)view.findViewById(R.id.cancel_btn);
		mTextView = (TextView)view.findViewById(R.id.dialog_text);
		mCloseBtn = (ImageButton)view.findViewById(R.id.close_btn);
		mOKBtn.setOnClickListener(listener);
		mCancelBtn.setOnClickListener(listener);
		mCloseBtn.setOnClickListener(listener);
		super.setContentView(view);
	}
	
	public void setOkText(String str){
		mOKBtn.setText(str);
	}
	public void setCancelText(String str){
		mCancelBtn.setText(str);
	}
	
	View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// With no callback set, the click only closes the dialog.
			if(mCall == null){
				dismiss();
				return;
			}
			if(v.equals(mOKBtn))
				mCall.onConfirm();
			else if(v.equals(mCancelBtn))
				mCall.onCancel();
			else if(v.equals(mCloseBtn))
				mCall.onClose();
			// The dialog dismisses after every callback, so callbacks do not need to close it.
			dismiss();
		}
	};
	
	/**
	 * Each call replaces the earlier callback.
	 */
	public void showDialog(String sText,IConfirmDialog call){
		mCall = call;
		mTextView.setText(sText);
		window = getWindow();
	    WindowManager.LayoutParams pa = window.getAttributes();
	    window.setGravity(Gravity.CENTER);
		// For example, on a 1080x1920 screen the window is 950 by 691 pixels and is moved 55
		// pixels away from the centred position.
		int wid = (int) (ContextUtil.getWidth() * 0.88);
		int hei = (int)(ContextUtil.getHeight() * 0.36);
		pa.width = wid;pa.height = hei;
		pa.y = (int)(hei * 0.08);
		window.setAttributes(pa);
		show();
	}
	public void closeDialog(){
		dismiss();
	}
}
