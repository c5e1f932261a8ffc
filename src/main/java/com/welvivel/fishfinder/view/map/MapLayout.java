/*
 * A map view that implements IView's lifecycle hooks and the map-ready callback with empty bodies.
 * Its touch handler returns false, so every touch is reported as unhandled.
 */
package com.welvivel.fishfinder.view.map;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.welvivel.fishfinder.view.IView;

public class MapLayout extends IView implements OnMapReadyCallback {


	public MapLayout() {}

	@Override
	public void exit() {
	}

	@Override
	public void loadView(RelativeLayout ll) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
	}

	@Override
	public void unload() {
	}

}
