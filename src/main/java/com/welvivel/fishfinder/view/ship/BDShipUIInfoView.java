/*
 * Connects a Baidu or Google map to the boat's navigation. It overlays a track view and a marker
 * view on a layout, and turns map taps into a home point, route waypoints or a fishing marker.
 * Routes go to the boat through FishService. Ship fixes arriving in updateShipLoc are smoothed and
 * drawn, added to the track at most once per second, and used for the distance from home. Phone
 * heading from the accelerometer and magnetometer drives map rotation. Call setBaiduMap or
 * setGoogleMap and addShipInfoView before updates arrive, and unLoad to stop sensor callbacks.
 */
package com.welvivel.fishfinder.view.ship;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.dialog.ConfirmDialog;
import com.welvivel.fishfinder.enums.EDevType;
import com.welvivel.fishfinder.enums.ELatLon;
import com.welvivel.fishfinder.enums.EMapType;
import com.welvivel.fishfinder.enums.EViewType;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.info.PLatLon;
import com.welvivel.fishfinder.info.ShipInfo;
import com.welvivel.fishfinder.map.MapManager;
import com.welvivel.fishfinder.ndk.FishService;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.GpsManager;
import com.welvivel.fishfinder.tools.HandlerMg;
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.tools.UINotice;

import java.util.ArrayList;

public class BDShipUIInfoView {
	private static final String TAG = "BDShipUIInfoView";
	public static final int MODEL_MANUAL = 1;//手动导航
	public static final int MODEL_AUTO = 2;//自动导航
	public static final int MODEL_INIT = -1;//初始化
	public static final int MAP_STATE_SHOW = 0;//显示地图
	public static final int MAP_STATE_EDIT = 1;//编辑航点
	public static final int MAP_STATE_OK = 2;//开始航行
	public static final int MAP_STATE_CANCEL = 3;//取消导航
	public static final int MAP_STATE_ADD_MARKER = 4;//添加钓点
	/**
	 * Static, so it is shared by every instance. It holds one of the MAP_STATE_* values: setEdit
	 * writes it, and both click listeners read it to decide whether a tap adds a waypoint or a
	 * fishing marker.
	 */
	public static int nMapEdit = MAP_STATE_SHOW;
	private MapStatusUpdate mMapStatusUpdate;
	private BDShipTrackView mShipTrackView;
	private BDShipMarkerView mShipMarkerkView;
	/**
	 * Route waypoints in tap order, as map coordinates. sendDataToShip converts each one with
	 * wgsConvertToGps before sending.
	 */
	private ArrayList<PLatLon> mPlanList = new ArrayList<PLatLon>();
	public  boolean bRun = true;
	/**
	 * Set true once the boat reports mode 2 while in automatic mode. A later mode 1 report then
	 * counts as the boat ending navigation, not as a route that has not started yet.
	 */
	private boolean bRuning = false;
	public BDShipUIInfoView(){


		// Both sensors feed one listener because getRotationMatrix needs gravity and magnetic
		// vectors together. The listener stays registered until unLoad.
		mSensorManager = (SensorManager) ContextUtil.getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(sListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        Sensor msensor  = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD); 
        mSensorManager.registerListener(sListener, msensor, SensorManager.SENSOR_DELAY_NORMAL);
        UINotice.getOb().onRegister("ship_marker_goto", iNotice);
	}
	//设置百度地图
	public void setBaiduMap(){
		bRun = true;
		BaiduMap mMap =  MapManager.getOb().mMapInfo.bd.mMap;
		if(mMap!=null){
			mMap.setOnMapClickListener(new MyClickListener());
			mMap.setOnMapStatusChangeListener(new MyMapStatusChangeListener());
			mMap.setOnMapTouchListener(new MyTouchListener());
			// Only this Baidu setup subscribes to ship_exit_nav, which iNotice turns into
			// setEdit(MAP_STATE_CANCEL).
			UINotice.getOb().onRegister("ship_exit_nav", iNotice);
		}
		else{
			Log.i(TAG, "ship setBaiduMap map=null ...");
		}
	}
	//google
	public void setGoogleMap(){
		bRun = true;
		GoogleMap mMap = MapManager.getOb().mMapInfo.gl.mMap;
		if(mMap!=null){
			mMap.setOnMapClickListener(gClickListener);
			mMap.setOnCameraMoveListener(gMoveListener);			
		}
		else{
			Log.i(TAG, "ship setGoogleMap map=null ...");
		}
	}
	
