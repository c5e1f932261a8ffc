/*
 * A dialog for choosing the connection. When nViewType is 1 it shows a single Wi-Fi row that opens
 * the system Wi-Fi settings; any other value gives a Bluetooth tab that scans through BtMg on a
 * background HandlerThread and lists devices with matching names. A toggle button stores the
 * default connection type in the preference "conn_type_key" and in ConfigInfo.eConnType. List
 * changes are sent as UI message code 7 to iCall, which refreshes the adapter. dismiss stops the
 * thread and Bluetooth and detaches the receiver.
 */
package com.welvivel.fishfinder.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ivt.bluetooth.ibridge.BluetoothIBridgeAdapter;
import com.ivt.bluetooth.ibridge.BluetoothIBridgeDevice;
import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.adapter.NetListAdapter;
import com.welvivel.fishfinder.enums.EConnType;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.info.NetItemInfo;
import com.welvivel.fishfinder.net.bt.BtMg;
import com.welvivel.fishfinder.net.wifi.WifiMg;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.HandlerMg;
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.tools.SharePreference;

import java.util.ArrayList;

public class NetSettingDialog extends Dialog {
	private static final String TAG = "NetSettingDialog";
	/**
	 * Runs BHandler so that the Bluetooth load, scan and connect work stays off the UI thread.
	 */
	private HandlerThread mHandlerThread;
	private BHandler mHandler;
	private View mView;
	private TextView mWiFITag;
	private RelativeLayout mBtTag;
	private TextView mBtTxt;
	private ImageButton mCloseBtn;
	private ListView mListView;
	private TextView mDefaultConnTxt;
	private TextView mDefaultConnHint;
	private ImageButton mConnTypeBtn;
	private NetListAdapter mListAdapter;
	private ArrayList<NetItemInfo> mList;
	private Window window;
	private int nHeigth;
	private int nWidth;
	/**
	 * 1 means the Wi-Fi tab and any other value means the Bluetooth tab. Bluetooth callbacks also
	 * read it to drop found devices while Wi-Fi is open.
	 */
	private int nViewType;
	private boolean bResetScan;
	private final static int MSG_SHOW = 1;
	private int nShowCount = 7;
	// Blinks the default-connection hint a few times
	Handler UIHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SHOW:
				// Starting from 7, the odd counts blank the hint and the even counts show it.
				// After eight messages, at count 0, the hint stays visible and the count drops to
				// -1.
				if(nShowCount % 2 == 0)				
					mDefaultConnHint.setText(LanguageMg.getOb().getString(R.string.default_conn_hint));
				else
					mDefaultConnHint.setText("");
				nShowCount--;
				if(nShowCount > -1)
					UIHandler.sendEmptyMessageDelayed(MSG_SHOW, 800);
				break;
			}
		};
	};
	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int pos,long id) {
			// On the Bluetooth tab the row position goes as arg1 to the scan thread, which
			// connects to that row.
			if (nViewType == 1) {
				gotoWiFiSetting();
			} else {
				mHandler.obtainMessage(CONN_BT, pos, 0).sendToTarget();
			}
		}
	};
	/**
	 * CONN_BT has the same value as MSG_SHOW, but the two go to different handlers. The scan
	 * itself uses what 0.
	 */
	private static final int CONN_BT = 1;
	private static final int INIT_BT = 2;
	View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Log.i("SonarView", "nViewType = " + nViewType);
			if(v.equals(mCloseBtn)){
				closeDialog();
			}else if(v.equals(mWiFITag)){
				// Tapping the tab that is already open does nothing.
				if(nViewType == 1)
					return;
				nViewType = 1;
				updateView(1);
				loadWifi();
			}else if(v.equals(mBtTag)){
				if(nViewType == 2)
					return;
				nViewType = 2;
				// The rows are cleared on the UI thread right away. Removing any pending INIT_BT
				// means rapid taps queue only one Bluetooth load, 100 ms later.
				mList.clear();
				updateView(2);
				mHandler.removeMessages(INIT_BT);
				mHandler.sendEmptyMessageDelayed(INIT_BT, 100);
			}else if(v.equals(mConnTypeBtn)){
				// The stored value is flipped. When unset it reads as 1; a value equal to bt
				// becomes wifi_UDP, and any other value becomes bt.
				if(SharePreference.getOb().getIntConfig("conn_type_key", 1) == EConnType.bt.getValue())
					ConfigInfo.eConnType = EConnType.wifi_UDP;
				else
					ConfigInfo.eConnType = EConnType.bt;
				SharePreference.getOb().setIntConfig("conn_type_key", ConfigInfo.eConnType.getValue());
				// default_on marks the open tab's type as the default and default_off the other type.
				// updateView uses the same mapping, so keep the two in step.
				if(nViewType == 1){
					if(ConfigInfo.eConnType == EConnType.bt)
						mConnTypeBtn.setImageResource(R.drawable.default_off);
					else
						mConnTypeBtn.setImageResource(R.drawable.default_on);
				}else{
					if(ConfigInfo.eConnType == EConnType.bt)
						mConnTypeBtn.setImageResource(R.drawable.default_on);
					else
						mConnTypeBtn.setImageResource(R.drawable.default_off);
				}
			}else{
				if(nViewType == 1){
					gotoWiFiSetting();
				}
			}
		}
	};
	
	/**
	 * Closing the dialog here also runs dismiss, which closes Bluetooth.
	 */
	private void gotoWiFiSetting(){
		Activity activity = ContextUtil.getCurrentActivity();
		Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		activity.startActivity(wifiSettingsIntent);
		closeDialog();
	}

	/**
	 * Every row is reset to level 0 and state 1, then the chosen row gets state 2 and level 1 and
	 * its device goes to BtMg. A position outside the list throws; the exception is caught and
	 * printed.
	 */
	private void connBt(int pos) {
		try {
			NetItemInfo mInfo = mList.get(pos);
			Log.d(TAG, "connect bt start ....");
			for (int i = 0; i < mList.size(); i++) {
				mList.get(i).nLevel = 0;
				mList.get(i).nConnState = 1;
			}
			mInfo.nConnState = 2;
			mInfo.nLevel = 1;
			BtMg.getBT().setConnDev(mInfo.mBTDev);
			// Code 7 makes iCall refresh the list adapter.
			HandlerMg.getOb().sendUIMessage(7, 10, iCall);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Receiver callbacks call this, and it is synchronized because it checks and then adds to
	 * mList. It skips devices while Wi-Fi is open, devices with an empty name or address, and any
	 * MAC already listed.
	 */
	private synchronized void addBt(BluetoothIBridgeDevice mBTDev) {
		if (nViewType == 1) {
			return;
		}
		if (mBTDev.getDeviceName() != null && !mBTDev.getDeviceName().equals("")) {
			if (mBTDev.getDeviceAddress() != null && !mBTDev.getDeviceAddress().equals("")) {
				for (int i = 0; i < mList.size(); i++) {
					if (mList.get(i).sMac.equals(mBTDev.getDeviceAddress())) {
						return;
					}
				}
				// Only list devices whose name contains one of the known sonar identifiers
				int joy = mBTDev.getDeviceName().indexOf("Joylog");
				int blu = mBTDev.getDeviceName().indexOf("BLU");
				int tsbk = mBTDev.getDeviceName().indexOf("TSBK");
				int sonar = mBTDev.getDeviceName().indexOf("sonar");
				int ai = mBTDev.getDeviceName().indexOf("ai");
				int fish = mBTDev.getDeviceName().indexOf("FISH");
				// The name check is a case-sensitive substring match, so any name that contains
				// "ai", such as "Chair", passes.
				if (joy > -1 || blu > -1 || tsbk > -1 || sonar > -1 || ai > -1 || fish > -1) {
					String sDevMac = mBTDev.getDeviceAddress();
					NetItemInfo item = new NetItemInfo();
					item.mBTDev = mBTDev;
					// The item joins the list the adapter shows before its fields are filled. The
					// adapter sees them only after the code 7 refresh.
					mList.add(item);
					item.nDisable = 1;
					item.nType = 1;
					item.sName = mBTDev.getDeviceName();
					item.sMac = mBTDev.getDeviceAddress();
					item.nConnState = 1;
					item.sConnHint = ContextUtil.getContext().getString(R.string.disconnect);
					// A found device whose address equals BtMg's current MAC becomes the connected
					// row, and every other row is reset.
					sPairBt = BtMg.getBT().getCurrentMac();
					if(sDevMac.equals(sPairBt)){
						for (int i = 0; i < mList.size(); i++) {
							mList.get(i).nLevel = 0;
							mList.get(i).nConnState = 1;
						}
						BtMg.getBT().setConnDev(item.mBTDev);
						item.nLevel = 1;
						item.nConnState = 2;
					}
					HandlerMg.getOb().sendUIMessage(7, 10, iCall);
				}
			}
		}
	}

	private String sPairBt = "-";
	/**
	 * Turns on the Bluetooth adapter if it is off and registers the receiver before the scan
	 * starts. It then queues scan message 0, which runs after 5 ms on the scan thread.
	 */
	private void loadBt() {
		mList.clear();
		bResetScan = true;
		BluetoothIBridgeAdapter adapter = BtMg.getBT().getIVTBluetoothAdapter();
		if (!adapter.isEnabled()) {
			adapter.setEnabled(true);
		}
		BtMg.getBT().setIBtReceive(receiver);
		BtMg.getBT().onInit();
		mHandler.sendEmptyMessageDelayed(0, 5);
		HandlerMg.getOb().sendUIMessage(7, 10, iCall);
	}

	BluetoothIBridgeAdapter.EventReceiver receiver = new BluetoothIBridgeAdapter.EventReceiver() {
		@Override
		public void onDiscoveryFinished() {
			// Any pending scan is replaced by one 500 ms later, so scanning repeats until dismiss
			// removes message 0.
			mHandler.removeMessages(0);
			mHandler.sendEmptyMessageDelayed(0, 500);
		}

		@Override
		public void onBluetoothOn() {

		}

		@Override
		public void onBluetoothOff() {
		}

		@Override
		public void onLeServiceDiscovered(BluetoothIBridgeDevice device,
				String status) {
		}

		@Override
		public void onDeviceConnected(BluetoothIBridgeDevice device) {
			// The row with the connected address gets level 1 and all other rows get 0. A missing
			// address changes nothing.
			String sMac = device.getDeviceAddress();
			if (sMac == null || sMac.equals("")) {
				return;
			}
			for (int i = 0; i < mList.size(); i++) {
				NetItemInfo mInfo = mList.get(i);
				if(sMac.equals(mInfo.sMac)){
					mInfo.nLevel = 1;
				}else{
					mInfo.nLevel = 0;
				}
			}
			HandlerMg.getOb().sendUIMessage(7, 10, iCall);
		}

		@Override
		public void onDeviceFound(BluetoothIBridgeDevice device) {
			addBt(device);
		}

		@Override
		public void onDeviceDisconnected(BluetoothIBridgeDevice device,
				String status) {
		}

		@Override
		public void onDeviceBonded(BluetoothIBridgeDevice device) {
		}

		@Override
		public void onDeviceBonding(BluetoothIBridgeDevice device) {
		}

		@Override
		public void onDeviceBondNone(BluetoothIBridgeDevice device) {
		}

		@Override
		public void onWriteFailed(BluetoothIBridgeDevice device, String status) {
		}

		@Override
		public void onDeviceConnectFailed(BluetoothIBridgeDevice device, String status) {
			String sMac = device.getDeviceAddress();
			if (sMac == null || sMac.equals("")) {
				return;
			}
			// A failed connection clears the level of every row.
			for (int i = 0; i < mList.size(); i++) {
				NetItemInfo mInfo = mList.get(i);
				mInfo.nLevel = 0;
			}
			HandlerMg.getOb().sendUIMessage(7, 10, iCall);
		}
	};

	HandlerMg.IMsgCall iCall = new HandlerMg.IMsgCall() {

		@Override
		public void onCall(int code, Object data) {

		}

		@Override
		public void onCall(int code) {
			// Only code 7 acts, and it refreshes the list from mList.
			if (code == 7) {
				mListAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Builds a single row whose label ends with the SSID that WifiMg reports.
	 */
	private void loadWifi() {
		mList.clear();
		NetItemInfo item = new NetItemInfo();
		item.SSID = "Wi-Fi "+LanguageMg.getOb().getString(R.string.menu_item_setup)+" --> " + WifiMg.getOb().getConnectWifiSsid() ;
		item.nLevel = 3;
		item.sCapabilities = "";
		mList.add(item);
		mListAdapter.notifyDataSetChanged();
		Log.i(TAG, "loadWifi size = " + mList.size());
	}

	/**
	 * type picks the tab that opens first. Construction already starts the thread and loads that
	 * tab.
	 */
	public NetSettingDialog(Context context, int type) {
		super(context, R.style.dialog_style);
		nViewType = type;
		initView();
	}

	class BHandler extends Handler {
		public BHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Runs on the BTScan looper: what 0 scans, CONN_BT connects to row arg1, and INIT_BT loads
		 * the Bluetooth tab.
		 */
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				Log.i(TAG, "BT startDiscovery ......");
				BtMg.getBT().bleScan();
			} else if (msg.what == CONN_BT) {
				connBt(msg.arg1);
			}else if (msg.what == INIT_BT) {
				loadBt();
			}
		};
	}

	private void initView() {

		// The thread must start before getLooper can return its looper.
		mHandlerThread = new HandlerThread("BTScan");
		mHandlerThread.start();
		mHandler = new BHandler(mHandlerThread.getLooper());

		mView = LayoutInflater.from(getContext()).inflate(R.layout.net_setting_view, null);
		mWiFITag = (TextView) mView.findViewById(R.id.wifi_tag);
		mBtTag = (RelativeLayout) mView.findViewById(R.id.bt_tag);
		mBtTxt = (TextView) mView.findViewById(R.id.bt_txt);
		mCloseBtn = (ImageButton) mView.findViewById(R.id.close_btn);
		mListView = (ListView) mView.findViewById(R.id.list_view);
		mConnTypeBtn = (ImageButton)mView.findViewById(R.id.conn_type_btn);
		mDefaultConnTxt = (TextView)mView.findViewById(R.id.default_hint);
		mDefaultConnHint = (TextView)mView.findViewById(R.id.default_hint_text);
		mWiFITag.setOnClickListener(listener);
		mBtTag.setOnClickListener(listener);
		mCloseBtn.setOnClickListener(listener);
		mConnTypeBtn.setOnClickListener(listener);
		nHeigth = ContextUtil.getHeight();
		nWidth = ContextUtil.getWidth();
		// In landscape the width becomes the shorter side and the height 4/5 of it; for example
		// 1920x1080 gives 1080 by 864. Portrait 1080x1920 gives 1080 by 960.
		if (nHeigth < nWidth) {
			nWidth = nHeigth;
			nHeigth = nHeigth * 4 / 5;
		} else {
			nHeigth = nHeigth / 2;
		}
		mList = new ArrayList<NetItemInfo>();
		mListAdapter = new NetListAdapter(getContext(), mList, listener);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(itemListener);
		mDefaultConnHint.setText(LanguageMg.getOb().getString(R.string.default_conn_hint));
		// Reading the saved type first lets updateView show the right toggle icon.
		if(SharePreference.getOb().getIntConfig("conn_type_key", 1) == EConnType.bt.getValue())
			ConfigInfo.eConnType = EConnType.bt;
		else
			ConfigInfo.eConnType = EConnType.wifi_UDP;
		updateView(nViewType);
		if (nViewType == 1)
			loadWifi();
		else
			loadBt();
		super.setContentView(mView);
	}
	
	/**
	 * Restarts the hint blink and highlights the chosen tab. The toggle icon reads nViewType, not
	 * nType, so callers set nViewType before calling.
	 */
	private void updateView(int nType){
		nShowCount = 7;
		UIHandler.removeMessages(MSG_SHOW);
		UIHandler.sendEmptyMessageDelayed(MSG_SHOW, 800);
		if(nType == 1){
			mDefaultConnTxt.setText(LanguageMg.getOb().getResources().getString(R.string.default_conn_wifi));
		}else{
			mDefaultConnTxt.setText(LanguageMg.getOb().getResources().getString(R.string.default_conn_bt));
		}
		mWiFITag.setBackgroundResource(R.drawable.sonar_setting_btn_null);
		mWiFITag.setTextColor(Color.BLACK);
		mWiFITag.setText(LanguageMg.getOb().getResources().getString(R.string.wifi));
		mBtTag.setBackgroundResource(R.drawable.sonar_setting_btn_null);
		mBtTxt.setTextColor(Color.BLACK);
		mBtTxt.setText(LanguageMg.getOb().getResources().getString(R.string.bt));
		if (nType == 1) {
			mWiFITag.setBackgroundResource(R.drawable.sonar_setting_btn);
			mWiFITag.setTextColor(Color.argb(255, 13, 173, 222));
		} else {
			mBtTag.setBackgroundResource(R.drawable.sonar_setting_btn);
			mBtTxt.setTextColor(Color.argb(255, 13, 173, 222));
		}
		if(nViewType == 1){
			if(ConfigInfo.eConnType == EConnType.bt)
				mConnTypeBtn.setImageResource(R.drawable.default_off);
			else
				mConnTypeBtn.setImageResource(R.drawable.default_on);
		}else{
			if(ConfigInfo.eConnType == EConnType.bt)
				mConnTypeBtn.setImageResource(R.drawable.default_on);
			else
				mConnTypeBtn.setImageResource(R.drawable.default_off);
		}
	}

	public void showDialog() {
		window = getWindow();
		WindowManager.LayoutParams pa = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// For example, a width of 1080 gives 1080-90=990.
		int wid = nWidth - nWidth / 12;
		int hei = nHeigth;
		pa.width = wid;
		pa.height = hei;
		window.setAttributes(pa);
		show();
	}

	public void closeDialog() {
		dismiss();
	}
	
	

	@Override
	public void dismiss() {
		super.dismiss();
		// Stops the blink, clears the rows, cancels the queued scan and ends its thread (with any
		// pending tab load), closes Bluetooth and detaches the receiver, so later callbacks no
		// longer reach this dialog.
		UIHandler.removeMessages(MSG_SHOW);
		bResetScan = false;mList.clear();
		mHandler.removeMessages(0);
		mHandlerThread.quit();
		BtMg.getBT().onClose();
		BtMg.getBT().setIBtReceive(null);
		Log.i("NetSettingDialog", "sonar net setting dialog dismiss ...");
	}
}
