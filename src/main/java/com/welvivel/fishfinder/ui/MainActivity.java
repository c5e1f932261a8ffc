/*
 * Runs the fish-finder main screen, which shows one large view (sonar, map or video) and an
 * optional small inset, and switches between them on request. A mode change happens in steps.
 * changeModel sets a busy flag and posts a numbered message through HandlerMg to uiCall. uiCall
 * tears down the current big and small views, records the new big view in ConfigInfo, builds it,
 * and then updateSmallView posts a further delayed message that fills the inset. String keys sent
 * through UINotice drive dialogs, home setting, route editing and exit, while UIHandler redraws
 * the ship views on a fixed period. Much of the state is static in ConfigInfo or held by
 * singletons such as MapManager and FishService, so the order of teardown and setup matters.
 */
package com.welvivel.fishfinder.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.db.DB;
import com.welvivel.fishfinder.dialog.AutoFishingDialog;
import com.welvivel.fishfinder.dialog.CompassCalcDialog;
import com.welvivel.fishfinder.dialog.ConfirmDialog;
import com.welvivel.fishfinder.dialog.MapDownLoadDialog;
import com.welvivel.fishfinder.dialog.MapSourceDialog;
import com.welvivel.fishfinder.dialog.ModelPop;
import com.welvivel.fishfinder.dialog.ShipMarkerAddDialog;
import com.welvivel.fishfinder.dialog.ShipSettingDialog;
import com.welvivel.fishfinder.enums.EConnType;
import com.welvivel.fishfinder.enums.EDevType;
import com.welvivel.fishfinder.enums.EMapType;
import com.welvivel.fishfinder.enums.ESmallViewType;
import com.welvivel.fishfinder.enums.EViewType;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.info.PLocation;
import com.welvivel.fishfinder.info.ViewXmlInfo;
import com.welvivel.fishfinder.map.MapManager;
import com.welvivel.fishfinder.ndk.FishService;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.HandlerMg;
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.tools.SharePreference;
import com.welvivel.fishfinder.tools.UINotice;
import com.welvivel.fishfinder.view.ship.BDShipUIInfoView;
import com.welvivel.fishfinder.view.ship.OriButtonView;
import com.welvivel.fishfinder.view.ship.ShipAttitudeView;
import com.welvivel.fishfinder.view.ship.SpeedButtonView;
import com.welvivel.fishfinder.view.sonar.SonarLayout;
import com.welvivel.fishfinder.view.video.MjpgView;

/**
 * Implements OnTouchListener for the map zoom button, which toggles the inset, and
 * OnMapReadyCallback, so that Google MapView instances created in addMapView and addMapSmallView
 * hand their GoogleMap back to onMapReady.
 */
public class MainActivity extends Activity implements OnTouchListener, OnMapReadyCallback {

    /**
     * mCurrentView holds the big view, mSmallLayout holds the inset content, and mSmallRootLayout
     * is the inset container whose layout params are resized when the inset is shown, hidden or
     * dragged.
     */
    private RelativeLayout mRootLayout, mCurrentView, mSmallRootLayout;
    private SonarLayout mSonarView;
    private OriButtonView mOriButtonView;
    private MjpgView mVideoView;
    /**
     * True while the route OK/Cancel bar is visible; the route button ignores clicks until OK or
     * Cancel clears it.
     */
    private boolean bMapEdit = false;
    /**
     * Created only in the SHIP/unknown branch of onCreate, so on other device types it stays null,
     * which is why most uses check for null first.
     */
    private BDShipUIInfoView mShipInfoView = null;
    private ShipAttitudeView mShipAttitudeView;
    private SpeedButtonView mSpeedButtonView;
    private ImageButton mShipSettingBtn, mBitMapDownLoadBtn, mRouteBtn, mMapZoomBtn, mModelBtn,
            mBackBtn, mShipMarkerBtn, mLockBtn;
    private RelativeLayout mRouteEditLayout;
    private TextView mRouteOkBtn, mRouteCancelBtn;
    private LinearLayout mMapLevelLayout;
    private TextView mMapLevelText;
    private UIHandler mShipHandler;// ui handler
    /**
     * The only message code UIHandler acts on; each handled message schedules the next one, so
     * removing it stops the refresh loop.
     */
    private final static int MSG_SHIP_UPDATE = 1;
    private ConfirmDialog mConfirmDialog,
            mDownMapDialog, mSetHomeDialog, mHintDialog;
    private MapSourceDialog mMapSourceDialog;
    private ModelPop mModelPop;
    private AutoFishingDialog mAutoDialog;
    /**
     * Last ACTION_DOWN position on the zoom button; the object is allocated once and then
     * overwritten on later touches.
     */
    private PointF mClickF = null;
    private ShipSettingDialog mShipSettingDialog;
    private ShipMarkerAddDialog mShipMarkerAddDialog;
    private MapDownLoadDialog mDownLoadDialog;
    private RelativeLayout mSmallLayout;
    private CompassCalcDialog mCalcDialog;

    private PLocation mLocation;
    private MyLocationData mLocData;
    /**
     * Set by changeModel when it posts a switch message and cleared by the uiCall branch that
     * completes the switch; while it is true, further changeModel calls are ignored, so two
     * switches cannot interleave.
     */
    private boolean bChange = false;
    private final static String TAG = "MainActivity";
    /**
     * nSmallViewState is 1 while showSmallView is working and blocks re-entry; it returns to 0 on
     * hide, on drag, or when a delayed inset-add message (3, 6 or 20) arrives. nSetHomeType
     * selects which instruction lines setHomeDialog lists.
     */
    private int nSmallViewState, nSetHomeType;
    /**
     * When true, the next location fix re-centres the map; onResume and changeModel set it, and
     * the location listener clears it after the first centring so later fixes do not move the map.
     */
    private boolean bMoveMap = true;

    /**
     * Holds the inset geometry; mSmallRect stays null until updateSmallView first shows the inset
     * and captures the collapsed size.
     */
    private ViewXmlInfo mXmlInfo;