	/**
	 * Both overlays take the layout's current size, so the layout must already be measured. The
	 * marker view is added second and therefore draws above the track. Any existing route is
	 * handed to the new marker view so it survives the views being recreated.
	 */
	public void addShipInfoView(RelativeLayout r){
		mShipTrackView = new BDShipTrackView(ContextUtil.getContext());
		mShipTrackView.setLayoutParams(new LinearLayout.LayoutParams(r.getWidth(), r.getHeight()));
		r.addView(mShipTrackView);
		
		mShipMarkerkView = new BDShipMarkerView(ContextUtil.getContext());
		mShipMarkerkView.setLayoutParams(new LinearLayout.LayoutParams(r.getWidth(), r.getHeight()));
		r.addView(mShipMarkerkView);
		
		mShipTrackView.update();
		if(mPlanList.size()>0){
			mShipMarkerkView.setPlanMarker(mPlanList);			
		}
		mShipMarkerkView.update();		
	}

	public void updateShipTrack(){
		if(mShipTrackView!=null)
			mShipTrackView.change();
	}
	
	
	private double nShipLat,nShipLon;
	private float nShipDegrees = 0;
	private long nLastUpdateTime;
	private PLatLon mPhoneLatLon;
	
	/**
	 * Gives the marker view the ship position and a phone position. If the phone location reads
	 * 0,0, the ship position is used instead, but only the first time: the map is centred there
	 * once, and later calls keep that first value.
	 */
	private void updateShipPhoneLine(){
		if(nShipLat!=0 && nShipLon!=0){				
			mShipMarkerkView.setShipLatlon(new PLatLon(nShipLat,nShipLon));
			//手机位置获取失败则自动跟船的位置同步
			PLatLon loc = MapManager.getOb().getCurrentLoc();
			if(loc.nLon==0 && loc.nLat==0){
				if(mPhoneLatLon==null) {
					mPhoneLatLon = new PLatLon();
					mPhoneLatLon.nLat = nShipLat;
					mPhoneLatLon.nLon = nShipLon;					
					MapManager.getOb().onMoveMap(nShipLat, nShipLon, ConfigInfo.nMapLevel);
				}
			}
			else{
				mPhoneLatLon = new PLatLon();
				mPhoneLatLon.nLat = loc.nLat;
				mPhoneLatLon.nLon = loc.nLon;
			}
			if(mPhoneLatLon.nLat==0 || mPhoneLatLon.nLon==0){
				return;
			}
			// Compares the decimal text of the latitude with the text of Double.MIN_VALUE and
			// treats a match as no phone fix.
			if("4.9E-324".equals(""+mPhoneLatLon.nLat)) {
				return;
			}
			mShipMarkerkView.setPhoneLatLon(mPhoneLatLon);
		}
	}
	
