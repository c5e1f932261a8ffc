/*
 * Shows a legend dialog whose text views are all filled from the current language's strings at
 * construction. showDialog centers it at a size in pixels that the caller gives, and the close
 * button only dismisses it.
 */
package com.welvivel.fishfinder.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.tools.LanguageMg;

/**
 * 帮助: a legend of the sonar screen buttons.
 */
public class HelpDialog extends Dialog {
	private ImageButton mCloseBtn;
	private Window window;
	// Each text view of help_dialog and the string it shows, in the same order.
	private static final int[] TEXT_IDS = new int[]{
			R.id.help_title, R.id.help_sensitivity_txt, R.id.help_alarm_txt, R.id.help_fish_txt,
			R.id.help_zoom_txt, R.id.help_frequency_txt, R.id.help_play_txt, R.id.help_waterfall_txt,
			R.id.help_scene_txt, R.id.help_setting_txt, R.id.help_conn_txt
	};
	/**
	 * This array must be at least as long as TEXT_IDS, because initView indexes both arrays with
	 * the same i. A shorter array here throws ArrayIndexOutOfBoundsException when the dialog is
	 * built.
	 */
	private static final int[] TEXT_STRINGS = new int[]{
			R.string.help_dlg_title, R.string.help_sensitivity, R.string.help_alarm, R.string.help_fish,
			R.string.help_zoom, R.string.help_frequency, R.string.help_play, R.string.help_waterfall,
			R.string.help_scene, R.string.help_setting, R.string.help_conn
	};

	public HelpDialog(Context context) {
		super(context, R.style.dialog_style);
		initView();
	}

	private void initView(){
		View view = LayoutInflater.from(getContext()).inflate(R.layout.help_dialog, null);
		// Pairs each view id with the string at the same index, so reordering one array without
		// the other puts texts on the wrong lines.
		for(int i = 0; i < TEXT_IDS.length; i++){
			TextView text = (TextView)view.findViewById(TEXT_IDS[i]);
			text.setText(LanguageMg.getOb().getString(TEXT_STRINGS[i]));
		}
		mCloseBtn = (ImageButton)view.findViewById(R.id.close_btn);
		mCloseBtn.setOnClickListener(listener);
		super.setContentView(view);
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.equals(mCloseBtn)){
				dismiss();
			}
		}
	};

	/**
	 * Unlike DevSelectDialog, both width and height are fixed here instead of wrapping the
	 * content.
	 */
	public void showDialog(int width, int height){
		window = getWindow();
		WindowManager.LayoutParams pa = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		pa.width = width;
		pa.height = height;
		window.setAttributes(pa);
		show();
	}
}
