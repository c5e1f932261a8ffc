/*
 * Acts as the start screen where the user can connect to a fish-finder device, open a demo device
 * picker, or change network settings. A tap on the devices button runs connDev, which passes the
 * isShowAuth gate, sets conn_state and asks FishService to connect over Wi-Fi UDP or Bluetooth
 * according to the stored conn_type_key. Results arrive later through iNotice, which onResume
 * registers under three tags. Success leads to MainActivity or OperHintActivity, and failure opens
 * NetOpenDialog, whose callbacks clear conn_state and stop FishService. Clicks, notices and dialog
 * callbacks all share conn_state so that only one connect attempt runs at a time.
 */
package com.welvivel.fishfinder.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.dialog.AuthorizationDialog;
import com.welvivel.fishfinder.dialog.ConfirmDialog;
import com.welvivel.fishfinder.dialog.DevSelectDialog;
import com.welvivel.fishfinder.dialog.MasterSettingDialog;
import com.welvivel.fishfinder.dialog.NetOpenDialog;
import com.welvivel.fishfinder.dialog.NetSettingDialog;
import com.welvivel.fishfinder.enums.EConnState;
import com.welvivel.fishfinder.enums.EConnType;
import com.welvivel.fishfinder.enums.EDevType;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.map.MapManager;
import com.welvivel.fishfinder.ndk.FishService;
import com.welvivel.fishfinder.net.wifi.WifiMg;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.GpsManager;
import com.welvivel.fishfinder.tools.HandlerMg;
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.tools.SharePreference;
import com.welvivel.fishfinder.tools.UINotice;
import com.welvivel.fishfinder.view.WelvivelProgressView;

import java.util.List;

public class ProductActivity extends Activity{

	private static final String TAG = "ProductActivity";

	private Button mDevicsBtn;
	private Button mDemoBtn;
	private ImageButton mNetSettingBtn;
	private TextView mHintText;
	private WelvivelProgressView mProgressView;
	private DevSelectDialog mDevSelectDialog;
	private NetSettingDialog mNetSettingDialog;
	private MasterSettingDialog mDialog;
	private ConfirmDialog mPermissionDialog;
	private ConfirmDialog mFDDevIdDialog;
	private NetOpenDialog mConfirmDialog;
	private AuthorizationDialog mAuthorizationDialog;
	private ImageView mUserHintImg;

	private int nAutoConnDev = 0;

	/**
	 * True from the moment connDev starts a connect until a notice, a dialog callback, the
	 * net-setting button or onResume clears it; while true, further taps on the devices and demo
	 * buttons are ignored.
	 */
	private boolean conn_state = false;
	private static final int PERMISSION_REQUEST_CODE = 0;
	/**
	 * Both location permissions are checked and requested together, so if either one is missing
	 * the request asks for both.
	 */
	private static final String[] NEEDED_PERMISSIONS = new String[]{
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.product);
		Log.i(TAG, "sonar ProductActivity onCreate ...");
		super.onCreate(savedInstanceState);
		mDevicsBtn = (Button)findViewById(R.id.devices_btn);
		mDemoBtn = (Button)findViewById(R.id.demo_btn);
		mProgressView = (WelvivelProgressView)findViewById(R.id.conn_progress);
		mNetSettingBtn = (ImageButton)findViewById(R.id.net_setting_btn);
		mUserHintImg = (ImageView)findViewById(R.id.user_hint_img);
		mHintText = (TextView)findViewById(R.id.middle_text);

		mNetSettingBtn.setOnClickListener(listener);
		mDemoBtn.setOnClickListener(listener);
		mDevicsBtn.setOnClickListener(listener);