    /**
     * Dispatcher for delayed numbered messages posted with HandlerMg.sendUIMessage. 3, 6 and 20
     * add map, sonar or video to the inset; 11, 10 and 21 rebuild the big view as map, sonar or
     * video; 14 and 15 show hints; 17 opens the set-home dialog; 18 sends a notice; 19 offers map
     * download; 23 opens the map source chooser.
     */
    HandlerMg.IMsgCall uiCall = new HandlerMg.IMsgCall() {

        @Override
        public void onCall(int msg) {

            // Each inset add also resets nSmallViewState, which re-enables the zoom button toggle
            // that showSmallView had locked.
            if (msg == 3) {
                addMapSmallView();
                nSmallViewState = 0;
            } else if (msg == 6) {
                addSonarSmallView();
                nSmallViewState = 0;
            } else if (msg == 20) {
                addVideoSmallView();
                nSmallViewState = 0;
            } else if (msg == 11) {
                // remove the current big and small views
                deleteBigView();
                deleteSmallView(0);
                // Must be assigned after deleteBigView and deleteSmallView, which decide what to
                // release from the old value, and before updateSmallView, which picks the inset
                // from the new value.
                ConfigInfo.mBigView = EViewType.map;
                // add map view
                addMapView();
                // show small view
                updateSmallView();
                mBitMapDownLoadBtn.setVisibility(View.VISIBLE);
                mMapLevelLayout.setVisibility(View.VISIBLE);
                mShipMarkerBtn.setVisibility(View.VISIBLE);
                if (mLockBtn != null)
                    mLockBtn.setVisibility(View.VISIBLE);
                // set ship btn
                mSonarView.showShipBtn(true);
                // set bChange= false
                bChange = false;

                // On the first map entry the map source chooser (23) opens; showMapSource stores
                // map_source_hint=1, so later map entries instead offer the download dialog (19)
                // whenever MapManager.getDownMap returns false.
                if (SharePreference.getOb().getIntConfig("map_source_hint", 0) == 0) {
                    HandlerMg.getOb().sendUIMessage(
                            23, 500, uiCall);
                } else {
                    boolean downMap = MapManager.getOb().getDownMap();
                    Log.i(TAG, "downmap state = " + downMap
                            + " ...");
                    if (!downMap) {
                        HandlerMg.getOb().sendUIMessage(
                                19, 500, uiCall);
                    }
                }
            } else if (msg == 10) {
                // remove the current big and small views
                deleteBigView();
                deleteSmallView(0);
                ConfigInfo.mBigView = EViewType.sonar;
                // add sonar view
                addSonarView();
                // show small view
                updateSmallView();
                mBitMapDownLoadBtn.setVisibility(View.INVISIBLE);
                mMapLevelLayout.setVisibility(View.INVISIBLE);
                mShipMarkerBtn.setVisibility(View.INVISIBLE);
                if (mLockBtn != null)
                    mLockBtn.setVisibility(View.GONE);
                // set show ship btn
                mSonarView.showShipBtn(false);
                // set bChange= false
                bChange = false;

            } else if (msg == 21) {
                // remove the current big and small views
                deleteBigView();
                deleteSmallView(0);
                ConfigInfo.mBigView = EViewType.video;
                addVideoView();
                updateSmallView();
                mBitMapDownLoadBtn.setVisibility(View.INVISIBLE);
                mMapLevelLayout.setVisibility(View.INVISIBLE);
                mShipMarkerBtn.setVisibility(View.INVISIBLE);
                if (mLockBtn != null)
                    mLockBtn.setVisibility(View.GONE);
                // set show ship btn
                mSonarView.showShipBtn(false);
                // set bChange= false
                bChange = false;
            } else if (msg == 14) {
                String content = LanguageMg.getOb().getString(
                        R.string.ship_oper_hint);
                showHintDialog(content);
                // Storing show_oper_hint=1 stops onCreate from scheduling this hint again on later
                // launches.
                SharePreference.getOb().setIntConfig(
                        "show_oper_hint", 1);
            } else if (msg == 15) {
                String content = LanguageMg.getOb().getString(
                        R.string.map_downloat_hint);
                showHintDialog(content);
            } else if (msg == 17) {
                // show dialog
                setHomeDialog();
            } else if (msg == 18) {
                // Sent 100 ms after set-home is confirmed, when ConfigInfo.nSetHomeBtnState is
                // already 1.
                UINotice.getOb().sendNotice("ship_set_home_state", 1);
            } else if (msg == 19) {
                showDownMapDialog();
            } else if (msg == 23) {
                showMapSource();
            }
        }

        @Override
        public void onCall(int msg, Object bundle) {
        }

    };

    /**
     * Receives the UINotice keys registered in onCreate; only the int form and the
     * long/double/String form act, and each matches its key by string equality.
     */
    UINotice.IUINotice iNotice = new UINotice.IUINotice() {

        @Override
        public void onNotice(String key, Object value) {
        }

        @Override
        public void onNotice(String key, int value) {
            if (key.equals("move_map_to_app_loc")) {
                // Re-centres on the last stored fix; onMapLoc returns at once when no fix has been
                // stored yet.
                onMapLoc(mLocation);
            } else if (key.equals("ship_set_home")) {
                if (mShipSettingDialog != null) {
                    mShipSettingDialog.closeDialog();
                }
                // Asks FishService for home markers with argument 0, then opens the set-home
                // confirmation 100 ms later through code 17 rather than directly.
                FishService.getOb().setHomeMarkers(0);
                HandlerMg.getOb().sendUIMessage(17, 100, uiCall);
            } else if (key.equals("ship_lw_return_back")) {
                String content = LanguageMg.getOb().getString(
                        R.string.ship_lw_return_hint);
                showHintDialog(content);
            } else if (key.equals("map_source_save_hint")) {
                // Stops the periodic ship refresh and stores the chosen map source before a
                // Cancel-less dialog appears; its only action is confirm, which runs onExit.
                mShipHandler.removeMessages(MSG_SHIP_UPDATE);
                SharePreference.getOb().setIntConfig(
                        "map_source_key", ConfigInfo.eMapType.getValue());
                String content = LanguageMg.getOb().getResources()
                        .getString(R.string.map_save_hint);
                showExitDialog(content, true);
            } else if (key.equals("exit_app")) {
                onExit();
            } else if (key.equals("compass_calc")) {
                mShipSettingDialog.closeDialog();
                // A calibration dialog that is already open is kept, and no second one is created.
                if (mCalcDialog != null && mCalcDialog.isShowing()) {
                    return;
                }
                mCalcDialog = new CompassCalcDialog(MainActivity.this);
                mCalcDialog.setCanceledOnTouchOutside(false);
                mCalcDialog.showDialog();
            } else if (key.equals("ship_marker_goto_close_view")) {
                if (mShipSettingDialog != null) {
                    mShipSettingDialog.closeDialog();
                }
                // change map view
                if (ConfigInfo.mBigView != EViewType.map) {
                    changeModel("map_model");
                }
            } else if (key.equals("ship_marker_from_map")) {
                if (mShipInfoView != null) {
                    // Puts the map overlay into add-marker mode and lets the sonar view show its
                    // own add-marker controls.
                    mShipInfoView.setEdit(BDShipUIInfoView.MAP_STATE_ADD_MARKER);
                }
                if (mSonarView != null) {
                    mSonarView.showAddMarkerUI();
                }
            }
        }

        @Override
        public void onNotice(String key, long value, double value2, String str) {
            if (key.equals("map_level")) {
                // The map scale label uses the string argument; the numeric arguments are ignored
                // here.
                mMapLevelText.setText(str);
            } else if (key.equals("test_notice")) {
                showHintDialog(str);
            }
        }
    };

    /**
     * Confirming sets nSetHomeBtnState to 1, which makes the route button ignore clicks. It
     * switches to the map if needed and, 100 ms later, posts code 18.
     */
    ConfirmDialog.IConfirmDialog iSetHomeCall = new ConfirmDialog.IConfirmDialog() {

        @Override
        public void onCancel() {
        }

        @Override
        public void onConfirm() {
            ConfigInfo.nSetHomeBtnState = 1;
            // change map view
            if (ConfigInfo.mBigView != EViewType.map) {
                changeModel("map_model");
            }
            HandlerMg.getOb().sendUIMessage(
                    18, 100, uiCall);
        }

    };

