/*
 * Walks a first-time user through four hint pages before the main screen. Next steps through
 * HINT_PAGES. The last page's button and Skip both call goMainActivity, which counts the visit in
 * "frist_use", marks the connection as connected and replaces this screen with MainActivity.
 */
package com.welvivel.fishfinder.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.enums.EConnState;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.tools.SharePreference;

/**
 * 智能船操作提示: shown by ProductActivity.goMainActivity for a SHIP while "frist_use" is below 2.
 * Start or Skip counts "frist_use" up and goes on to MainActivity.
 */
public class OperHintActivity extends Activity {

	private static final int[] HINT_PAGES = new int[]{
			R.string.oper_hint_page1,
			R.string.oper_hint_page2,
			R.string.oper_hint_page3,
			R.string.oper_hint_page4
	};
	private TextView mTitleText;
	private TextView mHintText;
	private TextView mPageText;
	private Button mSkipBtn;
	private Button mNextBtn;
	/**
	 * Index into HINT_PAGES; it survives onResume, which redraws the current page.
	 */
	private int nPage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oper_hint);
		mTitleText = (TextView)findViewById(R.id.oper_title);
		mHintText = (TextView)findViewById(R.id.oper_hint_text);
		mPageText = (TextView)findViewById(R.id.oper_page_text);
		mSkipBtn = (Button)findViewById(R.id.skip_btn);
		mNextBtn = (Button)findViewById(R.id.next_btn);
		mSkipBtn.setOnClickListener(listener);
		mNextBtn.setOnClickListener(listener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before showPage, because LanguageMg relies on ContextUtil's context when it is first
		// made.
		ContextUtil.setCurrentActivity(this);
		showPage();
	}

	private void showPage(){
		mTitleText.setText(LanguageMg.getOb().getString(R.string.oper_hint_title));
		mHintText.setText(LanguageMg.getOb().getString(HINT_PAGES[nPage]));
		// Shown as "2/4" on the second page.
		mPageText.setText((nPage + 1) + "/" + HINT_PAGES.length);
		mSkipBtn.setText(LanguageMg.getOb().getString(R.string.oper_hint_skip));
		// The last page's button starts the main screen.
		if(nPage == HINT_PAGES.length - 1){
			mNextBtn.setText(LanguageMg.getOb().getString(R.string.oper_hint_start));
			mSkipBtn.setVisibility(View.INVISIBLE);
		}else{
			mNextBtn.setText(LanguageMg.getOb().getString(R.string.oper_hint_next));
			mSkipBtn.setVisibility(View.VISIBLE);
		}
	}

	private void goMainActivity(){
		// Each pass adds one, whether it ends by Skip or by Start.
		int frist_number = SharePreference.getOb().getIntConfig("frist_use", 0);
		SharePreference.getOb().setIntConfig("frist_use", frist_number + 1);
		ConfigInfo.eConnState = EConnState.connect;
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		// Finished so that Back from the main screen does not return to the hints.
		finish();
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.equals(mSkipBtn)){
				goMainActivity();
			}else if(v.equals(mNextBtn)){
				// Below the last page, Next only turns the page.
				if(nPage < HINT_PAGES.length - 1){
					nPage++;
					showPage();
				}else{
					goMainActivity();
				}
			}
		}
	};
}
