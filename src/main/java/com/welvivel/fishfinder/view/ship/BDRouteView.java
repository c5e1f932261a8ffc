/*
 * Draws a numbered route on a Baidu map, together with markers for the ship's position, the
 * phone's position and a home point, and sends the route to the ship to navigate. Map taps either
 * move the home point or add and delete route points, depending on global config and the edit
 * state that setEdit sets. setEdit also sends or cancels the route. Compass readings rotate the
 * map while it is the big view. setBaiduMap must be called before onLoad, setEdit or
 * updateShipLoc, since they all use mBaiduMap. The constructor registers the sensor listener, and
 * unLoad removes it.
 */
package com.welvivel.fishfinder.view.ship;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.dialog.ConfirmDialog;
import com.welvivel.fishfinder.enums.EDevType;
import com.welvivel.fishfinder.enums.ELatLon;
import com.welvivel.fishfinder.enums.EViewType;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.info.PLatLon;
import com.welvivel.fishfinder.info.ShipInfo;
import com.welvivel.fishfinder.map.MapManager;
import com.welvivel.fishfinder.map.baidu.BaiduMapManager;
import com.welvivel.fishfinder.ndk.FishService;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.GpsManager;
import com.welvivel.fishfinder.tools.HandlerMg;
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.tools.UINotice;

import java.util.ArrayList;
import java.util.List;

public class BDRouteView{
	private static final String TAG = "BDRouteView";
	 private class MyClickListener implements  BaiduMap.OnMapClickListener{

		@Override
		public void onMapClick(LatLng point) {
			// When the home-point button state is 1, a tap moves the shared home point, creating
			// it on first use. Otherwise a tap edits the route only while in edit state.
			if(ConfigInfo.nSetHomeBtnState == 1){
				if(FishService.getOb().mShipInfo.mShipHomeLatLon == null){
					FishService.getOb().mShipInfo.mShipHomeLatLon = new PLatLon();
				}
				FishService.getOb().mShipInfo.mShipHomeLatLon.nLat = point.latitude;
				FishService.getOb().mShipInfo.mShipHomeLatLon.nLon = point.longitude;
				setShipHomeMarker();
			}else if(nEdit == BDShipUIInfoView.MAP_STATE_EDIT){
				// add() treats a tap within 8 m of an existing point as a delete request rather
				// than a new point.
				BDRouteView.this.add(point);
			}
		}

		@Override
		public boolean onMapPoiClick(MapPoi poi) {
			return false;
		}
	}
	 
	private class MyMapStatusChangeListener implements BaiduMap.OnMapStatusChangeListener{

		@Override
		public void onMapStatusChange(MapStatus arg0) {
		}

		@Override
		public void onMapStatusChangeFinish(MapStatus status) {
			double lat = status.target.latitude;
			double lon = status.target.longitude;
			float zoomlevel = status.zoom;
			// The level notice fires only when the zoom actually changes. The zoom is truncated
			// for the text, e.g. 15.7 gives level 15.
			if(nMapLevel != zoomlevel){
				nMapLevel = zoomlevel;
				String slevel = MapManager.getOb().getMapLevelText((int)zoomlevel);
				UINotice.getOb().sendNotice("map_level", 0,0, slevel);
			}
			/*
			 * 停止时调用该函数更新地图范围
			 */
			MapManager.getOb().onMoveMap(lat,lon,zoomlevel);
			Log.i(TAG, "onMapStatusChangeFinish lat = "+lat+",lon="+lon+","+status.target.toString());
		}

		@Override
		public void onMapStatusChangeStart(MapStatus status) {
			
		}

		@Override
		public void onMapStatusChangeStart(MapStatus status, int arg1) {
			
		}
	}
	
	/**
	 * Static, so the last seen zoom level is shared by every instance of this view.
	 */
	private static  float nMapLevel = 0;
    
    private BaiduMap mBaiduMap = null;
    private Marker mShipCurLocMarker;   //船的当前位置
    private Marker mShipAndPhoneMarker; //船卡,的当前位置
    
    private Marker mShipHomeMarker;     //船的固定位置点
    private	PLatLon mShipHomeLatLon;      //拖动后的船卡的位置点
    