		// Each new creation starts as disconnected; goMainActivity sets the state to connect, and
		// the -2/2 notice sets it back to disconnect.
		ConfigInfo.eConnState = EConnState.disconnect;
		// INVISIBLE keeps the spinner's layout space until connDev shows it; onStop uses GONE
		// instead.
		mProgressView.setVisibility(View.INVISIBLE);
	}

	/**
	 * 权限 check
	 */
	private boolean checkPermission() {
		// Stops at the first permission that is not granted, so coarse granted with fine denied
		// still returns false.
		for (String permission : NEEDED_PERMISSIONS) {
			if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 权限请求
	 */
	private void requestPermission() {
		//启动运行时权限申请
		bPermissionAsked = true;
		// The answer comes back in onRequestPermissionsResult under request code 0.
		ActivityCompat.requestPermissions(this, NEEDED_PERMISSIONS, PERMISSION_REQUEST_CODE);
	}

	/**
	 *  运行时权限申请回调
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PERMISSION_REQUEST_CODE) {
			boolean allAllowed = true;
			// If the request was interrupted and grantResults is empty, the loop does not run and
			// allAllowed stays true, so no hint dialog appears.
			for(int grantResult : grantResults){
				if(grantResult != PackageManager.PERMISSION_GRANTED){
					allAllowed = false; //false代表无权限
					break;
				}
			}
			// A denial only shows the hint and does not retry; the next connect tap asks again
			// through isShowAuth(true).
			if(!allAllowed) {
				showPermissionDialog();
			}
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "sonar ProductActivity onStart ...");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(TAG, "sonar ProductActivity onRestart ...");
	}	

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on every return so that a connect attempt abandoned when the screen was left
		// does not keep the buttons blocked.
		conn_state = false;

		// goMainActivity and the back key remove these three registrations before leaving, and
		// they are added again here on return.
		UINotice.getOb().onRegister("user_pro", iNotice);
		UINotice.getOb().onRegister("conn_dev", iNotice);
		UINotice.getOb().onRegister("fd_conn_dev_id", iNotice);

		// gotoWiFiSetting, showNetSettingDailog and the demo dialog take their context from this
		// stored activity.
		ContextUtil.setCurrentActivity(this);
		// Button and hint texts are reloaded on each resume so that a language change made on
		// another screen shows up when the user comes back.
		Resources resources = LanguageMg.getOb().getResources();  
		mDevicsBtn.setText(resources.getString(R.string.fish_finding));	
		mDemoBtn.setText(resources.getString(R.string.fish_demo));
		mHintText.setText(resources.getString(R.string.product_hint));


		// The default of 1 shows the hint on the first resume ever; storing 0 straight away hides
		// it on every later resume.
		int isShowHint = SharePreference.getOb().getIntConfig("show_user_hint",1);
		if(isShowHint == 1){
			mUserHintImg.setVisibility(View.VISIBLE);
			SharePreference.getOb().setIntConfig("show_user_hint",0);
		}else{
			mUserHintImg.setVisibility(View.GONE);
		}

		// On resume the authorization dialog is not shown. The permission request happens only
		// once the stored authorization matches this version, and not again after its prompt.
		if(isShowAuth(false)) return;
		
		Log.i(TAG, "sonar ProductActivity onResume ...");
	}	
		
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "sonar ProductActivity onPause ...");
	}
	

	@Override
	protected void onStop() {
		super.onStop();
		// Drops any pending HandlerMg UI message with id 26 so it is not handled while the screen
		// is stopped.
		HandlerMg.getOb().removeUIMessage(26);
		mProgressView.setVisibility(View.GONE);
		Log.i(TAG, "sonar ProductActivity onStop ...");

	}

	@Override
	protected void onDestroy() {		
		super.onDestroy();
		Log.i(TAG, "sonar ProductActivity onDestroy ...");
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back or Home shuts down the fish, GPS and map services and detaches the notice listeners
		// before finishing. The key is still passed to the base class.
		if(keyCode == KeyEvent.KEYCODE_BACK || keyCode==KeyEvent.KEYCODE_HOME){
			FishService.getOb().exit();
			GpsManager.getOb().exit();
			MapManager.getOb().onExit();
			unRegister();
			finish();
		}
    	return super.onKeyDown(keyCode, event);
    }
	
	private void connDev() {

		// With true, an authorization mismatch shows the dialog and aborts, while missing
		// permissions are requested but the connect still goes ahead.
		if(isShowAuth(true)) return;

		if(conn_state == true){
			Log.e(TAG, "sonar connDev conn_state==true ...");
			return;
		}
		conn_state = true;		
		
		mProgressView.setVisibility(View.VISIBLE);
		// The stored type defaults to 1; only an exact match with wifi_UDP's value selects Wi-Fi,
		// and any other value falls back to Bluetooth.
		int type = SharePreference.getOb().getIntConfig("conn_type_key", 1);
		if(type == EConnType.wifi_UDP.getValue()){
			ConfigInfo.eConnType = EConnType.wifi_UDP;
		}else{
			ConfigInfo.eConnType = EConnType.bt;
		}
		Log.i(TAG, "sonar connect type="+ConfigInfo.eConnType);
		// The outcome arrives later as a conn_dev notice handled by iNotice.
		FishService.getOb().onConnect(ConfigInfo.eConnType);
	}

	private void gotoWiFiSetting() {
		Context context = ContextUtil.getCurrentActivity();
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		context.startActivity(intent);
	}

	private void goMainActivity() {
		
		// The result is not checked here, so this call only shows the authorization dialog or
		// requests missing permissions, and navigation continues either way.
		isShowAuth(true);

		if(ConfigInfo.nDeviceType == EDevType.SHIP){
			// A stored frist_use below 2 (default 0) sends a SHIP device to OperHintActivity; that
			// branch unregisters the notices but neither closes the dialogs nor clears conn_state.
			int frist_number = SharePreference.getOb().getIntConfig("frist_use", 0);
			if(frist_number < 2){
				unRegister();
				Intent intent = new Intent();
				intent.setClass(this, OperHintActivity.class);
				this.startActivity(intent);
				return;
			}
		}else if(ConfigInfo.nDeviceType == EDevType.TBOX){
			// A TBOX with nFDConnDevId still 0 stays on this screen with its listeners registered,
			// and the fd_conn_dev_id notice then shows the FD hint.
			if(ConfigInfo.nFDConnDevId == 0){
				return;
			}
		}
		// Dialogs are closed before leaving so none stays attached to this activity while
		// MainActivity runs.
		closeDialog();
		unRegister();

		Log.i(TAG, "sonar goMainActivity...");
		conn_state = false;		
		ConfigInfo.eConnState = EConnState.connect;
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		this.startActivity(intent);
	}

	/**
	 * Static so that other screens can detach this activity's listeners by tag.
	 */
	public static void unRegister(){
		UINotice.getOb().unRegister("conn_dev");
		UINotice.getOb().unRegister("fd_conn_dev_id");
		UINotice.getOb().unRegister("user_pro");
	}

	/**
	 * The net-setting and authorization dialogs are not dismissed here.
	 */
	private void closeDialog(){
		if(mDevSelectDialog != null)
			mDevSelectDialog.dismiss();
		if(mDialog != null)
			mDialog.dismiss();
		if(mPermissionDialog != null)
			mPermissionDialog.dismiss();
		if(mFDDevIdDialog != null)
			mFDDevIdDialog.dismiss();
		if(mConfirmDialog != null)
			mConfirmDialog.dismiss();
	}

	private void openNetDialog(){
		// At most one network dialog is shown at a time; a repeated failure notice while it is
		// open is ignored.
		if(mConfirmDialog != null && mConfirmDialog.isShowing()) return;

		mProgressView.setVisibility(View.GONE);
		mConfirmDialog = new NetOpenDialog(this);
		// Only an exact Bluetooth value selects the Bluetooth text; any other stored value shows
		// the Wi-Fi text.
		int nType = SharePreference.getOb().getIntConfig("conn_type_key", 1);
		String msg = "";
		if(nType == EConnType.bt.getValue()){
			msg = LanguageMg.getOb().getString(R.string.default_conn_bt)+"\n"+LanguageMg.getOb().getString(R.string.conn_out_time);
		}else{
			msg = LanguageMg.getOb().getString(R.string.default_conn_wifi)+"\n"+LanguageMg.getOb().getString(R.string.conn_out_time);
		}						
		// The OK button leads to onConfirm (system Wi-Fi settings) and the cancel button to
		// onCancel (Bluetooth net settings).
		mConfirmDialog.setOkText(LanguageMg.getOb().getString(R.string.wifi) + LanguageMg.getOb().getString(R.string.setting));
		mConfirmDialog.setCancelText(LanguageMg.getOb().getString(R.string.bt) + LanguageMg.getOb().getString(R.string.setting));
		mConfirmDialog.showDialog(msg,iConfirmDialog);
	}

	private void showFDDialog(){

		if(mFDDevIdDialog != null && mFDDevIdDialog.isShowing()) return;
		mFDDevIdDialog = new ConfirmDialog(this);
		mFDDevIdDialog.hideCancel();
		String msg = LanguageMg.getOb().getString(R.string.fd1000_conn_hint);
		// Sized from the screen: on a 1080x1920 screen the dialog is 930 wide and 480 high.
		mFDDevIdDialog.showDialog(msg, fdConfirmDialog, ContextUtil.getWidth()-150, ContextUtil.getHeight()/4);
	}
	private void showPermissionDialog(){

		if(mPermissionDialog != null && mPermissionDialog.isShowing()) return;
		mPermissionDialog = new ConfirmDialog(this);
		mPermissionDialog.hideCancel();
		String msg = LanguageMg.getOb().getString(R.string.permisson_hint);
		// Passing a null callback means OK only closes the hint.
		mPermissionDialog.showDialog(msg, null, ContextUtil.getWidth()-150, ContextUtil.getHeight()/4);
	}

	/**
	 * Acts as a toggle: a call while the dialog is showing cancels it instead of opening a second
	 * one; the button passes 1 and the Bluetooth choice passes 2.
	 */
	private void showNetSettingDailog(int iType){
		if(mNetSettingDialog != null && mNetSettingDialog.isShowing()){
			mNetSettingDialog.cancel();
		}else{
			Activity activity = ContextUtil.getCurrentActivity();
			mNetSettingDialog = new  NetSettingDialog(activity, iType);
			mNetSettingDialog.showDialog();
		}
	}

	private void showAuthDialog(){

		if(mAuthorizationDialog != null && mAuthorizationDialog.isShowing()) return;

		mAuthorizationDialog = new AuthorizationDialog(ProductActivity.this);
		mAuthorizationDialog.showDialog();
		// Taps outside the dialog do not close it, so the user has to act on the dialog itself.
		mAuthorizationDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Connects to the first scanned network whose SSID equals the stored default_wifi, or contains
	 * POD, BOX or Remote after its first character. Returns true once a connection has been
	 * started, and false on a null list, no match or any exception.
	 */
	private boolean loadWifi(){
		try{
			String defaultWifi_name = SharePreference.getOb().getStringConfig("default_wifi", "");
			List<ScanResult> wifiList = WifiMg.getOb().getWifiList();
			if(wifiList != null){
				Log.i(TAG, "sonar load wifi size= "+wifiList.size());
				for (int i = 0; i < wifiList.size(); i++){
					ScanResult item = wifiList.get(i);
					if(item.SSID != null && !item.SSID.equals("")){
						Log.i("Sonar", "sonar ssid:" + item.SSID+",capabilities="+item.capabilities);
						
						if(item.SSID.equals(defaultWifi_name)){
							WifiMg.getOb().connWifi(item.SSID, "12345678", wifiList.get(i));
							Log.i(TAG, "sonar auto connect wifi ssid="+ item.SSID);
							return true;
						}else{
							int index_pod = item.SSID.indexOf("POD");
							int index_box = item.SSID.indexOf("BOX");
							int index_remote = item.SSID.indexOf("Remote");
							if(index_pod > 0 || index_box>0 || index_remote>0){
								WifiMg.getOb().connWifi(item.SSID, "12345678", wifiList.get(i));
								Log.i(TAG, "sonar auto connect wifi ssid="+ item.SSID);
								return true;
							}
						}
					}
				}
			}else{
				Log.i(TAG, "sonar load wifi size=0 ");
			}
		}catch(Exception e){
			e.printStackTrace();
		}		
		return false;
	}
	/**
	 * Set once permissions were requested, so a resume after the prompt does not ask again.
	 */
	private boolean bPermissionAsked = false;
	/**
	 * Returns true while the stored "auth_user" value differs from this package's versionCode,
	 * which blocks connecting. Permissions are requested only once that check passes: on a resume
	 * only the first time, on a connect each time.
	 */
	private boolean isShowAuth(boolean showDialog){

		PackageManager manager = this.getPackageManager();
		int code = 0;
		try {
			// If the lookup fails, code stays 0, which equals the auth_user default when nothing
			// has been stored.
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			code = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		int auth_num = SharePreference.getOb().getIntConfig("auth_user", 0);
		if(auth_num != code){
			if(showDialog) {
				showAuthDialog();
			}
			return true;
		}
		// Example: with a permission missing, resumes request it only until bPermissionAsked is
		// set, while connect taps (showDialog true) request it every time.
		if (!checkPermission() && (showDialog || !bPermissionAsked)){
			requestPermission();
		}
		return false;
	}
	/**
	 * Only the int variant reacts; the other two overloads ignore their notices.
	 */
	UINotice.IUINotice iNotice = new UINotice.IUINotice() {		
		@Override
		public void onNotice(String tag, long l, double d, String s) {
			
		}
		@Override
		public void onNotice(String tag, int lparam) {
			// Any int notice ends the pending attempt, including the FD and user_pro tags.
			conn_state = false;
			if(tag.equals("conn_dev")){
				// For conn_dev, -1 opens the network choice, 0 opens MasterSettingDialog once, 1
				// succeeds, -2 or 2 falls back on ship info, and 3 only hides the spinner; any
				// other value just clears conn_state.
				if(lparam == -1){
					openNetDialog();
				}else if(lparam == 0){
					if(mDialog != null && mDialog.isShowing()) return;
					mDialog = new MasterSettingDialog(ProductActivity.this,0);
					mDialog.setCanceledOnTouchOutside(false);
					mDialog.showDialog();
					mProgressView.setVisibility(View.INVISIBLE);	
				}else if(lparam == 1){		
					// The joined Wi-Fi SSID is saved as default_wifi, which loadWifi later prefers
					// over name matching.
					if(ConfigInfo.eConnType == EConnType.wifi_UDP){
						String SSID = WifiMg.getOb().getConnectWifiSsid();
						SharePreference.getOb().setStringConfig("default_wifi", SSID);
						Log.i(TAG, "sonar save wifi ssid="+SSID);
					}
					goMainActivity();
				}else if(lparam==-2 || lparam==2){
					Log.i(TAG, "sonar bAutoConnWifi="+nAutoConnDev);
					ConfigInfo.eConnState = EConnState.disconnect;
					// Even after this result, the app still goes to the main screen if FishService
					// reports received ship info; otherwise it offers the network choice.
					if(FishService.getOb().receiveShipInfo()){
						goMainActivity();
					}else{
						openNetDialog();
					}
				}else if(lparam == 3){
					mProgressView.setVisibility(View.GONE);
				}
			}else if(tag.equals("fd_conn_dev_id")){
				mProgressView.setVisibility(View.INVISIBLE);
				showFDDialog();
			}else if(tag.equals("user_pro")){
				// Requesting here also sets bPermissionAsked, so later resumes do not ask again.
				requestPermission();
			}
		}
		@Override
		public void onNotice(String tag, Object obj) {
			
		}
	};
	View.OnClickListener listener = new View.OnClickListener(){
		public void onClick(View view) { 
			if(view.equals(mDevicsBtn)){
				connDev();
			}else if(view.equals(mDemoBtn)){
				// The demo picker is blocked while a connect is in progress, and repeated taps do
				// not stack dialogs.
				if(conn_state == true) return;
				if(mDevSelectDialog != null && mDevSelectDialog.isShowing()) return;
				mDevSelectDialog = new DevSelectDialog(ContextUtil.getCurrentActivity());
				// The width is two thirds of the screen: 1080 gives 720, with a fixed height of
				// 200.
				mDevSelectDialog.showDialog(ContextUtil.getWidth()*2/3,200);
				
			}else if(view.equals(mNetSettingBtn)){
				// Clearing conn_state lets the user start a new connect after changing network
				// settings.
				conn_state =  false;
				showNetSettingDailog(1);
			}
		}
	};
	
	
	ConfirmDialog.IConfirmDialog fdConfirmDialog = new ConfirmDialog.IConfirmDialog() {
        public void onConfirm() {
        	// Confirming stops FishService; the cancel button is hidden, so onCancel has nothing
        	// to do.
        	FishService.getOb().exit();
        }
		@Override
		public void onCancel() {
			
		}
	};
	
	NetOpenDialog.IConfirmDialog iConfirmDialog = new NetOpenDialog.IConfirmDialog() {
        // Stores Wi-Fi as the connection type, so the next connDev uses UDP, then stops the
        // service and opens the system Wi-Fi settings.
        public void onConfirm() {
        	conn_state =  false;
        	ConfigInfo.eConnType = EConnType.wifi_UDP;
    		SharePreference.getOb().setIntConfig("conn_type_key", EConnType.wifi_UDP.getValue());
    		FishService.getOb().exit();
    		gotoWiFiSetting();
        }

		// Stores Bluetooth as the type so the next connect uses it, then opens the app's
		// net-setting dialog in mode 2.
		public void onCancel() {
			conn_state =  false;
			ConfigInfo.eConnType = EConnType.bt;
    		SharePreference.getOb().setIntConfig("conn_type_key", EConnType.bt.getValue());
    		FishService.getOb().exit();
    		showNetSettingDailog(2);
		}

		// Closing without a choice keeps the stored type, stops the service and unblocks the
		// buttons.
		public void onClose(){
			conn_state =  false;
			FishService.getOb().exit();
		}
	};
}