	//获取到了船的坐标数据
	public void updateShipLoc(ShipInfo info){
		// Nothing is drawn until addShipInfoView has created the marker view.
		if(mShipMarkerkView==null)
			return;
		// A zero coordinate means no fix. The markers are redrawn, but the stored position, track
		// and distance stay unchanged.
		if(info.nLat==0 || info.nLon==0){
			Log.i(TAG, "ship loc,lat="+info.nLat+",lon="+info.nLon);
			mShipMarkerkView.update();
			return;
		}
		PLatLon loc = MapManager.getOb().gpsConvertToWGS(info.nLat, info.nLon);
		nShipDegrees = info.nCompass;
		// Averages each new fix with the previous one to damp jitter. For example, a stored
		// latitude of 30.0 and a new 30.2 give 30.1. The very first fix is taken as is.
		if(this.nShipLat!=0&&nShipLon!=0){
			loc.nLat =  (this.nShipLat + loc.nLat)/2.0;
			loc.nLon =  (this.nShipLon + loc.nLon)/2.0;			
		}
		this.nShipLat = loc.nLat;
		this.nShipLon =loc.nLon;
		loc.nAngle = nShipDegrees;//角度

		//转动地图
		if(ConfigInfo.mBigView==EViewType.map){
			if(ConfigInfo.eMapType==EMapType.baidu)
				MapManager.getOb().mMapInfo.bd.updateCamera((float)nPhoneDegrees);
			else
				MapManager.getOb().mMapInfo.gl.updateCamera((float)nPhoneDegrees);
		}
		mShipMarkerkView.setDegrees(nShipDegrees);
		mShipMarkerkView.update();
		mShipTrackView.update();

		//每秒更新一次
		if(System.currentTimeMillis()-nAddShipTrackTime<1000)
			return;
		updateShipPhoneLine();
		nAddShipTrackTime = System.currentTimeMillis(); 
		mShipTrackView.updateList(loc);
		//自动导航
		if(nModel==MODEL_AUTO){
			// Mode 2 from the boat means it is following the route. A switch back to mode 1 after
			// that returns to manual and posts message 9, which iCall turns into the
			// non-cancellable end-of-navigation dialog.
			if(info.nMode==2){
				bRuning = true;
			}
			//取消导航
			else if(info.nMode==1 && bRuning){
				bRuning = false;
				nModel =  MODEL_MANUAL;	
				HandlerMg.getOb().sendUIMessage(9, 10, iCall);
			}
		}
		
		int nStatus = FishService.getOb().mShipInfo.nStatus;
		// Bit 0 of the status word is the GPS flag, the same bit sendDataToShip checks.
		int gps =  nStatus&0x01;
		
		if(FishService.getOb().mShipInfo.mShipHomeLatLon==null)
			return;
		PLatLon home = FishService.getOb().mShipInfo.mShipHomeLatLon;
		// GetDistance is scaled by 1000. Results above 2000 or below 0 are only logged, so nDis
		// keeps its last accepted value. Nothing is stored while the GPS bit is clear or either
		// point has a zero coordinate.
		double dis = MapManager.getOb().GetDistance(home.nLat, home.nLon, loc.nLat, loc.nLon) * 1000;
		if(home.nLon!=0&&home.nLat!=0&&loc.nLat!=0&&loc.nLon!=0){
			if(gps!=0){
				if(dis>2000||dis<0){
					Log.i(TAG, "clat="+home.nLat+",clon="+home.nLon+",lat="+loc.nLat+",lon="+loc.nLon+",dis = "+dis);
				}
				else{
					FishService.getOb().mShipInfo.nDis = dis;//距离
				}				
			}
		}
	}
	
	/**
	 * Any state other than OK or CANCEL only changes what the next map tap does. CANCEL drops the
	 * route, returns to manual mode and clears the track view's auto flag. The views are used
	 * directly here, so addShipInfoView must have run first.
	 */
	public void setEdit(int edit){
		nMapEdit = edit;
		if(nMapEdit==MAP_STATE_OK){//开始导航
			sendDataToShip();
		}
		else if(nMapEdit==MAP_STATE_CANCEL){//取消导航
			mPlanList.clear();
			nModel = MODEL_MANUAL;
			bRuning = false;
			mShipTrackView.nAutoNav = 0;
			mShipMarkerkView.update();
			mShipTrackView.update();
		}
	}
	
