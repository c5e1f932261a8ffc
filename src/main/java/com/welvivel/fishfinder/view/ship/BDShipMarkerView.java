/*
 * Draws an overlay of map markers on top of either a Baidu or a Google map, whichever
 * ConfigInfo.eMapType selects. Callers store positions with the setters and then call update() to
 * request a redraw. On each draw, onDraw fetches the current map from MapManager and converts
 * every latitude/longitude to screen pixels through that map's projection. It draws in this order:
 * the plan route or a dashed ship-to-phone line, the home icon, the phone icon, the fishing pin,
 * and last the ship arrow, so the arrow sits on top. Home and fishing positions are read from
 * FishService's shared ship info, not from this view's fields.
 */
package com.welvivel.fishfinder.view.ship;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.google.android.gms.maps.GoogleMap;
import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.enums.EMapType;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.info.PLatLon;
import com.welvivel.fishfinder.map.MapManager;
import com.welvivel.fishfinder.ndk.FishService;

import java.util.ArrayList;

public class BDShipMarkerView extends View{

	/**
	 * Either marker may be null, and onDraw then skips it.
	 */
	private PLatLon mShipMarker;
	private PLatLon mPhoneMarker;
	/**
	 * onDraw calls size() on this list without a null check, so setPlanMarker must not be given
	 * null.
	 */
	private ArrayList<PLatLon> mPlanList = new ArrayList<PLatLon>();
	/**
	 * Ship heading in degrees; onDraw subtracts the map's own rotation before turning the arrow.
	 */
	private double nShipDegrees;
	private Paint mPaint = new Paint();
	private Paint mPPaint;
	private Paint mPPTaint;
	private Paint mSPaint;
	private Bitmap mPhoneBitmap;
	private Bitmap mShipBitmap;
	private Bitmap mHomeBitmap;
	private Bitmap mPlanBitmap;
	/**
	 * These two map references are refreshed at the start of each onDraw; toScreenLocation uses
	 * whichever one matches the current map type.
	 */
	private GoogleMap mGoogleMap;
	private BaiduMap mBaiduMap;

	public BDShipMarkerView(Context context) {
		super(context);

		mPaint.setStrokeWidth(6);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.argb(255, 20, 153, 255));
		// The array holds alternating on and off dash lengths in pixels, and the last argument is
		// the phase offset into that pattern.
		mPaint.setPathEffect(new DashPathEffect(new float[]{0, 10,35,2}, 1));
		
		
		mPPaint = new Paint();
		mPPaint.setStrokeWidth(6);
		mPPaint.setStyle(Paint.Style.STROKE);
		mPPaint.setAntiAlias(true);
		mPPaint.setColor(Color.GREEN);		
		
		mPPTaint = new Paint();
		// This paint serves both for the plan labels and for the line drawn above the phone.
		mPPTaint.setTextSize(40);
		mPPTaint.setStrokeWidth(6);
		mPPTaint.setStyle(Paint.Style.FILL);
		mPPTaint.setAntiAlias(true);
		mPPTaint.setColor(Color.RED);
		
		
		mSPaint = new Paint();
		mSPaint.setStrokeWidth(6);
		mSPaint.setStyle(Paint.Style.FILL);
		mSPaint.setAntiAlias(true);
		mSPaint.setColor(Color.argb(255, 255, 0, 255));
		
		mPhoneBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.gps_loc_icon);
		mShipBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_a);
		mHomeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ship_home);		
		mPlanBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pin_b);		
	}

	public void setShipLatlon(PLatLon latlon) {
		mShipMarker = latlon;
	}

	public void setPhoneLatLon(PLatLon latlon) {
		mPhoneMarker = latlon;
	}

	public void setPlanMarker(ArrayList<PLatLon> plan) {
		mPlanList = plan;
	}

	public void setDegrees(double degrees) {
		nShipDegrees = degrees;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes the touch while map movement is locked; returning false lets the
		// event go on to other views.
		return ConfigInfo.nLockMapMove;
	}
	
	public void update() {
		onInvalidate();
	}
	
	private void onInvalidate() {
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The map is resolved on every draw. Drawing stops here if the map or its projection is
		// not ready yet, which keeps the later toScreenLocation calls from running without a
		// projection.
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
		
		Point shipPoint = null;
		if (mShipMarker != null) {
			shipPoint = toScreenLocation(mShipMarker);
		}

		Point phonePoint = null;
		if (mPhoneMarker != null) {
			phonePoint = toScreenLocation(mPhoneMarker);
		}
		
		Point fishPoint = null;
		if (FishService.getOb().mShipInfo.mFishingMarker != null) {
			fishPoint = toScreenLocation(FishService.getOb().mShipInfo.mFishingMarker);
		}
		
		// A non-empty plan route replaces the dashed ship-to-phone line; that line is drawn only
		// when there is no plan.
		if (mPlanList.size() > 0) {
			
			// A polyline needs at least two points; a single plan point gets only its pin and
			// label.
			if (mPlanList.size() > 1) {
				Path path = new Path();
				Point p = toScreenLocation(mPlanList.get(0));
				path.moveTo(p.x, p.y);

				for (int i = 1; i < mPlanList.size(); i++) {
					p = toScreenLocation(mPlanList.get(i));		
					path.lineTo(p.x, p.y);
				}	
				canvas.drawPath(path, mPPaint);		
			}
			
			for (int i = 0; i < mPlanList.size(); i++) {
				Point p = toScreenLocation(mPlanList.get(i));
				// The pin is drawn with its bottom-centre tip at the point, nudged by 2 and 4
				// pixels. For example, a 40x60 pin at (100,200) has its top-left corner at
				// (82,144).
				canvas.drawBitmap(mPlanBitmap, p.x-mPlanBitmap.getWidth()/2+2, p.y-mPlanBitmap.getHeight()+4, null);
				String strName = ""+(i+1);
				// The label is the 1-based position in the list, unless the point has a key id of
				// 0 or more, in which case its name is shown.
				if (mPlanList.get(i).nKeyId>-1) {
					strName = ""+mPlanList.get(i).sName;
				}
				// The text is centred horizontally, with its baseline at the top edge of the pin.
				canvas.drawText(strName, (int)(p.x-mPPTaint.measureText(strName)/2), (p.y-mPlanBitmap.getHeight()+4),  mPPTaint);
			}
					
		} else if (shipPoint != null && phonePoint != null){
			canvas.drawLine(shipPoint.x, shipPoint.y, phonePoint.x, phonePoint.y, mPaint);
		}
		
		
		if (FishService.getOb().mShipInfo.mShipHomeLatLon != null) {
			Point point = toScreenLocation(FishService.getOb().mShipInfo.mShipHomeLatLon);
			// The home icon is anchored at its bottom centre.
			canvas.drawBitmap(mHomeBitmap, point.x-mHomeBitmap.getWidth()/2,
					point.y-mHomeBitmap.getHeight(), null);
		}
		
		if (phonePoint != null) {
			// A red line rises 300 pixels above the phone, and then the icon is drawn centred on
			// the point.
			canvas.drawLine(phonePoint.x, phonePoint.y, phonePoint.x, phonePoint.y-300, mPPTaint);
			canvas.drawBitmap(mPhoneBitmap, phonePoint.x-mPhoneBitmap.getWidth()/2,
					phonePoint.y-mPhoneBitmap.getHeight()/2, null);
		}
		
		if (fishPoint != null) {
			canvas.drawLine(fishPoint.x, fishPoint.y, fishPoint.x, fishPoint.y, mPPTaint);
			// Unlike the plan pins, the fishing pin is centred on its point rather than anchored
			// at its tip.
			canvas.drawBitmap(mPlanBitmap, fishPoint.x-mPlanBitmap.getWidth()/2,
					fishPoint.y-mPlanBitmap.getHeight()/2, null);
		}		
		
		if (shipPoint != null) {
			int x = shipPoint.x;
			int y = shipPoint.y;
			
			// save() and restore() confine the translate and rotate to the ship arrow alone.
			canvas.save();
			canvas.translate(x, y);
			
			float nDegrees = 0;
			
			if (ConfigInfo.eMapType == EMapType.baidu) {
				nDegrees = mBaiduMap.getMapStatus().rotate;
			} else {
				nDegrees = mGoogleMap.getCameraPosition().bearing;
			}
			
			// The map's rotation is subtracted so the arrow stays true to the heading on a rotated
			// map. For example, a heading of 90 on a map with bearing 30 turns the canvas 60
			// degrees clockwise.
			canvas.rotate((float)(nShipDegrees-nDegrees));
			
			// The 300-pixel heading line runs along the arrow's rotated up direction, and the
			// arrow bitmap is centred on the ship.
			canvas.drawLine(0, 0, 0, -300, mSPaint);
			canvas.drawBitmap(mShipBitmap, -mShipBitmap.getWidth()/2,
					-mShipBitmap.getHeight()/2, null);
			
			canvas.restore();
		}				
			
	}
	
	/**
	 * This relies on onDraw having already set the map field for the current map type.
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