    ConfirmDialog.IConfirmDialog iDownMapDialog = new ConfirmDialog.IConfirmDialog() {

        @Override
        public void onCancel() {
        }

        @Override
        public void onConfirm() {
            // In demo connection mode confirming does nothing; otherwise it closes the mode popup
            // and exits the app.
            if (ConfigInfo.eConnType != EConnType.demo) {
                if (mModelPop != null)
                    mModelPop.dismiss();
                onExit();
            }
        }

    };

    /**
     * Passed to MapManager.setLocationListener whenever a map view is built; it stores every fix
     * in mLocation and moves the map only while bMoveMap is set.
     */
    MapManager.ILocation location = new MapManager.ILocation() {

        @Override
        public void onLocation(PLocation location) {
            // skip an unset latitude (Double.MIN_VALUE)
            if ("4.9E-324".equals(location.getLatitude() + "")) {
                return;
            }
            try {
                mLocation = location;
                if (bMoveMap) {
                    bMoveMap = false;
                    onMapLoc(location);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Used by every exit dialog from showExitDialog; confirm shuts the app down through onExit.
     */
    ConfirmDialog.IConfirmDialog iConfirmDialog = new ConfirmDialog.IConfirmDialog() {

        @Override
        public void onCancel() {

        }

        @Override
        public void onConfirm() {
            onExit();
        }
    };

    /**
     * Click listener for the activity buttons
     */
    OnClickListener listener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.equals(mShipSettingBtn)) {
                showShipSettingDialog();
            } else if (v.equals(mBitMapDownLoadBtn)) {
                // With Baidu maps this opens the offline download dialog; with any other map type
                // it shows the confirm dialog whose confirm exits the app outside demo mode.
                if (ConfigInfo.eMapType == EMapType.baidu) {
                    if (mDownLoadDialog != null && mDownLoadDialog.isShowing()) {
                        return;
                    }
                    mDownLoadDialog = new MapDownLoadDialog(
                            ContextUtil.getCurrentActivity());
                    mDownLoadDialog.setCanceledOnTouchOutside(false);
                    mDownLoadDialog.showDialog();
                } else {
                    showDownMapDialog();
                }
            } else if (v.equals(mModelBtn)) {
                showModelPop();
            } else if (v.equals(mBackBtn)) {
                String content = LanguageMg.getOb().getResources()
                        .getString(R.string.exit_app);
                showExitDialog(content, false);
            } else if (v.equals(mRouteBtn)) {
                // 航线编辑
                if (ConfigInfo.mBigView != EViewType.map) {
                    Log.i(TAG, "big view is not map ...");
                    return;
                }
                if (FishService.getOb().mShipInfo.nMode == 2 || ConfigInfo.isMasterDevice == 0) {
                    return;
                }
                if (ConfigInfo.nSetHomeBtnState == 1) {
                    return;
                }
                // Without a home the click only requests home markers from the ship and does not
                // enter edit mode.
                if (FishService.getOb().mShipInfo.nSetShipHome == 0) {
                    // home not set yet: request home markers
                    FishService.getOb().getHomeMarkers();
                    return;
                }
                if (bMapEdit) {
                    return;
                }
                bMapEdit = true;
                // Labels are fetched from LanguageMg on each entry so they follow the current
                // language.
                mRouteOkBtn.setText(LanguageMg.getOb().getResources()
                        .getString(R.string.send));
                mRouteCancelBtn.setText(LanguageMg.getOb().getResources()
                        .getString(R.string.cancel));
                mRouteEditLayout.setVisibility(View.VISIBLE);
                mRouteBtn.setVisibility(View.INVISIBLE);
                if (mShipInfoView != null) {
                    mShipInfoView.setEdit(BDShipUIInfoView.MAP_STATE_EDIT);
                }
            } else if (v.equals(mRouteOkBtn)) {
                // set ship route
                if (mShipInfoView != null) {
                    // OK and Cancel differ only in the state passed to the overlay; both leave
                    // edit mode and bring back the route button.
                    mShipInfoView.setEdit(BDShipUIInfoView.MAP_STATE_OK);
                }
                bMapEdit = false;
                mRouteEditLayout.setVisibility(View.GONE);
                mRouteBtn.setVisibility(View.VISIBLE);

            } else if (v.equals(mRouteCancelBtn)) {
                if (mShipInfoView != null) {
                    mShipInfoView.setEdit(BDShipUIInfoView.MAP_STATE_CANCEL);
                }
                bMapEdit = false;
                mRouteEditLayout.setVisibility(View.GONE);
                mRouteBtn.setVisibility(View.VISIBLE);
            } else if (v.equals(mShipMarkerBtn)) {
                // show dialog
                showShipMarkerAddDialog(0);

            } else if (v.equals(mLockBtn)) {
                // Flips the global map-move lock and swaps the icon; addMapView reads the same
                // flag to choose the icon when a map is rebuilt.
                if (ConfigInfo.nLockMapMove) {
                    ConfigInfo.nLockMapMove = false;
                    mLockBtn.setImageResource(R.drawable.unlock_btn);
                } else {
                    ConfigInfo.nLockMapMove = true;
                    mLockBtn.setImageResource(R.drawable.lock_btn);
                }
            } else {
                // Items from ModelPop carry tags such as "sonar_model", "map_model" or
                // "video_model", which changeModel matches.
                String key = v.getTag().toString();
                if (key != null) {
                    changeModel(key);
                }
            }
        }
    };

    /**
     * Sets up the window, then the layout for the device type, then the views common to every
     * layout, and finally initView and the sonar view, which starts as the big view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // set ui
        Log.i(TAG, "ship sonar nDeviceType=" + ConfigInfo.nDeviceType);

        // Landscape is forced on every device type except TBOX, TPOD and BT.
        if (!(ConfigInfo.nDeviceType == EDevType.TBOX || ConfigInfo.nDeviceType == EDevType.TPOD || ConfigInfo.nDeviceType == EDevType.BT)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // Build.VERSION.SDK is the API level as a string; a parse failure is caught, and
            // hardware acceleration is then simply not requested.
            int version = Integer.parseInt(Build.VERSION.SDK);
            if (version >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The handler has to exist before the SHIP branch below, which posts the first
        // MSG_SHIP_UPDATE.
        mShipHandler = new UIHandler(getMainLooper());
        // Only SHIP and unknown devices get the full layout with ship controls; on other device
        // types these button and view fields are never assigned.
        if (ConfigInfo.nDeviceType == EDevType.SHIP || ConfigInfo.nDeviceType == EDevType.unknown) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            setContentView(R.layout.activity_main);
            mOriButtonView = (OriButtonView) this
                    .findViewById(R.id.orientation_btn);
            mShipAttitudeView = (ShipAttitudeView) this
                    .findViewById(R.id.ship_attitude_view);
            mSpeedButtonView = (SpeedButtonView) this
                    .findViewById(R.id.ship_speed_btn);
            mShipSettingBtn = (ImageButton) this
                    .findViewById(R.id.ship_setting_btn);
            mShipSettingBtn.setOnClickListener(listener);
            mBitMapDownLoadBtn = (ImageButton) this
                    .findViewById(R.id.big_map_down_btn);
            mBitMapDownLoadBtn.setOnClickListener(listener);
            mRouteBtn = (ImageButton) this.findViewById(R.id.route_btn);
            mRouteEditLayout = (RelativeLayout) this
                    .findViewById(R.id.route_edit_layout);
            mRouteOkBtn = (TextView) this.findViewById(R.id.route_ok_btn);
            mRouteCancelBtn = (TextView) this
                    .findViewById(R.id.route_cancel_btn);
            mShipMarkerBtn = (ImageButton) this
                    .findViewById(R.id.ship_marker_btn);
            mMapLevelLayout = (LinearLayout) this
                    .findViewById(R.id.map_scale_layout);
            mMapLevelText = (TextView) this
                    .findViewById(R.id.map_level_text);
            mMapZoomBtn = (ImageButton) this.findViewById(R.id.map_zoom_btn);
            mLockBtn = (ImageButton) this.findViewById(R.id.lock_btn);

            mLockBtn.setOnClickListener(listener);
            mMapZoomBtn.setOnTouchListener(this);
            mRouteBtn.setOnClickListener(listener);
            mRouteOkBtn.setOnClickListener(listener);
            mRouteCancelBtn.setOnClickListener(listener);
            mShipMarkerBtn.setOnClickListener(listener);

            // The operation hint is scheduled 2 s after start until code 14 has stored that it was
            // shown once.
            if (SharePreference.getOb().getIntConfig(
                    "show_oper_hint", 0) == 0) {
                HandlerMg.getOb().sendUIMessage(
                        14, 2000, uiCall);
            }

            mModelBtn = (ImageButton) findViewById(R.id.model_btn);
            mModelBtn.setOnClickListener(listener);


            if (mShipInfoView == null) {
                mShipInfoView = new BDShipUIInfoView();
            }
            // The first refresh runs after 400 ms; UIHandler then re-posts every 60 ms.
            mShipHandler.sendEmptyMessageDelayed(MSG_SHIP_UPDATE, 400);

            // Map style defaults to 1; onMapReady turns 1 into the normal Google map type and 2
            // into satellite.
            ConfigInfo.nMapModel = SharePreference.getOb().getIntConfig(
                    "map_style", 1);
            DB.getInstance().initDB();

            // These keys reach iNotice only on SHIP/unknown devices; exit_app is registered below
            // for every device type.
            UINotice.getOb().onRegister("move_map_to_app_loc", iNotice);
            UINotice.getOb().onRegister("map_level", iNotice);
            UINotice.getOb().onRegister("ship_set_home", iNotice);
            UINotice.getOb().onRegister("ship_lw_return_back", iNotice);
            UINotice.getOb()
                    .onRegister("map_source_save_hint", iNotice);
            UINotice.getOb().onRegister("compass_calc", iNotice);

            UINotice.getOb().onRegister("test_notice", iNotice);
            UINotice.getOb().onRegister("ship_marker_goto_close_view",
                    iNotice);
            UINotice.getOb().onRegister("ship_marker_from_map",
                    iNotice);

        } else {
            // TBOX and TPOD use a layout without a mode button; other non-ship devices get one
            // wired to the shared listener.
            if (ConfigInfo.nDeviceType == EDevType.TBOX || ConfigInfo.nDeviceType == EDevType.TPOD) {
                setContentView(R.layout.activity_sp);
            } else {
                setContentView(R.layout.activity_main_c);
                mModelBtn = (ImageButton) findViewById(R.id.model_btn);
                mModelBtn.setOnClickListener(listener);

            }

        }

        // These IDs are looked up in whichever layout was inflated, and the back button is wired
        // right away, so each layout has to provide back_btn.
        mRootLayout = (RelativeLayout) this.findViewById(R.id.root_layout);
        mCurrentView = (RelativeLayout) findViewById(R.id.big_layout);
        mSmallLayout = (RelativeLayout) findViewById(R.id.small_layout);
        mSmallRootLayout = (RelativeLayout) findViewById(R.id.small_root_layout);
        mBackBtn = (ImageButton) this.findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(listener);
        UINotice.getOb().onRegister("exit_app", iNotice);

        // Dialogs built through ContextUtil.getCurrentActivity attach to this activity, and
        // onResume sets it again.
        ContextUtil.setCurrentActivity(this);

        // initView creates mSonarView, so it must run before the two sonar calls below; it also
        // marks sonar as the big view to match the layout that resetView fills.
        initView();


        mSonarView.loadView(this.mRootLayout);
        mSonarView.resetView(this.mCurrentView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart ...");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart ......");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers as the current activity for dialogs and arms bMoveMap, so the first fix
        // after resuming re-centres the map.
        ContextUtil.setCurrentActivity(this);
        bMoveMap = true;
        Log.d(TAG, "onResume ......");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause ...");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop ......");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown stores the last fix so a later map rebuild can start there, stops the ship
        // refresh loop and video, and stores ConfigInfo.nMapDegrees under map_adjust_key.
        mSonarView.unload();

        if (mLocation != null) {
            MapManager.getOb().saveLocInfo(mLocation);
        }

        mShipHandler.removeMessages(MSG_SHIP_UPDATE);
        if (mShipInfoView != null) {
            mShipInfoView.unLoad();
        }
        deleteVideoView();
        SharePreference.getOb().setIntConfig("map_adjust_key",
                ConfigInfo.nMapDegrees);
        Log.d(TAG, "onDestroy ......");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home both open the exit confirmation and consume the key instead of leaving the
        // activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_HOME) {
            String content = LanguageMg.getOb().getResources()
                    .getString(R.string.exit_app);
            showExitDialog(content, false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    private void initView() {

        // Resets the shared ConfigInfo view state on every creation: inset hidden, sonar as big
        // view.
        mSonarView = new SonarLayout();
        mXmlInfo = new ViewXmlInfo();
        ConfigInfo.mSmallStatus = ESmallViewType.hide;
        ConfigInfo.mBigView = EViewType.sonar;

    }

    private void closeDialog() {

        // Each dialog field is dismissed only if it was ever created; onExit calls this before
        // tearing down the views.
        if (mDownLoadDialog != null) {
            mDownLoadDialog.dismiss();
        }

        if (mModelPop != null) {
            mModelPop.dismiss();
        }

        if (mConfirmDialog != null) {
            mConfirmDialog.dismiss();
        }
        if (mShipSettingDialog != null) {
            mShipSettingDialog.dismiss();
        }
        if (mMapSourceDialog != null) {
            mMapSourceDialog.dismiss();
        }

        if (mHintDialog != null) {
            mHintDialog.dismiss();
        }

        if (mSetHomeDialog != null) {
            mSetHomeDialog.dismiss();
        }
    }

    /**
     * Builds a numbered instruction list. For example, with sonar as big view and nSetHomeType 0
     * the text is the title, then "1." hint_a, "2." hint, "3." hint_b; with the map as big view it
     * is "1." hint and "2." hint_b.
     */
    private void setHomeDialog() {
        // show home dialog
        if (mSetHomeDialog != null && mSetHomeDialog.isShowing()) {
            Log.i(TAG, "home dialog is showing ....");
            return;
        }
        mSetHomeDialog = new ConfirmDialog(ContextUtil.getCurrentActivity());
        String title = LanguageMg.getOb().getString(R.string.ship_home)
                + "\n";
        int index = 1;
        if (ConfigInfo.mBigView != EViewType.map) {
            title += "" + index + "."
                    + LanguageMg.getOb().getString(R.string.ship_home_hint_a)
                    + "\n";
            index += 1;
        }

        if (nSetHomeType == 0) {
            title += "" + index + "."
                    + LanguageMg.getOb().getString(R.string.ship_home_hint)
                    + "\n";
            title += "" + (index + 1) + "."
                    + LanguageMg.getOb().getString(R.string.ship_home_hint_b);
        } else if (nSetHomeType == 1) {
            title += "" + index + "."
                    + LanguageMg.getOb().getString(R.string.ship_home_hint_b);
        }
        // The dialog is placed at the screen centre: half of ContextUtil's width and height.
        int xc = ContextUtil.getWidth() / 2;
        int yc = ContextUtil.getHeight() / 2;
        mSetHomeDialog.showDialog(title, iSetHomeCall, xc, yc);
        mSetHomeDialog.setCanceledOnTouchOutside(false);

    }

    /**
     * refresh ship views
     */
    private void updateShip() {
        // Track updates run only while bRun is true; deleteBigView and deleteSmallView clear it
        // when the map they draw on is removed.
        if (mShipInfoView != null && mShipInfoView.bRun) {
            mShipInfoView.updateShipLoc(FishService.getOb().mShipInfo);

        }
        if (mShipAttitudeView != null) {
            if (FishService.getOb().mShipInfo != null) {
                // Roll and pitch from the shared ship info feed the attitude view, which is
                // redrawn on each tick even without ship info.
                mShipAttitudeView.setValue(FishService.getOb().mShipInfo.nRoll, FishService.getOb().mShipInfo.nPitch);
            }
            mShipAttitudeView.invalidate();
        }

        if (mOriButtonView != null)
            mOriButtonView.invalidate();
        if (mSpeedButtonView != null)
            mSpeedButtonView.invalidate();
    }

    /**
     * Stores map_source_hint=1 before showing, so the automatic chooser from code 23 appears at
     * most once.
     */
    private void showMapSource() {
        if (mMapSourceDialog != null && mMapSourceDialog.isShowing())
            return;
        SharePreference.getOb().setIntConfig(
                "map_source_hint", 1);
        mMapSourceDialog = new MapSourceDialog(this);
        mMapSourceDialog.setCanceledOnTouchOutside(false);
        int xc = ContextUtil.getWidth() / 2;
        int yc = ContextUtil.getHeight() / 2;
        mMapSourceDialog.showDialog(xc, yc);
    }

    private void showDownMapDialog() {
        if (mDownMapDialog != null && mDownMapDialog.isShowing())
            return;
        mDownMapDialog = new ConfirmDialog(this);
        int xc = ContextUtil.getWidth() / 2;
        int yc = ContextUtil.getHeight() / 2;
        String hint = LanguageMg.getOb().getString(R.string.map_downloat_hint);
        // The hint text depends on the map type; confirming goes to iDownMapDialog.
        if (ConfigInfo.eMapType == EMapType.google) {
            hint = LanguageMg.getOb().getString(R.string.map_google_hint);
        }
        mDownMapDialog.showDialog(hint, iDownMapDialog, xc, yc);
    }

    /**
     * Any touch routed here sets SonarLayout.nClickCount to 10 while a sonar view exists. Only the
     * zoom button is handled: it consumes all of its events, records the point on down and toggles
     * the inset on up, cancel or outside.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        if (mSonarView != null) {
            SonarLayout.nClickCount = 10;
        }

        if (view.equals(mMapZoomBtn)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mClickF == null) {
                        mClickF = new PointF(event.getX(), event.getY());
                    } else {
                        mClickF.x = event.getX();
                        mClickF.y = event.getY();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    showSmallView();
                    break;
                case MotionEvent.ACTION_UP:
                    showSmallView();
                    break;

            }
            return true;
        }
        return false;
    }

    /**
     * show small view
     */
    private void showSmallView() {
        if (nSmallViewState == 1) {
            Log.e(TAG, "nSmallViewState = 1 ...");
            return;
        }

        nSmallViewState = 1;

        if (ConfigInfo.mSmallStatus == ESmallViewType.hide) {
            ConfigInfo.mSmallStatus = ESmallViewType.show;
            updateSmallView();
        } else if (ConfigInfo.mSmallStatus == ESmallViewType.show) {
            // A nonzero delay makes deleteSmallView skip its map and sonar teardown; the views are
            // still detached by removeAllViews below.
            deleteSmallView(3);
            ConfigInfo.mSmallStatus = ESmallViewType.hide;
            mMapZoomBtn.setImageResource(R.drawable.show_icon);
            // Restores the collapsed geometry captured in mSmallRect, with its right and bottom
            // used as margins.
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                    mXmlInfo.mSmallRect.width(), mXmlInfo.mSmallRect.height());
            param.setMargins(mXmlInfo.mSmallRect.left,
                    mXmlInfo.mSmallRect.top, mXmlInfo.mSmallRect.right,
                    mXmlInfo.mSmallRect.bottom);
            mSmallRootLayout.setLayoutParams(param);
            mSmallRootLayout.setBackgroundColor(Color.TRANSPARENT);
            mSmallLayout.removeAllViews();
            nSmallViewState = 0;
        } else {
            // drag view
            if (ConfigInfo.mSmallStatus == ESmallViewType.drag && mXmlInfo.bDrag) {
                mXmlInfo.bDrag = false;
                int ws = mXmlInfo.nCurrentWidth;
                int hs = mXmlInfo.nCurrentHeight;
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                        ws, hs);
                // Anchors the bottom edge: with mSmallRect.bottom 300 and hs 200 the top margin is
                // 100, so the inset grows upward from the same baseline.
                param.setMargins(0, mXmlInfo.mSmallRect.bottom - hs, ws,
                        mXmlInfo.mSmallRect.bottom);
                mSmallRootLayout.setLayoutParams(param);
            }
            nSmallViewState = 0;
        }
    }

    /**
     * update small view
     */
    private void updateSmallView() {

        if (ConfigInfo.mSmallStatus == ESmallViewType.hide) {
            if (ConfigInfo.getCurSmallView(ConfigInfo.mBigView) == EViewType.sonar) {
                HandlerMg.getOb().sendUIMessage(6, 250,
                        uiCall);
            }
            return;
        }

        // Geometry is captured once from the collapsed container's right and bottom. For example,
        // 50 by 40 gives a shown size of 310 (50 × 6.2) by 176 (40 × 4.4), which also becomes the
        // current size.
        if (mXmlInfo.mSmallRect == null) {
            int ws = mSmallRootLayout.getRight();
            int hs = mSmallRootLayout.getBottom();
            mXmlInfo.mSmallRect = new Rect(0, 0, ws, hs);
            mXmlInfo.nMinWidth = (int) (mXmlInfo.mSmallRect.width() * 6.2);
            mXmlInfo.nMinHeight = (int) (mXmlInfo.mSmallRect.height() * 4.4);
            mXmlInfo.nCurrentWidth = mXmlInfo.nMinWidth;
            mXmlInfo.nCurrentHeight = mXmlInfo.nMinHeight;
        }
        int ws = mXmlInfo.nMinWidth;
        int hs = mXmlInfo.nMinHeight;
        Log.i(TAG, "ws=" + ws + ",hs=" + hs);

        mMapZoomBtn.setImageResource(R.drawable.hide_icon);

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ws,
                hs);
        // Old inset content is released with a zero delay before resizing, so any map or video
        // left in the inset is stopped before the new one is posted.
        deleteSmallView(0);
        mSmallRootLayout.setLayoutParams(param);

        // The inset type comes from the per-big-view setting. A map inset calls initMap first, and
        // every add is delayed 250 ms so that it runs after the layout change.
        if (ConfigInfo.mBigView == EViewType.sonar) {
            if (ConfigInfo.eSonarSmallView == EViewType.map) {
                MapManager.getOb().initMap();
                HandlerMg.getOb().sendUIMessage(3, 250,
                        uiCall);
            } else if (ConfigInfo.eSonarSmallView == EViewType.video) {
                HandlerMg.getOb().sendUIMessage(20, 250,
                        uiCall);
            }
        } else if (ConfigInfo.mBigView == EViewType.map) {
            if (ConfigInfo.eMapSmallView == EViewType.sonar) {
                HandlerMg.getOb().sendUIMessage(6, 250,
                        uiCall);
            } else if (ConfigInfo.eMapSmallView == EViewType.video) {
                HandlerMg.getOb().sendUIMessage(20, 250,
                        uiCall);
            }
        } else if (ConfigInfo.mBigView == EViewType.video) {
            if (ConfigInfo.eVideoSmallView == EViewType.sonar) {
                HandlerMg.getOb().sendUIMessage(6, 250,
                        uiCall);
            } else if (ConfigInfo.eVideoSmallView == EViewType.map) {
                MapManager.getOb().initMap();
                HandlerMg.getOb().sendUIMessage(3, 250,
                        uiCall);
            }
        }
    }

    /**
     * Only SHIP/unknown devices get the popup. A tap while it is open dismisses it; otherwise a
     * new popup is anchored at the button's position and size and routes item clicks back through
     * listener.
     */
    private void showModelPop() {
        if (ConfigInfo.nDeviceType == EDevType.SHIP || ConfigInfo.nDeviceType == EDevType.unknown) {
            if (mModelPop != null) {
                Log.i(TAG, "show = " + mModelPop.isShow());
                if (mModelPop.isShow()) {
                    mModelPop.dismiss();
                    return;
                }
            }

            mModelPop = new ModelPop(ContextUtil.getContext());
            int xw = (int) mModelBtn.getX();
            int yw = (int) mModelBtn.getY();
            int ws = mModelBtn.getWidth();
            int hs = mModelBtn.getHeight();
            mModelPop.showPopWindow(mModelBtn, xw, yw, ws, hs, listener);
        }
    }

    /**
     * Ignored while a switch is pending. On SHIP/unknown it stores the last fix, arms re-centring
     * and posts 10, 11 or 21 after 100 ms; asking for the current big view returns early. On other
     * devices it only closes the popup.
     */
    private void changeModel(String key) {

        if (bChange) {
            Log.e(TAG, "changeModel bChange = true ...");
            return;
        }

        if (mModelPop != null) {
            mModelPop.dismiss();
        }

        EViewType cView = ConfigInfo.mBigView;
        if (ConfigInfo.nDeviceType == EDevType.SHIP || ConfigInfo.nDeviceType == EDevType.unknown) {
            bMoveMap = true;
            if (mLocation != null) {
                MapManager.getOb().saveLocInfo(mLocation);
            }
            if (key.equals("sonar_model")) {
                if (ConfigInfo.mBigView == EViewType.sonar) {
                    return;
                }
                bChange = true;
                bMoveMap = true;
                mModelBtn.setImageResource(R.drawable.sonar_btn);
                HandlerMg.getOb()
                        .sendUIMessage(10, 100, uiCall);
                cView = EViewType.sonar;
            } else if (key.equals("map_model")) {
                if (ConfigInfo.mBigView == EViewType.map) {
                    return;
                }
                bChange = true;
                bMoveMap = true;
                mModelBtn.setImageResource(R.drawable.map_btn);
                HandlerMg.getOb().sendUIMessage(11, 100,
                        uiCall);
                cView = EViewType.map;
            } else if (key.equals("video_model")) {
                if (ConfigInfo.mBigView == EViewType.video) {
                    return;
                }
                bChange = true;
                bMoveMap = true;
                mModelBtn.setImageResource(R.drawable.video_model_btn);
                HandlerMg.getOb().sendUIMessage(21, 100,
                        uiCall);
                cView = EViewType.video;
                // The video branch returns here, so the popup is updated only after a switch to
                // sonar or map.
                return;
            }

            if (mModelPop != null) {
                mModelPop.updateView(cView);
            }
        }
    }

    // remove the current big view
    private void deleteBigView() {
        // delete sonar
        if (ConfigInfo.mBigView == EViewType.sonar) {
            Log.i(TAG, "sonar delete sonar ...");
            mCurrentView.removeAllViews();
            mSonarView.onStop();
        } else if (ConfigInfo.mBigView == EViewType.map) {
            if (mShipInfoView != null) {
                mShipInfoView.bRun = false;
            }
            if (MapManager.getOb().mMapInfo != null) {
                if (ConfigInfo.eMapType == EMapType.baidu) {
                    if (MapManager.getOb().mMapInfo.bd != null) {
                        MapManager.getOb().mMapInfo.bd.destroy();
                    }
                } else {
                    if (MapManager.getOb().mMapInfo.gl != null) {
                        MapManager.getOb().mMapInfo.gl.destroy();
                    }
                }
            }
            mCurrentView.removeAllViews();
        } else if (ConfigInfo.mBigView == EViewType.video) {
            Log.i(TAG, "sonar delete video ...");
            mCurrentView.removeAllViews();
            deleteVideoView();
        }
    }

    /**
     * Only whether delay is zero matters. Zero releases the inset fully; nonzero keeps a map or
     * sonar inset under a sonar or map big view, still stops a video inset there, and does nothing
     * at all when video is the big view.
     */
    private void deleteSmallView(int delay) {
        Log.i(TAG, "delete small view ...");

        if (ConfigInfo.mBigView == EViewType.sonar) {
            if (ConfigInfo.getCurSmallView(ConfigInfo.mBigView) == EViewType.map
                    && delay == 0) {
                mSmallLayout.removeAllViews();
                if (MapManager.getOb().mMapInfo != null) {
                    if (ConfigInfo.eMapType == EMapType.baidu) {
                        if (MapManager.getOb().mMapInfo.bd != null) {
                            MapManager.getOb().mMapInfo.bd.destroy();
                        }
                    } else {
                        if (MapManager.getOb().mMapInfo.gl != null) {
                            MapManager.getOb().mMapInfo.gl.destroy();
                        }
                    }
                }
                if (mShipInfoView != null) {
                    mShipInfoView.bRun = false;
                }
            } else if (ConfigInfo.getCurSmallView(ConfigInfo.mBigView) == EViewType.video) {
                mSmallLayout.removeAllViews();
                deleteVideoView();
            }
        } else if (ConfigInfo.mBigView == EViewType.map) {
            if (ConfigInfo.getCurSmallView(ConfigInfo.mBigView) == EViewType.sonar
                    && delay == 0) {
                mSmallLayout.removeAllViews();
                mSonarView.onStop();
            } else if (ConfigInfo.getCurSmallView(ConfigInfo.mBigView) == EViewType.video) {
                mSmallLayout.removeAllViews();
                deleteVideoView();
            }
        } else if (ConfigInfo.mBigView == EViewType.video && delay == 0) {
            if (ConfigInfo.getCurSmallView(ConfigInfo.mBigView) == EViewType.map) {
                mSmallLayout.removeAllViews();
                if (MapManager.getOb().mMapInfo != null) {
                    if (ConfigInfo.eMapType == EMapType.baidu) {
                        if (MapManager.getOb().mMapInfo.bd != null) {
                            MapManager.getOb().mMapInfo.bd.destroy();
                        }
                    } else {
                        if (MapManager.getOb().mMapInfo.gl != null) {
                            MapManager.getOb().mMapInfo.gl.destroy();
                        }
                    }
                }
            } else if (ConfigInfo.getCurSmallView(ConfigInfo.mBigView) == EViewType.sonar) {
                mSmallLayout.removeAllViews();
                mSonarView.onStop();
            }
        }
    }

    private void addSonarView() {
        // One SonarLayout serves as both big view and inset; resetView moves it into whichever
        // container it is given.
        mSonarView.resetView(this.mCurrentView);
    }

    private void addSonarSmallView() {
        mSonarView.resetView(this.mSmallLayout);
    }

    private void addVideoView() {
        // A new MjpgView is built for each show, sized to the container at call time; mVideoView
        // keeps the most recent one, which deleteVideoView stops.
        mVideoView = new MjpgView(this);
        mVideoView.start(mCurrentView.getWidth(), mCurrentView.getHeight());
        mCurrentView.addView(mVideoView);
    }

    private void addVideoSmallView() {
        mVideoView = new MjpgView(this);
        mVideoView.start(mSmallLayout.getWidth(), mSmallLayout.getHeight());
        mSmallLayout.addView(mVideoView);
    }

    private void deleteVideoView() {
        if (mVideoView != null) {
            mVideoView.stop();
        }
    }

    /**
     * add map view
     */
    private void addMapView() {
        // The lock icon is synced with the global flag because the button keeps its image between
        // map rebuilds.
        if (ConfigInfo.nLockMapMove) {
            mLockBtn.setImageResource(R.drawable.lock_btn);
        } else {
            mLockBtn.setImageResource(R.drawable.unlock_btn);
        }
        MapManager.getOb().initMap();
        if (ConfigInfo.eMapType == EMapType.baidu) {
            // Baidu's map handle is available as soon as the view exists, so the overlay is bound
            // and the map centred right away; for Google this waits for onMapReady.
            BaiduMapOptions options = new BaiduMapOptions();
            mCurrentView.removeAllViews();
            TextureMapView mv = new TextureMapView(mCurrentView.getContext(),
                    options);
            MapManager.getOb().mMapInfo.bd.mView = mv;
            mCurrentView.addView(mv);
            MapManager.getOb().mMapInfo.bd.mMap = mv.getMap();
            MapManager.getOb().mMapInfo.onInit(EMapType.baidu);

            // mLocData is set only when onMapLoc has centred a Baidu map; until then the location
            // stored earlier by saveLocInfo is loaded.
            if (mLocData == null) {
                mLocation = MapManager.getOb().getLocInfo();
            }

            mShipInfoView.addShipInfoView(mCurrentView);
            mShipInfoView.setBaiduMap();
            onMapLoc(mLocation);
            if (mLocation != null) {
                // The scale label comes from the stored zoom level truncated to an int.
                String lvText = MapManager.getOb().getMapLevelText(
                        (int) mLocation.getZoomLevel());
                mMapLevelText.setText(lvText);
            }
            MapManager.getOb().setLocationListener(location);
        } else {
            // getMapAsync calls onMapReady later, so overlay binding and centring happen there,
            // not here.
            MapView mapView = new MapView(this.mCurrentView.getContext());
            MapManager.getOb().mMapInfo.gl.mView = mapView;
            MapManager.getOb().mMapInfo.onInit(EMapType.google);
            mapView.getMapAsync(this);
            mCurrentView.removeAllViews();
            mCurrentView.addView(mapView);

            if (mLocData == null) {
                mLocation = MapManager.getOb().getLocInfo();
            }
            mShipInfoView.addShipInfoView(mCurrentView);
            if (mLocation != null) {
                String lvText = MapManager.getOb().getMapLevelText(
                        (int) mLocation.getZoomLevel());
                mMapLevelText.setText(lvText);
            }
            MapManager.getOb().setLocationListener(location);
        }
    }

    /**
     * Stores the GoogleMap for MapManager, binds the ship overlay, centres on the last fix, hides
     * the compass and applies nMapModel; values other than 1 and 2 keep the map's default type.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.i(TAG, "sonar googleMap=" + googleMap);
        MapManager.getOb().mMapInfo.gl.mMap = googleMap;
        if (mShipInfoView != null) {
            mShipInfoView.setGoogleMap();
        }
        onMapLoc(mLocation);
        googleMap.getUiSettings().setCompassEnabled(false);
        if (ConfigInfo.nMapModel == 1) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } else if (ConfigInfo.nMapModel == 2) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }
    }

    // add small map view
    private void addMapSmallView() {

        if (ConfigInfo.eMapType == EMapType.baidu) {
            MapManager.getOb().initMap();
            MapManager.getOb().setLocationListener(location);
            BaiduMapOptions options = new BaiduMapOptions();
            TextureMapView mv = new TextureMapView(mSmallLayout.getContext(),
                    options);
            MapManager.getOb().mMapInfo.bd.mView = mv;
            mSmallLayout.addView(mv);
            MapManager.getOb().mMapInfo.bd.mMap = mv.getMap();
            MapManager.getOb().mMapInfo.onInit(EMapType.baidu);
            if (mLocData == null) {
                mLocation = MapManager.getOb().getLocInfo();
            }

            mShipInfoView.addShipInfoView(mSmallLayout);
            mShipInfoView.setBaiduMap();
            onMapLoc(mLocation);
            if (mLocation != null) {
                String lvText = MapManager.getOb().getMapLevelText(
                        (int) mLocation.getZoomLevel());
                mMapLevelText.setText(lvText);
            }
        } else {

            MapView mapView = new MapView(this.mCurrentView.getContext());
            MapManager.getOb().mMapInfo.gl.mView = mapView;
            MapManager.getOb().mMapInfo.onInit(EMapType.google);
            mapView.getMapAsync(this);
            mSmallLayout.removeAllViews();
            mSmallLayout.addView(mapView);

            if (mLocData == null) {
                mLocation = MapManager.getOb().getLocInfo();
            }
            mShipInfoView.addShipInfoView(mSmallLayout);
            if (mLocation != null) {
                String lvText = MapManager.getOb().getMapLevelText(
                        (int) mLocation.getZoomLevel());
                mMapLevelText.setText(lvText);
            }

            MapManager.getOb().setLocationListener(location);
        }
    }


    /**
     * A null fix or a map that is not ready returns early. Google needs both the view and the
     * GoogleMap, so calls made before onMapReady do nothing, and onMapReady centres again.
     */
    private void onMapLoc(PLocation loc) {
        if (loc == null) {
            return;
        }

        if (ConfigInfo.eMapType == EMapType.baidu) {
            if (MapManager.getOb().mMapInfo == null
                    || MapManager.getOb().mMapInfo.bd.mView == null) {
                Log.i(TAG, "sonar baidu map map =null ...");
                return;
            }
        } else {
            if (MapManager.getOb().mMapInfo == null
                    || MapManager.getOb().mMapInfo.gl.mView == null
                    || MapManager.getOb().mMapInfo.gl.mMap == null) {
                Log.i(TAG, "sonar google map map =null ...");
                return;
            }
        }

        if (ConfigInfo.eMapType == EMapType.baidu) {
            // Recording the Baidu fix makes later map rebuilds keep mLocation instead of reloading
            // the stored one.
            mLocData = new MyLocationData.Builder()
                    .latitude(loc.getLatitude())
                    .longitude(loc.getLongitude()).accuracy(loc.getAccuracy())
                    .build();
            LatLng llA = new LatLng(loc.getLatitude(), loc.getLongitude());
            MapManager.getOb().mMapInfo.bd.onMapLoc(llA);
        } else {
            com.google.android.gms.maps.model.LatLng llA = new com.google.android.gms.maps.model.LatLng(
                    loc.getLatitude(), loc.getLongitude());
            MapManager.getOb().mMapInfo.gl.onMapLoc(llA);
        }

        if (mShipInfoView != null) {
            // After centring, the ship track is redrawn on the moved map.
            mShipInfoView.updateShipTrack();
        }
    }

    private void showShipSettingDialog() {
        if (mShipSettingDialog != null && mShipSettingDialog.isShowing()) {
            return;
        }
        mShipSettingDialog = new ShipSettingDialog(this);
        int ws = ContextUtil.getWidth();
        int hs = ContextUtil.getHeight();
        // Size is two thirds of the width and three quarters of the height; on 1920 by 1080 that
        // is 1280 by 810.
        mShipSettingDialog.showDialog(ws * 2 / 3, hs * 3 / 4);
    }

    private void showHintDialog(String msg) {
        // A hint that arrives while another hint is showing is dropped, not queued.
        if (mHintDialog != null && mHintDialog.isShowing()) {
            return;
        }

        mHintDialog = new ConfirmDialog(this);
        // Cancel is hidden and no callback is given, so the dialog only informs.
        mHintDialog.hideCancel();
        int xc = ContextUtil.getWidth();
        int yc = ContextUtil.getHeight();
        mHintDialog.showDialog(msg, null, xc / 2, yc / 2);
    }

    /**
     * bTipVersion hides Cancel, leaving confirm, which exits, as the only action. In portrait the
     * dialog is placed at half the width and a fifth of the height; in landscape at width and
     * height divided by 2.5, for example 768 by 432 on 1920 by 1080.
     */
    private void showExitDialog(String exitHint, boolean bTipVersion) {
        if (mConfirmDialog != null && mConfirmDialog.isShowing()) {
            return;
        }

        mConfirmDialog = new ConfirmDialog(this);
        int ws = ContextUtil.getWidth();
        int hs = ContextUtil.getHeight();
        int nVersion = 5;
        if (bTipVersion) {
            mConfirmDialog.hideCancel();
        }

        if (ws < hs) {
            mConfirmDialog.showDialog(exitHint, iConfirmDialog, ws / 2, hs
                    / nVersion);
        } else {
            mConfirmDialog.showDialog(exitHint, iConfirmDialog,
                    (int) (ws / 2.5), (int) (hs / 2.5));
        }

    }

    private void onExit() {
        // Shutdown order: dialogs, sonar, video, ship overlay and track, refresh loop, then the
        // shared singletons, the database, and finally finish.
        closeDialog();

        if (mSonarView != null) {
            mSonarView.unload();
        }
        deleteVideoView();

        if (mShipInfoView != null) {
            mShipInfoView.unLoad();
            mShipInfoView.clearShipTrack();
        }

        mShipHandler.removeMessages(MSG_SHIP_UPDATE);
        MapManager.getOb().onExit();

        FishService.getOb().exit();
        LanguageMg.getOb().onDestory();
        UINotice.getOb().onExit();

        DB.getInstance().onExitDB();
        this.finish();

    }

    /**
     * type is passed through to the dialog; the marker button passes 0.
     */
    private void showShipMarkerAddDialog(int type) {
        if (mShipMarkerAddDialog != null && mShipMarkerAddDialog.isShowing()) {
            return;
        }

        mShipMarkerAddDialog = new ShipMarkerAddDialog(this);
        mShipMarkerAddDialog.setCanceledOnTouchOutside(false);
        mShipMarkerAddDialog.showDialog(type);
    }

    private void showAutoDialog() {
        if (mAutoDialog != null && mAutoDialog.isShowing()) {
            return;
        }
        try {
            mAutoDialog = new AutoFishingDialog(this);
            int xc = ContextUtil.getWidth() / 2;
            // The dialog sits horizontally centred, 200 pixels above the bottom of the screen;
            // failures while building or showing it are caught and printed.
            int yc = ContextUtil.getHeight() - 200;
            mAutoDialog.showDialog(xc, yc);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound to the main looper in onCreate, so updateShip touches views on the UI thread; the loop
     * runs until MSG_SHIP_UPDATE is removed in onDestroy, onExit or on map_source_save_hint.
     */
    public class UIHandler extends Handler {
        public UIHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHIP_UPDATE) {
                updateShip();
                // Posting the next tick after the update gives a 60 ms gap between refreshes, at
                // most about 16 per second.
                mShipHandler.sendEmptyMessageDelayed(MSG_SHIP_UPDATE, 60);
            }
        }

    }

}
