/*
 * Shows the splash layout and, 1200 ms after each resume, opens ProductActivity with
 * ConfigInfo.autoConn set and finishes itself. On the first launch it also applies a language
 * derived from the device locale. The isEnable flag decides whether the delayed message may still
 * act.
 */
package com.welvivel.fishfinder.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.HandlerMg;
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.tools.SharePreference;

import java.util.Locale;

public class WelcomeActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.welcome);			
		// Registered so that LanguageMg and other helpers have a current activity before
		// ProductActivity replaces it.
		ContextUtil.setCurrentActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();		 
	}	
		
	@Override
	protected void onResume() {
		// Set before the message is posted. onStop, or the message that opens ProductActivity,
		// clears it so a late message cannot open ProductActivity again.
		isEnable = true;
		super.onResume();
		// Posts message 1 to this callback after 1200 ms; each resume posts a new one.
		HandlerMg.getOb().sendUIMessage(1, 1200,call);
	}	
		
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {	
		isEnable = false;
		super.onStop();
	}

	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}
	
	private boolean isEnable = false;
	HandlerMg.IMsgCall call = new HandlerMg.IMsgCall(){
		public void onCall(int what) {
			if(isEnable == false) return;
			if(what == 1){
				String locale = Locale.getDefault().getLanguage();
				// A stored 0 marks the first launch: the locale's language code is mapped to a
				// LanguageMg id and applied, and 1 is stored so later launches keep the language
				// already set.
				int lan_key = SharePreference.getOb().getIntConfig("frist_lan", 0);
				if(lan_key == 0) {
					int id = LanguageMg.getOb().locleToId(locale);
					LanguageMg.getOb().updateResources(id);
					lan_key = 1;
					SharePreference.getOb().setIntConfig("frist_lan", lan_key);
				}
				Intent intent = new Intent();
				intent.setClass(WelcomeActivity.this, ProductActivity.class);
				ConfigInfo.autoConn = true;
				isEnable = false;
				WelcomeActivity.this.startActivity(intent);
				WelcomeActivity.this.finish();
			}			
		}
		@Override
		public void onCall(int what, Object obj) {
			
		}
		
	};

}
