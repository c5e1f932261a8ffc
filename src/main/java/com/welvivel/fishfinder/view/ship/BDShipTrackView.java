/*
 * Records the ship's track as a thinned, smoothed list of positions and draws it as an orange
 * polyline over a Baidu or Google map. updateList adds each new fix; it may merge the fix with the
 * previous one, replace the last point, or drop it, depending on heading change and the result of
 * MapManager.overLine. Redraws are rationed by a counter: update() invalidates only while redraws
 * are pending, updateList grants one and touch grants ten. onDraw also watches a clear flag in
 * FishService's ship info, and empties the track when it is set.
 */
package com.welvivel.fishfinder.view.ship;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.model.LatLng;
import com.google.android.gms.maps.GoogleMap;
import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.enums.EMapType;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.info.PLatLon;
import com.welvivel.fishfinder.map.MapManager;
import com.welvivel.fishfinder.ndk.FishService;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.LanguageMg;

import java.util.ArrayList;

public class BDShipTrackView extends View {
	
	/**
	 * The list is static, so every instance shares one track and it survives when the view is
	 * recreated.
	 */
	private static ArrayList<PLatLon> mList = new ArrayList<PLatLon>();
	/**
	 * The number of pending redraws; each onInvalidate call spends one.
	 */
	private int change = 1;
	private LatLng mLast = null;
	/**
	 * While this is non-zero, qualifying points always replace the last point and are never kept
	 * as every ninth.
	 */
	public int nAutoNav = 0;
	/**
	 * Counts consecutive replacements of the last point.
	 */
	private int count = 0;
	private Paint mTPaint;
	private Path path = new Path();
    private GoogleMap mGoogleMap;
	private BaiduMap mBaiduMap;
	
	public BDShipTrackView(Context context) {
		super(context);
		
		mTPaint = new Paint();
		mTPaint.setStrokeWidth(7);
		mTPaint.setStyle(Paint.Style.STROKE);
		mTPaint.setAntiAlias(true);
		
		mTPaint.setStrokeJoin(Paint.Join.ROUND);
		mTPaint.setColor(Color.argb(255, 243, 152, 0));
		
	}
	
	public void update() {
		onInvalidate();
	}
	
	public void change() {
		change = 1;
	}
	
	public void updateList(PLatLon latlon) {	
		// The first three fixes are appended unchanged, because the checks below need the two
		// previous points.
		if (mList.size() > 2) {
			int size = mList.size();
			// Above 2500 points the oldest is dropped, and size is reduced to match so the indexes
			// below stay correct.
			if (size > 2500) {
				mList.remove(0);
				size--;
			}
			PLatLon pnLat1 = mList.get(size-2);
			PLatLon pnLat2 = mList.get(size-1);
			
			// The new fix is moved to the midpoint between itself and the previous point; this
			// changes the caller's object.
			double nAvgLat = (pnLat2.nLat+latlon.nLat)/2;
			double nAvgLng = (pnLat2.nLon+latlon.nLon)/2;
			
			// This gives the heading difference folded into 0 to 180. For example, 10 against 350
			// gives (-340 % 360 + 540) % 360 - 180 = 20.
			double nAngle = Math.abs(((latlon.nAngle - pnLat2.nAngle) % 360 + 540) % 360 - 180);
			
			latlon.nLat = nAvgLat;
			latlon.nLon = nAvgLng;
			
			double ds = 0.0000047;
			
			int n = MapManager.getOb().overLine(pnLat1, pnLat2, latlon, ds);
			// A result of 1 with a turn under 20 degrees thins the track, and a result of 0
			// appends. Any other result discards the fix.
			if (n == 1 && nAngle < 20) {
				// keep every ninth point, otherwise replace the last one
				if (count>8 && nAutoNav == 0) {
					count = 0;
					mList.add(latlon);
				} else {
					count++;
					// This replaces the last point with the new fix, so the line keeps its length
					// but ends at the latest position.
					mList.remove(size-1);
					mList.add(latlon);
				}
				
				change();
			} else if (n == 0) {
				count = 0;
				mList.add(latlon);
				
				change();
			}
			
		}else{
			mList.add(latlon);
			
			change();
		}
				
	}
	
	
	private void onInvalidate() {
		// Without a pending redraw, no invalidate is requested.
		if (change > 0){
			change --;
			invalidate();
		}
	}
	
	public void touch(MotionEvent event) {
		// Grants ten redraws, so the next ten update or touch calls each repaint.
		change = 10;
		onInvalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The same readiness check as in BDShipMarkerView, so the projection exists before any
		// point is converted.
		if (ConfigInfo.eMapType == EMapType.baidu) {
			if (MapManager.getOb().mMapInfo == null || MapManager.getOb().mMapInfo.bd == null) {
				return;
			}
			mBaiduMap = MapManager.getOb().mMapInfo.bd.mMap;
			if (mBaiduMap == null || mBaiduMap.getProjection() == null) {
				return;
			}
		} else {
			if (MapManager.getOb().mMapInfo == null || MapManager.getOb().mMapInfo.gl == null) {
				return;
			}
			mGoogleMap = MapManager.getOb().mMapInfo.gl.mMap;
			if (mGoogleMap == null || mGoogleMap.getProjection() == null) {
				return;
			}
		}		
		
		if (mList.size() > 1) {
			// When the clear flag is set, this draw empties the track, resets the flag and shows a
			// toast instead of drawing. It happens only while the list holds more than one point.
			if (!FishService.getOb().mShipInfo.bShipTrackClear) {
				path.reset();
				Point p = toScreenLocation(mList.get(0));
				
				path.moveTo(p.x, p.y);
				
				int x = p.x;
				int y = p.y;
				
				// Middle points closer than 3 pixels on both axes to the last drawn vertex are
				// skipped. The final point is always joined so the track reaches the latest fix.
				for (int i = 1; i < mList.size()-1; i++) {
					p = toScreenLocation(mList.get(i));
					
					if (Math.abs(p.x-x) > 2 || Math.abs(p.y-y) > 2) {
						path.lineTo(p.x, p.y);
						x = p.x;
						y = p.y;
					}
				}
				
				p = toScreenLocation(mList.get(mList.size()-1));
				
				path.lineTo(p.x, p.y);		
				
				canvas.drawPath(path, mTPaint);
			} else {
				mList.clear();
				FishService.getOb().mShipInfo.bShipTrackClear = false;
				
				String strValue = LanguageMg.getOb().getString(R.string.set_up_the_success);
				Toast.makeText(ContextUtil.getContext(), strValue, Toast.LENGTH_SHORT).show();
			}
			

		}
		
	}
	
	/**
	 * This depends on onDraw having set the map field for the current map type.
	 */
	private Point toScreenLocation(PLatLon latlon) {
		if (ConfigInfo.eMapType == EMapType.baidu) {
			com.baidu.mapapi.model.LatLng ll = new com.baidu.mapapi.model.LatLng(latlon.nLat, latlon.nLon);
			return mBaiduMap.getProjection().toScreenLocation(ll);
		} else {
			com.google.android.gms.maps.model.LatLng ll = new com.google.android.gms.maps.model.LatLng(latlon.nLat, latlon.nLon);
			return mGoogleMap.getProjection().toScreenLocation(ll);
		}
	}

}