    private Marker mPhoneMarker;        //APP的位置点
    private	PLatLon mPhoneLatLon;         //APP的位置点
    
    private int nEdit = 0;     //编辑,0=都不编辑,1=编辑，2=不编辑并且发送给导航,3=导航点全部删除
    private MapStatusUpdate mMapStatusUpdate;
    /**
     * Count of route markers drawn since the last clear. add() increments it to pick the next
     * label number.
     */
    private int		nNumIndex = 0;
    /**
     * Last ship position in Baidu coordinates, set by updateShipLoc and used when ship markers are
     * recreated. It is 0 until the first valid update.
     */
    private double  nShipLat;
    private double  nShipLon;
    /**
     * Route points in Baidu coordinates, in tap order. The point at index i is labelled i+1.
     */
    private ArrayList<LatLng> mList;
    /**
     * Static cache shared across instances. Entry k is the pin bitmap labelled k+1, and getIcon
     * grows it lazily.
     */
    private static List<BitmapDescriptor> mBitmapDescriptors =  new ArrayList<BitmapDescriptor>();
    /**
     * Becomes MODEL_AUTO once a route is sent. It returns to MODEL_MANUAL when navigation finishes
     * or is cancelled.
     */
    private int nModel = BDShipUIInfoView.MODEL_INIT;   //未导航=1, 导航点=2
    private float  nDegrees = 0;
    /**
     * Set when the ship reports mode 2 in auto mode. A later mode 1 then counts as navigation
     * finished.
     */
    private boolean bRuning = false;   //true =开启,false=停止
	HandlerMg.IMsgCall iCall = new HandlerMg.IMsgCall(){

		@Override
		public void onCall(int arg0, Object arg1) {
			
		}

		@Override
		public void onCall(int cmd) {
			// Command 9 is the message updateShipLoc posts when navigation ends. It shows the
			// confirm-only dialog of type 2.
			if(cmd == 9){
				BDRouteView.this.showDialog(2,LanguageMg.getOb().getResources().getString(R.string.nav_end_hint));
			}
		}};
		
	/**
	 * Index of the route point picked by delete(). The delete dialog's confirm reads it.
	 */
	private int nDeleteIndex = -1;
    private ConfirmDialog mDialog = null; 
    private int nDialogType = 0;
	/**
	 * 对话框的确定,取消命令
	 */
	ConfirmDialog.IConfirmDialog iDialog = new ConfirmDialog.IConfirmDialog(){

		@Override
		public void onCancel() {
			
		}

		@Override
		public void onConfirm() {
			// Type 1 removes only the picked point. Any other type clears the whole route. onLoad
			// then redraws everything, so labels close up: deleting point 2 of 3 relabels the old
			// point 3 as 2.
			if(nDialogType == 1){
				mList.remove(nDeleteIndex);
				onLoad();
			}else{
				mList.clear();
				onLoad();
			}
		}};

	private float[] accelerometerValues = new float[3];
	private float[] magneticFieldValues = new float[3];
	