	private int nDeleteIndex = -1;
	private ConfirmDialog mDialog = null;
	private int nDialogType = 0;//1为取消点，2为取消航迹
	/**
	 * Type 1 removes the waypoint index chosen by delete(). Any other type, in practice type 2
	 * from the end-of-navigation dialog, clears the whole route.
	 */
	ConfirmDialog.IConfirmDialog iDialog = new ConfirmDialog.IConfirmDialog() {
		@Override
		public void onConfirm() {
			if(nDialogType == 1){
				mPlanList.remove(nDeleteIndex);
			}
			else{
				mPlanList.clear();
			}
			mShipMarkerkView.update();
		}
		@Override
		public void onCancel() {
			
		}
	};
	private int nModel = MODEL_INIT;//初始化
	//开始导航,发送数据给板子
	private void sendDataToShip(){
		if(nModel==MODEL_AUTO)
			return;
		int status = FishService.getOb().mShipInfo.nStatus;
		int gpsStatus =  status & 0x01;
		if(gpsStatus==0 && ConfigInfo.nDeviceType==EDevType.SHIP){
			String msg = LanguageMg.getOb().getResources().getString(R.string.ship_gps_fail);
			FishService.getOb().addNotice(msg);
			Log.i(TAG, "gps disable ....");
			return;
		}
		Log.i(TAG, "nShipLat="+nShipLat+",nShipLon="+nShipLon);
		if(mPlanList.size()>0){
			ELatLon n = GpsManager.getOb().isNorth(mPlanList.get(0).nLat);
			ELatLon e = GpsManager.getOb().isEast(mPlanList.get(0).nLon);
			int eastStatus = e.getValue() & 0xFF;
			int northStatus  = n.getValue();
			// The north/south flag (1/2) and the east/west flag (16/32) are OR-ed. For
			// example, north 1 and east 1 give 0x11 = 17. Only the first waypoint sets the
			// hemisphere for the whole route.
			int hemi = northStatus | eastStatus;
			
			int dataSize = mPlanList.size() * 2;
			int dataItem = 0;
			int	dataList[];
			
			if(dataSize<3){
				dataSize +=2;
				dataList = new int[dataSize];
				PLatLon start = MapManager.getOb().wgsConvertToGps(mPlanList.get(0));
				dataList[dataItem++] = (int) (start.nLat * 1000000);
				dataList[dataItem++] = (int) (start.nLon * 1000000);
			}
			else
				dataList = new int[dataSize];
			
			int mSize = mPlanList.size();
			for (int i = 0; i < mSize; i++) {
				PLatLon loc = MapManager.getOb().wgsConvertToGps(mPlanList.get(i));
				dataList[dataItem++] = (int) (loc.nLat * 1000000);
				dataList[dataItem++] = (int) (loc.nLon * 1000000);				
			}
			// bRuning is reset so that only a fresh mode 2 report from the boat can arm the
			// end-of-route detection.
			bRuning = false;
			nModel =  MODEL_AUTO;	
			if(mShipTrackView!=null)
				mShipTrackView.nAutoNav = 1;
			FishService.getOb().markerNavigationEx(hemi, dataList);
		}
	}
	/**
	 * A tap near an existing waypoint becomes a delete request instead of a new point.
	 */
	private void addPlanMarker(PLatLon point){
		boolean b = delete(point);
		if(b)
			return;
		Log.i(TAG, "add point ,lat = "+point.nLat+",lon="+point.nLon);
		mPlanList.add(point);
		mShipMarkerkView.setPlanMarker(mPlanList);
		mShipMarkerkView.update();		
	}
	
	private void addFishingMarker(PLatLon point){
		FishService.getOb().mShipInfo.mFishingMarker = point;
		mShipMarkerkView.update();
	}
	
	/**
	 * Returns false when the active map or its projection is missing, so the tap is then added
	 * without a proximity check. The loop keeps the last waypoint closer than 8 units after
	 * scaling by 1000. Removal happens only if the dialog is confirmed.
	 */
	private boolean delete(PLatLon point){
		nDeleteIndex = -1;
		if(ConfigInfo.eMapType==EMapType.baidu){
			if(MapManager.getOb().mMapInfo.bd.mMap==null||MapManager.getOb().mMapInfo.bd.mMap.getProjection()==null)
			return false;
		}
		else{
			if(MapManager.getOb().mMapInfo.gl.mMap==null||MapManager.getOb().mMapInfo.gl.mMap.getProjection()==null)
				return false;			
		}
		for (int i = 0; i < mPlanList.size(); i++) {
			double len = MapManager.getOb().GetDistance(point.nLat, point.nLon, mPlanList.get(i).nLat, mPlanList.get(i).nLon)*1000;
			Log.i("Sonar", "delete len="+len);
			if(Math.abs(len)<8) {
				nDeleteIndex = i;
			}		
		}
		if(nDeleteIndex>-1){
			showDialog(1,LanguageMg.getOb().getResources().getString(R.string.delete_marker));
			return true;
		}
		return false;
	}
	/**
	 * Ignored while a dialog is open, so nDialogType cannot change under a pending confirmation.
	 * Type 2 hides Cancel, leaving only the confirm action that clears the route.
	 */
	private void showDialog(int type ,String str){
		if(mDialog!=null && mDialog.isShowing()){
			return;
		}
		nDialogType = type;
		mDialog = new ConfirmDialog(ContextUtil.getCurrentActivity());
		mDialog.showDialog(str, iDialog, ContextUtil.getWidth()/3, ContextUtil.getHeight() / 3 - 20);
		if(type==2){//隐藏取消按钮
			mDialog.hideCancel();
		}
	}
	

