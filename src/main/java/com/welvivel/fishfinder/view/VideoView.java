/*
 * Implements every IView callback as a no-op: loading, unloading and exit do nothing, and touches
 * are reported as unhandled.
 */
package com.welvivel.fishfinder.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class VideoView extends IView{

	@Override
	public void loadView(RelativeLayout parent) {
	}

	@Override
	public void unload() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent motion) {
		return false;
	}

	@Override
	public void exit() {
	}

}