	  /**
	   * 传感器的侦听类
	   */
    SensorEventListener sListener = new SensorEventListener(){

		@Override
		public void onAccuracyChanged(Sensor arg0, int arg1) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
	        // Each reading replaces the latest values for its sensor type. The orientation is
	        // recomputed after either sensor reports, using the latest of both.
	        if(event.sensor.getType()==Sensor.TYPE_ACCELEROMETER){  //加速度
	        	accelerometerValues = event.values; 
	        }
	         if(event.sensor.getType()==Sensor.TYPE_MAGNETIC_FIELD){  //地磁
	        	magneticFieldValues = event.values; 
	        }
	        calculateOrientation();
		}};
	
	/*
	 * 计算屏幕的旋转角度
	 */
	private long nLastUpdateTime;
	private double nLastDegrees = 0;
	/**
	 * Takes the azimuth from the rotation matrix in degrees. The map is rotated only when the
	 * azimuth moved more than 5 degrees, more than 400 ms have passed since the last rotation, and
	 * the map is the big view.
	 */
	private void calculateOrientation() {  
        float[] values = new float[3];  
        float[] R = new float[9];  
        SensorManager.getRotationMatrix(R, null, accelerometerValues,magneticFieldValues);  
        SensorManager.getOrientation(R, values);  
        values[0]=(float)Math.toDegrees(values[0]);
        double nDegrees = values[0];   //这个是屏幕的旋转角度
        double len = Math.abs(nDegrees - nLastDegrees);
        long ts = System.currentTimeMillis() - nLastUpdateTime;
        if(len > 5 && ts > 400 && ConfigInfo.mBigView == EViewType.map){
        	nLastUpdateTime = System.currentTimeMillis();
        	nLastDegrees = nDegrees;
        	// Shifts the azimuth by 90 and wraps it into the range up to 180, e.g. an azimuth of
        	// 120 gives 210, which becomes -150.
        	double temp = nDegrees +  90;
        	if(temp > 180){
        		temp = temp - 360;
        	}
        	MapStatus mMapStatus = new MapStatus.Builder().rotate((float)temp).build();
        	mMapStatusUpdate = MapStatusUpdateFactory  
        			.newMapStatus(mMapStatus);  
        	mBaiduMap.setMapStatus(mMapStatusUpdate);  
        }
    }  
    
	private Paint  mTextPaint = null;
    private   void getIcon(int num){
    	// A pin is made only when num exceeds the cache size, and it is appended at the end.
    	// Callers must therefore ask in ascending order (num at most size+1) so pin num lands at
    	// index num-1.
    	if(num > mBitmapDescriptors.size()){
    		Bitmap mPin =
            	     BitmapFactory.decodeResource(ContextUtil.getContext().getResources(),
            	     R.drawable.pin_b).copy(Bitmap.Config.ARGB_8888, true);  
       		if(mTextPaint == null){
       			mTextPaint = new Paint();  
           	    mTextPaint.setAntiAlias(true);  
           	    mTextPaint.setColor(Color.BLACK);  
           	    mTextPaint.setStyle(Paint.Style.FILL);  
           	    mTextPaint.setTextSize(36);  
       		}
       		String text = String.valueOf(num);  
       		Canvas canvas = new Canvas(mPin);  //canvas 画布 
       		Paint.FontMetrics fm = mTextPaint.getFontMetrics();  
       		// Centres the text vertically from the font metrics, then moves it 16 px further down.
       		// Horizontally it is centred by the measured text width.
       		float top = (float) ((mPin.getHeight() - fm.bottom + fm.top)/2.0)+16;  
       		float left = (mPin.getWidth() - mTextPaint.measureText(text))/2.0f;  
       		canvas.drawText(text, left, top, mTextPaint);  
       		canvas.save(Canvas.ALL_SAVE_FLAG);  
       		canvas.restore();  
       		BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(mPin);  
       		mBitmapDescriptors.add(bd);
    	}
    }
    
    /*
     * 定义及初始化传感器对象
     */
    private SensorManager mSensorManager = null;
    
    /**
     * Registers the same listener for both sensors at normal delay. It stays registered until
     * unLoad is called.
     */
    public BDRouteView(){
    	mList = new ArrayList<LatLng>(); 
    	mSensorManager = (SensorManager) ContextUtil.getContext().getSystemService(Context.SENSOR_SERVICE);  
        Sensor acceler = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); //加速度
        mSensorManager.registerListener(sListener,acceler,SensorManager.SENSOR_DELAY_NORMAL);  
        Sensor orient = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD); //地磁气
        mSensorManager.registerListener(sListener,orient,SensorManager.SENSOR_DELAY_NORMAL); 
    }
    
    /**
     * 释放传感器
     */
    public void unLoad(){
    	if(mSensorManager != null){
    		mSensorManager.unregisterListener(sListener);
    	} 
    }
	/**
	 * 设置百度地图的对象
	 * @param map 百度地图
	 */
	public void setBaiduMap(BaiduMap map){
		// A null map is ignored, leaving any earlier map and registrations as they were.
		if(map != null){
			this.mBaiduMap = map;
			mBaiduMap.setOnMapClickListener(new MyClickListener());
			mBaiduMap.setOnMapStatusChangeListener(new MyMapStatusChangeListener());
			onLoad();
			
			/*
			 * 注册通知命令 
			 */
			UINotice.getOb().onRegister("db_route_view_degrees", iNotice);
			UINotice.getOb().onRegister("app_latlon", iNotice);
			UINotice.getOb().onRegister("ship_exit_nav", iNotice);
		}
	}
	
	public void onLoad(){
		// Clearing the map removes every overlay, so the cached marker references are reset and
		// the markers are rebuilt below. The route line is drawn only when there are two or more
		// points.
		mBaiduMap.clear();
		nNumIndex = 0;
		mShipHomeMarker = null;
		mPhoneMarker = null;
		if(mList.size() > 1){  //画线
			OverlayOptions ooPolyline = new PolylineOptions().width(6).
			color(0xff6ec842).points(mList);
			mBaiduMap.addOverlay(ooPolyline);
		}
		for(int i = 0;i < mList.size(); i++){
			// nNumIndex advances in step with i, so after the loop it equals mList.size(), which
			// add() continues from.
			LatLng point = mList.get(nNumIndex++);
			getIcon(i + 1);
    		BitmapDescriptor temp = mBitmapDescriptors.get(i);
    		OverlayOptions option = new MarkerOptions().position(point).icon(temp);
    		mBaiduMap.addOverlay(option);
		}
		// Ship markers are recreated at the last saved ship position, which is (0,0) before any
		// valid update.
		addShipPhoneMarker();   //建立船与APP的图标
		createShipMarker();    //建立船的图标
		setShipHomeMarker();    //建立船的固定位置点的图标
		setPhoneMarker();
		Log.i(TAG, "onLoad data size = "+mList.size()+" ......");
	}
	
	/**
	 * 设置编辑模式,是否允许上屏点和下屏点
	 * @param edit=1为可编辑,0为不可编辑
	 */
	public void setEdit(int edit){
		nEdit = edit;
		// MAP_STATE_OK sends the route and MAP_STATE_CANCEL wipes it. Any other value is only
		// stored as the edit state.
		if(edit == BDShipUIInfoView.MAP_STATE_OK){
			sendDataToShip();
		}else if(edit == BDShipUIInfoView.MAP_STATE_CANCEL){
			mList.clear();
			nNumIndex = 0;
			// Clearing the map drops every marker, so the home and phone references are nulled
			// before they are rebuilt.
			mBaiduMap.clear();
			nModel = BDShipUIInfoView.MODEL_MANUAL;  //设置为未导航
			bRuning = false;
			mShipHomeMarker = null;  //设置固定位置点的标识
			mPhoneMarker = null;
			setShipHomeMarker();
			addShipPhoneMarker();   //建表船与APP的图标
			createShipMarker();    //建表船的图标
			setPhoneMarker();
		}
	}
	
	/**
	 * 把存储的点发送给返航软
	 */
	private void sendDataToShip(){
		// Does nothing while already in auto mode, so a route is sent once until navigation ends
		// or is cancelled.
		if(nModel == BDShipUIInfoView.MODEL_AUTO){
			return;
		}
		// Bit 0 of the ship status is read as the GPS flag. A ship device with it clear gets a
		// notice and nothing is sent.
		int gps = FishService.getOb().mShipInfo.nStatus & 0x01;
		if(gps == 0 && ConfigInfo.nDeviceType == EDevType.SHIP){  //ship
			String text = LanguageMg.getOb().getResources().getString(R.string.ship_gps_fail);
    		FishService.getOb().addNotice(text);		
    		Log.i(TAG, "gps disable ....");
    		return;
		}
		
		Log.i(TAG, "nShipLat="+nShipLat+",nShipLon="+nShipLon);
		if(mList.size() > 0){
			// The hemisphere is judged from the first point only and sent for the whole route.
			ELatLon eLat = GpsManager.getOb().isNorth(mList.get(0).latitude);
			ELatLon eLon = GpsManager.getOb().isEast(mList.get(0).longitude);
			int lat = eLat.getValue();
			int lon = eLon.getValue();
			// Packs the latitude hemisphere value shifted left 4 with the low byte of the
			// longitude value, e.g. 1 and 2 give 0x12 = 18.
			int latlon = (lat << 4)+(lon & 0xff);
			// Interleaves latitude and longitude for each point. Each GPS degree value is
			// multiplied by 100000 and truncated toward zero, e.g. 22.543211 gives 2254321.
			int[] ll = new int[mList.size() * 2];
			int j = 0;
			int size = mList.size();
			for(int i = 0; i<size ; i++){
				LatLng baiduLatLng = new LatLng(mList.get(i).latitude, mList.get(i).longitude);
				LatLng gpsLatLng = BaiduMapManager.baiduConvertToGps(baiduLatLng);
				ll[j]=(int) (gpsLatLng.latitude*100000);
				j++;
				ll[j]=(int) (gpsLatLng.longitude*100000);
				j++;
			}
			bRuning = false;
			nModel = BDShipUIInfoView.MODEL_AUTO;
			FishService.getOb().markerNavigation(latlon,ll);  //send navigation data to ship now  
		}else{
			return;
		}
	}
	
	/**
	 * 更新船的坐标
	 * @param info  船的坐标信息
	 */
	public void updateShipLoc(ShipInfo info){
		
		// A zero latitude or longitude is treated as no fix, and the update is skipped.
		if((info.nLat == 0 || info.nLon == 0) ){
			Log.i(TAG,"ship loc,lat="+info.nLat+",lon="+info.nLon);
			return;
		}
		// Ship markers are created lazily on the first valid update after a clear.
		if(mShipCurLocMarker == null){
			addShipPhoneMarker();   //建表船与APP的图标
			createShipMarker();
		}
		
		setShipHomeMarker();
		setPhoneMarker();
		
		LatLng startPoint = new LatLng(info.nLat,info.nLon);      //得到船所在之处
		LatLng point = BaiduMapManager.gpsConvertToBaidu(startPoint); //取得船的坐标
		nDegrees = info.nCompass;  //得到船头的方向
		nShipLat = point.latitude;
		nShipLon = point.longitude;
		mShipCurLocMarker.setPosition(point);   //设置船图标所在位置
		
		// Adds the map rotation to the compass heading. Sums below 180 are negated, others become
		// 360 minus the sum, e.g. 90 gives -90 and 270 gives 90.
		float degress = nDegrees + ConfigInfo.nMapDegrees;
		if(degress < 180){
			degress = -degress;
		}else{
			degress = 360- degress;
		}
		mShipCurLocMarker.setRotate(degress); //设置船的图标的旋转角度
		mShipAndPhoneMarker.setPosition(point);   //设置APP图标所在位置

		// In auto mode, the ship reporting mode 2 and then mode 1 marks navigation as finished.
		// That switches back to manual mode and posts message 9 for the end dialog.
		if(nModel == BDShipUIInfoView.MODEL_AUTO){
			if(info.nMode == 2){  //导航开
				bRuning = true;
			}else if(info.nMode == 1){   //导航进入暂停状态
				if(bRuning){  //调航完成
					bRuning = false;
					nModel = BDShipUIInfoView.MODEL_MANUAL;
					HandlerMg.getOb().sendUIMessage(9, 10, iCall);  //发送提示对话框
				}
			}
		}
		
		/*
		 * 取得船头与梢头的距离(米)
		 */
		int gps = FishService.getOb().mShipInfo.nStatus & 0x01;
		// The distance is scaled by 1000 and treated as metres. It is stored only when every
		// coordinate is nonzero, the GPS bit is set and the value is within 0 to 2000. Otherwise
		// it is only logged, and nDis keeps its previous value.
		if(FishService.getOb().mShipInfo.mShipHomeLatLon != null){
			PLatLon home = FishService.getOb().mShipInfo.mShipHomeLatLon;
			double dis = MapManager.getOb().GetDistance(home.nLat, home.nLon, point.latitude, point.longitude)*1000;
			if(home.nLon != 0 && home.nLat != 0 && point.latitude != 0 && point.longitude != 0 && gps != 0){
				if(dis > 2000 || dis < 0){
					/*
					 * 当距离过大或 小于0，只记录日志
					 */
					Log.i(TAG,"clat="+home.nLat+",clon="+home.nLon+",lat="+point.latitude+",lon="+point.longitude+",dis = "+dis);
				}else{
					FishService.getOb().mShipInfo.nDis = dis;
				}
			}
		}
	}
	 /**
	  * 初始化自己的定位信息
	  */
	private void createShipMarker(){
	    // Uses the last saved ship position and heading.
	    LatLng position = new LatLng(nShipLat,nShipLon);   //取得船所在之处(百度坐标)
	    OverlayOptions markerOptions = new MarkerOptions()
	    .flat(true)
	    .anchor(0.5f, 0.5f)
	    .icon(BitmapDescriptorFactory.fromResource(R.drawable.arrow_a))
	    .position(position).rotate(nDegrees);
	    mShipCurLocMarker = (Marker) (mBaiduMap.addOverlay(markerOptions));
	}
	
	 /**
	  * 初始化APP与定位信息
	  */
	private void addShipPhoneMarker(){
	    LatLng position = new LatLng(nShipLat,nShipLon);   //取得船所在之处
	    OverlayOptions markerOptions = new MarkerOptions()
	    .flat(true)
	    .anchor(0.5f, 0.5f)
	    .icon(BitmapDescriptorFactory.fromResource(R.drawable.app_loc_icon))
	    .position(position);
	    mShipAndPhoneMarker = (Marker) (mBaiduMap.addOverlay(markerOptions));
	}
	
	/**
	 * 设置APP的位置信息
	 */
	private void setPhoneMarker(){
		// Creates the phone marker on first call and afterwards moves it only when the location
		// changed. A null location leaves the marker as it is.
		PLatLon pLatLon = MapManager.getOb().getCurrentLoc();
		if(pLatLon != null){
			if(mPhoneMarker !=  null){
				if(mPhoneLatLon.nLat != pLatLon.nLat || mPhoneLatLon.nLon != pLatLon.nLon){
					mPhoneLatLon.nLat = pLatLon.nLat;
					mPhoneLatLon.nLon = pLatLon.nLon;
					LatLng ll = new LatLng(pLatLon.nLat, pLatLon.nLon);
					mPhoneMarker.setPosition(ll);
				}
			}else{
				mPhoneLatLon = new PLatLon();
				mPhoneLatLon.nLat = pLatLon.nLat;
				mPhoneLatLon.nLon = pLatLon.nLon;
				LatLng position = new LatLng(pLatLon.nLat, pLatLon.nLon);
			    OverlayOptions markerOptions = new MarkerOptions()
			    .flat(true)
			    .anchor(0.5f, 0.5f)
			    .icon(BitmapDescriptorFactory.fromResource(R.drawable.gps_loc_icon))
			    .position(position);
			    mPhoneMarker = (Marker) (mBaiduMap.addOverlay(markerOptions));
			}
		}
	}
	
	/*
	 * 设置船的固定图标
	 */
	private void setShipHomeMarker(){
		// Keeps a local copy of the shared home point so the marker is moved only when the point
		// changes. A null mShipHomeMarker forces a new marker after a map clear.
		if(FishService.getOb().mShipInfo.mShipHomeLatLon != null){
			if(mShipHomeMarker != null && mShipHomeLatLon != null){
				if(mShipHomeLatLon.nLat != FishService.getOb().mShipInfo.mShipHomeLatLon.nLat
				|| mShipHomeLatLon.nLon != FishService.getOb().mShipInfo.mShipHomeLatLon.nLon){
					mShipHomeLatLon.nLat = FishService.getOb().mShipInfo.mShipHomeLatLon.nLat;
					mShipHomeLatLon.nLon = FishService.getOb().mShipInfo.mShipHomeLatLon.nLon;
					LatLng position = new LatLng(mShipHomeLatLon.nLat,mShipHomeLatLon.nLon);
					mShipHomeMarker.setPosition(position);
				}
			}else{
				mShipHomeLatLon = new PLatLon();
				mShipHomeLatLon.nLat = FishService.getOb().mShipInfo.mShipHomeLatLon.nLat;
				mShipHomeLatLon.nLon = FishService.getOb().mShipInfo.mShipHomeLatLon.nLon;
				LatLng position = new LatLng(mShipHomeLatLon.nLat,mShipHomeLatLon.nLon);
			    OverlayOptions markerOptions = new MarkerOptions()
			    .flat(true)
			    .anchor(0.5f, 0.5f)
			    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ship_home))
			    .position(position);
			    mShipHomeMarker = (Marker) (mBaiduMap.addOverlay(markerOptions));
			}
		}
	}
	 /**
	  * 上屏点
	  * @param point 所点的屏幕点
	  */
    private void add(LatLng point){
    	/*
		 * 增加点时，设置两点见的距离
		 */
    	for(int i = 0; i < mList.size() ; i++){
    		double len = MapManager.getOb().GetDistance(point.latitude, point.longitude, 
    				mList.get(i).latitude,mList.get(i).longitude) * 1000;
    		if(len < 8){
    			Log.i(TAG,"len < 8 ..."+len);
    			delete(point);
    			return;
    		}
    	}
    	Log.i(TAG,"add point ,lat = "+point.latitude+",lon="+point.longitude);
		nNumIndex++;
		getIcon(nNumIndex);
		// nNumIndex is now the new point's label, so its pin sits at index nNumIndex-1 in the
		// cache.
		BitmapDescriptor temp = mBitmapDescriptors.get(nNumIndex - 1);
		OverlayOptions option = new MarkerOptions().position(point).icon(temp);
		mBaiduMap.addOverlay(option);
		mList.add(point);
		if(mList.size() > 1){  //画线
			// The line is drawn over the whole list so far each time a point is added.
			OverlayOptions ooPolyline = new PolylineOptions().width(6).
			color(0xff6ec842).points(mList);
			mBaiduMap.addOverlay(ooPolyline);
		}
    }
	
	/**
	 * 删除点
	 * @param point 所点之处
	 */
	private void delete(LatLng point){
		// Picks the first point within 6 m. The dialog's confirm then removes it from mList.
		nDeleteIndex = -1;
		for(int i = 0; i < mList.size() ; i++){
			double len = MapManager.getOb().GetDistance(point.latitude, point.longitude, 
					mList.get(i).latitude,mList.get(i).longitude) * 1000;
			if(len < 6){
				nDeleteIndex = i;
				break;
			}
		}
		if(nDeleteIndex > -1){
			showDialog(1,LanguageMg.getOb().getResources().getString(R.string.delete_marker));
		}
	}
	
	/*
	 * 显示一个对话框
	 */
	private void showDialog(int type,String title){
		// While a dialog is showing, new requests are dropped and nDialogType is left unchanged.
		if(mDialog != null && mDialog.isShowing()){
		}else{
			nDialogType = type;  //1=删除点,2=导航结束提示
			mDialog = new ConfirmDialog(ContextUtil.getCurrentActivity());
			// The dialog is sized to a third of the screen width and a third of the height minus
			// 20.
			mDialog.showDialog(title,iDialog,ContextUtil.getWidth()/3,ContextUtil.getHeight()/3 - 20);
			if(type == 2){
				// The navigation-end dialog is informational, so only its confirm button is shown.
				mDialog.hideCancel();
			}
		}
	}
	
	/**
	 * UI 通知类
	 */
	UINotice.IUINotice iNotice = new UINotice.IUINotice(){

		@Override
		public void onNotice(String type, int arg1) {
			// The degrees notice redraws the ship from the shared ship info. An exit notice
			// cancels the route as if the user had cancelled.
			if(type.equals("db_route_view_degrees")){
				updateShipLoc(FishService.getOb().mShipInfo);
			}else if(type.equals("ship_exit_nav")){
				setEdit(BDShipUIInfoView.MAP_STATE_CANCEL);
			}
		}

		@Override
		public void onNotice(String type, long arg1, double arg2, String arg3) {
		}

		@Override
		public void onNotice(String type, Object ob) {
			if(type.equals("app_latlon")){
				
			}
		}};
}