	private class MyTouchListener implements BaiduMap.OnMapTouchListener{
		@Override
		public void onTouch(MotionEvent event) {
			mShipTrackView.change();			
		}

	}
	private class MyMapStatusChangeListener implements BaiduMap.OnMapStatusChangeListener{
		@Override
		public void onMapStatusChangeFinish(MapStatus status) {
			double lat = status.target.latitude;
			double lon = status.target.longitude;
			float level = status.zoom;
			if(nMapLevel!=level){
				nMapLevel = level;
				ConfigInfo.nMapLevel = nMapLevel;
				String str = MapManager.getOb().getMapLevelText((int) nMapLevel);
				UINotice.getOb().sendNotice("map_level", 0L, 0.0, str);
			}
			MapManager.getOb().onMoveMap(lat, lon, level);
			mShipTrackView.change();
			Log.i(TAG, "onMapStatusChangeFinish lat = "+lat+",lon="+lon+","+status.target.toString());
		}
		@Override
		public void onMapStatusChangeStart(MapStatus arg0) {
		}
		@Override
		public void onMapStatusChangeStart(MapStatus arg0, int arg1) {
		}
		@Override
		public void onMapStatusChange(MapStatus arg0) {	
		}		
	}
	/**
	 * Time of the last throttled update in updateShipLoc.
	 */
	private long nAddShipTrackTime;
	private class MyClickListener implements BaiduMap.OnMapClickListener{
		@Override
		public void onMapClick(com.baidu.mapapi.model.LatLng point) {
			// Home-setting mode takes priority over both edit modes. The old home marker is saved
			// before its coordinates are overwritten in place.
			if(ConfigInfo.nSetHomeBtnState==1){//设置了home
				FishService.getOb().saveOldHomeMarker();
				if(FishService.getOb().mShipInfo.mShipHomeLatLon==null)
					FishService.getOb().mShipInfo.mShipHomeLatLon = new PLatLon();
				FishService.getOb().mShipInfo.mShipHomeLatLon.nLat = point.latitude;
				FishService.getOb().mShipInfo.mShipHomeLatLon.nLon = point.longitude;
				Log.i(TAG, "sonar set home lat="+point.latitude+",lon="+point.longitude);
			}
			else if(nMapEdit==MAP_STATE_EDIT){//添加导航地点
				PLatLon loc = new PLatLon(point.latitude,point.longitude);
				addPlanMarker(loc);
			}
			else if(nMapEdit==MAP_STATE_ADD_MARKER){
				PLatLon loc = new PLatLon(point.latitude,point.longitude);
				addFishingMarker(loc);
			}
		}
		@Override
		public boolean onMapPoiClick(MapPoi arg0) {
			return false;
		}
	}
	
