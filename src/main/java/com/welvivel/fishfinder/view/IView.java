/*
 * Abstract contract for screens that load into a RelativeLayout, handle touches, and can be exited
 * or unloaded.
 */
package com.welvivel.fishfinder.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class IView
{
	public abstract void loadView(RelativeLayout relativeLayout);
	
	public abstract void exit();
	
	public abstract void unload();
	
	public abstract boolean onTouch(View v, MotionEvent event);
}