	//发送消息回调
	HandlerMg.IMsgCall iCall = new HandlerMg.IMsgCall() {		
		@Override
		public void onCall(int what, Object obj) {
		}
		@Override
		public void onCall(int what) {
			// Message 9 is posted by updateShipLoc when the boat leaves automatic navigation.
			if(what==9)
			{
				showDialog(2,LanguageMg.getOb().getResources().getString(R.string.nav_end_hint));
			}
		}
	};
	
	
	//指南针相关,获取手机方向
	private float[] accelerometerValues = new float[3];
	private float[] magneticFieldValues = new float[3];
	private SensorManager mSensorManager;
	SensorEventListener sListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor arg0, int arg1) {			
		}
		@Override
		public void onSensorChanged(SensorEvent event) {
			if(event.sensor.getType() ==  Sensor.TYPE_ACCELEROMETER){  
                // Keeps a reference to the event's own array, not a copy.
                accelerometerValues = event.values;  
            }  
            if(event.sensor.getType() ==  Sensor.TYPE_MAGNETIC_FIELD){ 
                magneticFieldValues = event.values;  
            }  
            calculateOrientation();  
		}
	};
	//地图跟着地理转动
	private double nPhoneDegrees;
	private double nLastDegrees =0;
	/**
	 * Uses only the azimuth, which getOrientation gives in −180..180 degrees. It is shifted by 90
	 * and wrapped: 120 becomes 210, then −150. Changes under 3 degrees are dropped to avoid
	 * constant redraws. Nothing is updated unless the map is the big view.
	 */
	private void calculateOrientation() {  
        float[] values = new float[3];  
        float[] R = new float[9];  
        SensorManager.getRotationMatrix(R, null, accelerometerValues,magneticFieldValues);  
        SensorManager.getOrientation(R, values);  
        values[0] = (float) Math.toDegrees(values[0]);  
        double degress = values[0];
		if (ConfigInfo.mBigView == EViewType.map) {
			nLastUpdateTime = System.currentTimeMillis();				
			nLastDegrees = degress;				
			degress += 90;
			if(degress>180)
				degress -=360;
			if(Math.abs(degress-nPhoneDegrees)<3)
				return;
			nPhoneDegrees = degress;
			if(mShipTrackView!=null)
				mShipTrackView.change();
		}
	}  
	

	public void unLoad() {
		Log.i(TAG, "ship BDShipUIInfoView unload ...");
		// Only the sensor listener is unregistered here.
		bRun = false;
		if(mSensorManager!=null)
			mSensorManager.unregisterListener(sListener);
	}
	
	//清空航线
	public void clearShipTrack(){
		// The flag is left for other code to act on; the route is cleared at once.
		FishService.getOb().mShipInfo.bShipTrackClear = true;
		if(mPlanList!=null)
			mPlanList.clear();
	}

	/**
	 * Static zoom shared by both map listeners, compared by exact float equality.
	 */
	private static float nMapLevel;
    UINotice.IUINotice iNotice = new UINotice.IUINotice() {		
		@Override
		public void onNotice(String type, Object obj) {
			// Replaces the route with the single received point and starts navigation at once, so
			// sendDataToShip sends it as a duplicated pair.
			if(type.equals("ship_marker_goto")){
				mPlanList.clear();
				PLatLon loc = (PLatLon) obj;
				mPlanList.add(loc);
				if(mShipMarkerkView!=null){
					mShipMarkerkView.setPlanMarker(mPlanList);
					mShipMarkerkView.update();
				}
				sendDataToShip();
			}			
		}
		@Override
		public void onNotice(String type, int value) {
			if(type.equals("ship_exit_nav")){
				setEdit(MAP_STATE_CANCEL);
			}
		}
		@Override
		public void onNotice(String type, long start, double progress, String msg) {			
		}
	};
	//google
	GoogleMap.OnCameraMoveListener gMoveListener = new GoogleMap.OnCameraMoveListener() {		
		@Override
		public void onCameraMove() {
			// Fires repeatedly during a camera move. Unlike the Baidu listener, it does not call
			// onMoveMap.
			CameraPosition cameraPosition = MapManager.getOb().mMapInfo.gl.mMap.getCameraPosition();
			float level = cameraPosition.zoom;
			if(nMapLevel!=level){
				nMapLevel = level;
				ConfigInfo.nMapLevel = nMapLevel;
				String str = MapManager.getOb().getMapLevelText((int) nMapLevel);
				UINotice.getOb().sendNotice("map_level", 0L, 0.0, str);
			}
			mShipTrackView.change();
		}
	};
	GoogleMap.OnMapClickListener gClickListener = new GoogleMap.OnMapClickListener() {		
		@Override
		public void onMapClick(LatLng point) {
			// Same handling as the Baidu click listener, without the home-point log.
			if(ConfigInfo.nSetHomeBtnState==1){//设置了home
				FishService.getOb().saveOldHomeMarker();
				if(FishService.getOb().mShipInfo.mShipHomeLatLon==null)
					FishService.getOb().mShipInfo.mShipHomeLatLon = new PLatLon();
				FishService.getOb().mShipInfo.mShipHomeLatLon.nLat = point.latitude;
				FishService.getOb().mShipInfo.mShipHomeLatLon.nLon = point.longitude;
			}
			else if(nMapEdit==MAP_STATE_EDIT){//添加导航地点
				PLatLon loc = new PLatLon(point.latitude,point.longitude);
				addPlanMarker(loc);
			}
			else if(nMapEdit==MAP_STATE_ADD_MARKER){
				PLatLon loc = new PLatLon(point.latitude,point.longitude);
				addFishingMarker(loc);
			}
		}
	};

}
