/*
 * Drives the sonar screen: it picks a device-specific layout, places the waterfall or scene view
 * in a container, and runs a self-rescheduling polling loop on the main looper. loadView builds
 * the layout and both views, loads FishService, and starts SonarHandler only when that load
 * returns 0. Each message then pulls native packets, redraws the active view, or refreshes depth,
 * battery, Wi-Fi, alarm, GPS and master state, reading the static ConfigInfo fields on every tick.
 * bPoll, mRuning and the static nClickCount are shared across these paths. loadView must run
 * before the other methods, since they use mLayout and mHandler without null checks.
 */
package com.welvivel.fishfinder.view.sonar;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.dialog.ConfirmDialog;
import com.welvivel.fishfinder.enums.EDevType;
import com.welvivel.fishfinder.enums.ESmallViewType;
import com.welvivel.fishfinder.enums.ESonarUIModel;
import com.welvivel.fishfinder.enums.EViewType;
import com.welvivel.fishfinder.info.AlarmMsgInfo;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.info.Define;
import com.welvivel.fishfinder.ndk.FishService;
import com.welvivel.fishfinder.ndk.NDK;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.HandlerMg;
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.tools.SharePreference;
import com.welvivel.fishfinder.tools.UINotice;
import com.welvivel.fishfinder.view.IView;

import java.util.Locale;

public class SonarLayout extends IView {

    static public final int XM_FISHFINDER_NULL	= 0;
    static public final int XM_FISHFINDER_TPOD = 1;
    /**
     * 1<<1 evaluates to 2.
     */
    static public final int XM_FISHFINDER_TBOX	= 1<<1;
    static public final int XM_FISHFINDER_T200	= 3;

    static public final int FF788_VIEW_LANDSCAPE_MODE 	= 0;
    static public final int FF788_VIEW_PORTRAIT_MODE	= 1;


    static public final int FF788_WORK_MODE_SINGLE_125KHZ	= 1;
    static public final int FF788_WORK_MODE_SINGLE_83KHZ		= 2;
    static public final int FF788_WORK_MODE_SINGLE_200KHZ	= 1;

    static public final int FF788_WORK_MODE_ZOOM_125KHZ		= 1<<1;
    static public final int FF788_WORK_MODE_ZOOM_83KHZ		= 5;
    static public final int FF788_WORK_MODE_ZOOM_200KHZ		= 1<<2;

    /**
     * 1<<1|1 evaluates to 3.
     */
    static public final int FF788_WORK_MODE_DOUBLE			= 1<<1|1;
    /**
     * Evaluates to 6, the bitwise OR of FF788_WORK_MODE_ZOOM_125KHZ (2) and
     * FF788_WORK_MODE_ZOOM_200KHZ (4).
     */
    static public final int FF788_WORK_MODE_ZOOM_DOUBLE		= 1<<1|1<<2;


    static public final int MSG_GET_BATTERY = 1;
    static public final int MSG_GET_IMAGE = 2;
    static public final int MSG_EVENT_MONITOR = 3;
    static public final int MSG_NO_CONNECT = 4;
    static public final int MSG_MASTER_LOST = 5;
    static public final int MSG_CHK_MASTER = 6;
    static public final int MSG_JNILOAD_ERROR = 7;
    static public final int MSG_GET_DEPTH = 9;
    static public final int MSG_UPDATE_SCREEN_GAIN_TRANC = 10;
    static public final int MSG_NDK_LOAD = 11;
    static public final int MSG_INIT_DATA = 12;
    static public final int MSG_SESET_VIEW = 13;
    static public final int MSG_HIDE_ALARM_VIEW = 14;
    static public final int MSG_SHOW_ALARM = 15;
    static public final int MSG_UPDATE_SHIP = 16;
    static public final int MSG_CLICK_VIEW = 17;


    /**
     * Delay in milliseconds between MSG_GET_DEPTH ticks.
     */
    public static final int GET_DEPTH_GAP = 1000;

    /**
     * Delay in milliseconds between MSG_GET_BATTERY ticks, 10 s.
     */
    public static final int GET_BATTERY_TIME_GAP = 10000;
    /**
     * Chosen in loadView by device type and called by almost every handler branch.
     */
    private ASonarLayout mLayout;
    /**
     * Remembered by resetView so that iViewChange.onResetView can re-run placement on the same
     * container.
     */
    private RelativeLayout mCurrentView;
    /**
     * Countdown for auto-hiding controls, lowered once per MSG_CLICK_VIEW tick; as a public static
     * it can be raised from outside to bring the controls back.
     */
    static public int nClickCount = 10;
    /**
     * Tracks whether displayView last showed the controls, so the click tick calls displayView
     * only when the state changes.
     */
    private boolean isShowView = true;
    private SonarView mSonarView;//声纳瀑布图
    private FishIconView mFishIconView;//场景图
    private ConfirmDialog mConfirmDialog;
    private SonarHandler mHandler;
    /**
     * Set when the service load succeeds and cleared when the master check stops polling; layout
     * passes restart polling only while it is set.
     */
    private boolean bPoll = false;
    public interface ISettingListener
    {
        void onChange(String text);
    }

    SonarView.OnLayoutListener layoutListener = new SonarView.OnLayoutListener() {

        @Override
        public void onLayouted(View view, int w, int h) {
            Log.i(TAG, "sonar w=" + w + ",h=" + h + " ，mode=" + getViewMode());
            // Layout passes smaller than 120x80 are ignored. A usable size is sent to the native
            // side, and polling is restarted (if bPoll allows it) so the loop runs against the new
            // size. onStop must come first because onStart does nothing while mRuning is set.
            if(w < 120 || h < 80)
                return ;
            NDK.setViewMode(getViewMode(), w, h);
            if (!bPoll)
                return;
            mHandler.onStop();
            mHandler.onStart();
        }
    };

    HandlerMg.IMsgCall iCall = new HandlerMg.IMsgCall() {

        @Override
        public void onCall(int nID, Object obj) {

        }

        @Override
        public void onCall(int nID) {
            // Message 8 is the lost-master notice posted by the MSG_CHK_MASTER branch.
            if(nID == 8)
            {
                // A new dialog is built only when none is showing, so repeated notices never stack
                // dialogs.
                if (null == mConfirmDialog || !mConfirmDialog.isShowing()) {
                    mConfirmDialog = new ConfirmDialog(ContextUtil
                            .getCurrentActivity());
                } else {
                    return;
                }
                String message = LanguageMg.getOb().getResources()
                        .getString(R.string.lose_master_hint);
                int nWidth = 0;
                int nHeight = 0;
                // Portrait or square screens get two thirds of the width by one third of the
                // height, e.g. 1080x1920 gives 720x640. Landscape gets a third plus 100 on each
                // side, e.g. 1920x1080 gives 740x460.
                if (ContextUtil.getWidth() <= ContextUtil.getHeight()) {
                    nWidth = ContextUtil.getWidth() * 2 / 3;
                    nHeight = ContextUtil.getHeight() / 3;

                } else {
                    nWidth = (ContextUtil.getWidth() / 3) + 100;
                    nHeight = (ContextUtil.getHeight() / 3) + 100;
                }
                mConfirmDialog.hideCancel();
                mConfirmDialog.showDialog(message, iConfirmDialog, nWidth,
                        nHeight);
            }
        }
    };

    ConfirmDialog.IConfirmDialog iConfirmDialog = new ConfirmDialog.IConfirmDialog() {

        @Override
        public void onConfirm() {

            // The dialog has no cancel button, so confirming is the only way out and it asks the
            // app to exit.
            UINotice.getOb().sendNotice("exit_app", 0);
        }

        @Override
        public void onCancel() {
        }
    };

    LanguageMg.ILanguageCall iLanguageCall = new LanguageMg.ILanguageCall() {

        @Override
        public void onLanguage(int id) {
            // Redraws the layout's text after a language switch.
            mLayout.updateView();
        }
    };

    public interface IViewChange
    {
        void onResetView();
        void onNotice(String text);
    }

    IViewChange iViewChange = new IViewChange() {

        @Override
        public void onResetView() {

            resetView(mCurrentView);

        }

        @Override
        public void onNotice(String text) {

            addNotice(text);
        }
    };

    @Override
    public void loadView(RelativeLayout mLayoutView) {
        // SHIP and unknown types use the ship layout, TBOX and TPOD the SP layout, and every other
        // type the BT layout. Each is wired to iViewChange before loadView so it can request view
        // resets and notices.
        if(ConfigInfo.nDeviceType == EDevType.SHIP || ConfigInfo.nDeviceType == EDevType.unknown) {//船型

            mLayout = new SonarShipLayout();
            mLayout.setIViewChange(iViewChange);
            mLayout.loadView(mLayoutView);

        } else if ( ConfigInfo.nDeviceType == EDevType.TBOX || ConfigInfo.nDeviceType == EDevType.TPOD){//手推型

            mLayout = new SonarSPLayout();
            mLayout.setIViewChange(iViewChange);
            mLayout.loadView(mLayoutView);
            isShowView = true;

        } else {//抛投型

            mLayout = new SonarBTLayout();
            mLayout.setIViewChange(iViewChange);
            mLayout.loadView(mLayoutView);
        }

        // Both views share layoutListener, so whichever one is laid out pushes its size to the
        // native side.
        mSonarView = new SonarView(mLayoutView.getContext());//声纳瀑布图
        mSonarView.setLayoutListen(layoutListener);

        mFishIconView = new FishIconView(mLayoutView.getContext());//场景图
        mFishIconView.setLayoutListen(layoutListener);

        // Stopping the previous handler before replacing it keeps two polling loops from running
        // on the same main looper.
        if (mHandler != null) {
            Log.d(TAG, "onStop SonarLayout ....");
            mHandler.onStop();
        }

        mHandler = new SonarHandler(ContextUtil.getContext().getMainLooper());

        // A return value of 0 from load counts as success; any other value leaves polling off
        // until a later call starts it.
        bPoll = FishService.getOb().load(ConfigInfo.eConnType) == 0;
        if (bPoll) {
            mHandler.onStart();
        }
        LanguageMg.getOb().setILanCall(iLanguageCall);

        mLayout.updateView();
    }


    public void showShipBtn(boolean isShow) {

        mLayout.showButton(isShow);
    }

    public void onStop() {

        Log.i(TAG, "delete sonar view .... ");
        mHandler.onStop();
    }

    /**
     * Places the sonar view in mRl according to ConfigInfo: a full-size waterfall or scene view
     * when sonar is the big view, or the waterfall as the small view otherwise. Removing each view
     * before adding it keeps addView from failing when the view is already a child of mRl. The
     * four arguments to NDK.libUIShowDetails differ per case.
     */
    public void resetView(RelativeLayout mRl) {
        mCurrentView = mRl;
        if (ConfigInfo.mBigView == EViewType.sonar) {//声纳瀑布图

            if (ConfigInfo.eSonarUIModel == ESonarUIModel.common) {//瀑布图

                mRl.removeView(mSonarView);
                mRl.addView(mSonarView);
                NDK.libUIShowDetails(1, 0, 1, 1);

                mSonarView.resetView();//重设view
            } else if (ConfigInfo.eSonarUIModel == ESonarUIModel.scene) {//场景图

                mRl.removeView(mFishIconView);
                mRl.addView(mFishIconView);
                NDK.libUIShowDetails(-1, 0, 0, 0);

                mFishIconView.resetView();
            }

        } else {//非声纳瀑布图

            // When the big view is not sonar and sonar is not the current small view, mRl is left
            // untouched.
            if (ConfigInfo
                    .getCurSmallView(ConfigInfo.mBigView) == EViewType.sonar) {

                mRl.removeView(mSonarView);
                // With the small view hidden, the sonar view is detached but polling is still
                // (re)started, if bPoll allows it.
                if (ConfigInfo.mSmallStatus == ESmallViewType.hide) {

                    if (bPoll)
                        mHandler.onStart();
                } else {

                    mRl.addView(mSonarView);
                    NDK.libUIShowDetails(-1, 0, 1, 1);

                    mSonarView.resetView();
                }
            }
        }
        Log.i(TAG, "sonar resetView w=" + mRl.getWidth() + ",h=" + mRl.getHeight());
    }

    @Override
    public void unload() {

        // Stops polling before the layout unloads, so no tick runs against a torn-down layout.
        if(mHandler != null)
            mHandler.onStop();
        mLayout.unload();
    }

    private void displayView(boolean isShow)
    {
        mLayout.displayView(isShow);
    }

    private void updateAlarmMsg(boolean isShow) {


        // When showing, any pending hide is removed and a new one posted for 2.5 s. Because
        // MSG_SHOW_ALARM shows again every second, the hide fires only once that loop stops.
        mLayout.updateAlarmMsg(isShow);
        if (isShow) {
            mHandler.removeMessages(MSG_HIDE_ALARM_VIEW);
            mHandler.sendEmptyMessageDelayed(MSG_HIDE_ALARM_VIEW, 2500);
            return;
        }
    }

    /**
     * Maps an alarm type to its localized hint; any other type yields an empty string.
     */
    public static String getText(int nType)
    {
        Resources r = LanguageMg.getOb().getResources();
        if(nType == Define.PWMID_FISH)
            return  r.getString(R.string.switcher_fish_alarm_hint);
        else if (nType == Define.PWMID_POWER)
            return  r.getString(R.string.switcher_battery_alarm_hint);
        else if (nType == Define.PWMID_WATER)
            return  r.getString(R.string.switcher_depth_alarm_hint);
        return "";
    }

    private void addNotice(String text) {

        AlarmMsgInfo alarmMsgInfo = new AlarmMsgInfo();
        alarmMsgInfo.sText = text;
        // The shared alarm list is capped at 100 entries, and notices arriving beyond that are
        // dropped.
        if (FishService.getOb().mAlarm.size() < 100) {
            FishService.getOb().mAlarm.add(alarmMsgInfo);
        }
        // If no handler exists yet, one is created on the current activity's looper and started
        // regardless of bPoll.
        if (mHandler == null){
            mHandler = new SonarHandler(ContextUtil.getCurrentActivity()
                    .getMainLooper());
            mHandler.onStart();
        }
    }

    public void closeAll()
    {
        mLayout.closeDialog();
    }

    /**
     * Runs the polling loops as delayed messages on the looper it is built with. Each branch
     * reposts its own message, and mRuning guards onStart against a second set of chains.
     */
    class SonarHandler extends Handler {

        public boolean mRuning;

        public SonarHandler(Looper looper) {

            super(looper);
        }

        /**
         * Staggered first delays spread the initial calls over 0 to 500 ms. MSG_CLICK_VIEW is
         * posted through the outer mHandler, so that field must already refer to this handler.
         */
        public void onStart() {

            if (mRuning)
                return;

            mRuning = true;
            sendEmptyMessage(MSG_EVENT_MONITOR);
            sendEmptyMessageDelayed(MSG_GET_IMAGE, 50);
            sendEmptyMessageDelayed(MSG_GET_DEPTH, 60);
            sendEmptyMessageDelayed(MSG_SHOW_ALARM, 110);
            sendEmptyMessageDelayed(MSG_UPDATE_SHIP, 120);
            sendEmptyMessageDelayed(MSG_UPDATE_SCREEN_GAIN_TRANC, 100);
            sendEmptyMessageDelayed(MSG_GET_BATTERY, 200);
            sendEmptyMessageDelayed(MSG_INIT_DATA, 400);
            sendEmptyMessageDelayed(MSG_CHK_MASTER, 500);
            if (ConfigInfo.nDeviceType == EDevType.TBOX
                    || ConfigInfo.nDeviceType == EDevType.TPOD
            )
                mHandler.sendEmptyMessageDelayed(MSG_CLICK_VIEW, 500);
        }

        /**
         * Removes the repeating messages. The one-shot MSG_INIT_DATA and any pending
         * MSG_HIDE_ALARM_VIEW are not removed and can still run after this.
         */
        public void onStop() {

            mRuning = false;
            removeMessages(MSG_GET_BATTERY);
            removeMessages(MSG_GET_IMAGE);
            removeMessages(MSG_EVENT_MONITOR);
            removeMessages(MSG_GET_DEPTH);
            removeMessages(MSG_UPDATE_SCREEN_GAIN_TRANC);
            removeMessages(MSG_CHK_MASTER);
            removeMessages(MSG_SHOW_ALARM);
            removeMessages(MSG_UPDATE_SHIP);
            removeMessages(MSG_CLICK_VIEW);
        }

        public void onPause() {

            onStop();
        }

        public void onResume() {

            onStart();
        }

        @Override
        public void handleMessage(Message msg) {
            // The MSG_GET_IMAGE branch bails out once mRuning is cleared, so a tick already in the
            // queue does nothing after onStop.
            super.handleMessage(msg);
            if (msg.what == MSG_GET_IMAGE) {

                if (!mRuning)
                    return;
                // Non-zero when either native call reports new data; a bitwise OR is used, so both
                // calls always run.
                int bUpadte = NDK.checkPacketFromWiFi() | NDK.updatePacket();
                // This value is passed to sendEmptyMessageDelayed, so the native side sets the
                // redraw interval in milliseconds.
                int nGap = NDK.getScreenUpdateSeconds();
                if (ConfigInfo.mBigView == EViewType.sonar) {//显示大图

                    if (ConfigInfo.eSonarUIModel == ESonarUIModel.common) {//瀑布图

                        // The waterfall is invalidated only when new data arrived and updateBmp
                        // reports a change. The scene view is invalidated on new data alone.
                        if (bUpadte != 0 && mSonarView.updateBmp()) {

                            mSonarView.invalidate();
                        }
                    } else if (ConfigInfo.eSonarUIModel == ESonarUIModel.scene) {//场景图

                        if (bUpadte != 0) {


                            mFishIconView.invalidate();
                        }
                    }

                } else {//显示四分屏或小图
                    // In split or small-view mode, the waterfall redraws only when the small view
                    // is visible and currently shows sonar.
                    if (ConfigInfo.mSmallStatus != ESmallViewType.hide) {
                        if (ConfigInfo.getCurSmallView(ConfigInfo.mBigView) == EViewType.sonar) {

                            if (bUpadte != 0 && mSonarView.updateBmp()) {

                                mSonarView.invalidate();
                            }
                        }
                    }
                }
                // Removing before reposting keeps exactly one MSG_GET_IMAGE chain, even if the
                // message was queued twice.
                removeMessages(MSG_GET_IMAGE);
                sendEmptyMessageDelayed(MSG_GET_IMAGE, nGap);
            } else if (msg.what == MSG_GET_DEPTH) {
                mLayout.updateDepth();
                sendEmptyMessageDelayed(MSG_GET_DEPTH, GET_DEPTH_GAP);
            } else if (msg.what == MSG_SHOW_ALARM) {

                mLayout.updateWifiState();
                updateAlarmMsg(true);
                mHandler.sendEmptyMessageDelayed(MSG_SHOW_ALARM, 1000);
            } else if (msg.what == MSG_GET_BATTERY) {
                mLayout.updateVoltage();
                mHandler.sendEmptyMessageDelayed(MSG_GET_BATTERY,
                        GET_BATTERY_TIME_GAP);
            } else if (msg.what == MSG_INIT_DATA) {
                // Runs once per handler start. The pref flag moving from 1 to 2 makes the language
                // push happen only once. For TBOX, tpod_init_bg gates the two menu options to the
                // first run, while menuOption(0, 0, 0) is sent on every start.
                String language = Locale.getDefault().getLanguage();
                if (SharePreference.getOb()
                        .getIntConfig("frist_lan", 0) == 1) {
                    NDK.menuOption(4,
                            18,
                            LanguageMg.getOb()
                                    .locleToId(language));
                    SharePreference.getOb()
                            .setIntConfig("frist_lan", 2);
                }
                if (ConfigInfo.nDeviceType == EDevType.TBOX) {//手推型

                    int nInit = SharePreference.getOb()
                            .getIntConfig("tpod_init_bg", 0);
                    if (nInit < 2) {
                        SharePreference.getOb().setIntConfig(
                                "tpod_init_bg", 2);
                        NDK.menuOption(4, 15,
                                1);
                        NDK.menuOption(4,
                                7, 0);
                    }
                    NDK.menuOption(0, 0, 0);

                }
                // Layout data loads last, after any native options above have been applied.
                mLayout.loadData();
            } else if (msg.what == MSG_SESET_VIEW) {

                onStart();
            } else if (msg.what == MSG_HIDE_ALARM_VIEW) {

                updateAlarmMsg(false);
            } else if (msg.what == MSG_CHK_MASTER) {

                // When this device is configured as master but the native side reports slave mode,
                // all polling stops, and bPoll keeps layout passes from restarting it. Message 8 is
                // posted to iCall after 50 ms. Returning without rescheduling ends this check.
                if (ConfigInfo.isMasterDevice == 1
                        && NDK.isSlaveMode() == 1) {
                    bPoll = false;
                    mHandler.onStop();
                    HandlerMg.getOb().sendUIMessage(8, 50,
                            iCall);
                    return;
                }
                sendEmptyMessageDelayed(MSG_CHK_MASTER, 1000);
            } else if (msg.what == MSG_UPDATE_SHIP) {//更新船

                mLayout.updateGpsCompass();
                sendEmptyMessageDelayed(MSG_UPDATE_SHIP, 2000);
            } else if (msg.what == MSG_CLICK_VIEW) {

                // Reposting before the checks keeps the tick alive even when mLayout.onClick()
                // returns early. Starting from 10, the count reaches -1 after 11 ticks, and the
                // 12th tick (about 6 s in) hides the controls unless onClick returns true. Once
                // the count is -1 it stops decreasing.
                mHandler.sendEmptyMessageDelayed(MSG_CLICK_VIEW, 500);
                if (nClickCount < 0) {
                    if (isShowView) {
                        if(mLayout.onClick())
                            return;

                        isShowView = false;
                        displayView(false);
                    }
                } else {
                    if (!isShowView) {
                        isShowView = true;
                        displayView(true);
                    }
                }
                if (nClickCount > -1)
                    nClickCount--;
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event){

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                break;
            case MotionEvent.ACTION_UP:


                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:

                break;
            case MotionEvent.ACTION_MOVE:



                break;

            default:
                break;
        }
        return false;
    }

    @Override
    public void exit()
    {
        Log.i(TAG, "exit sonar ...");
    }

    //region 工具
    private int getViewMode() {
        // Landscape maps to FF788_VIEW_LANDSCAPE_MODE (0). Every other orientation, including
        // undefined, maps to portrait (1).
        Configuration mConfiguration = ContextUtil.getContext().getResources().getConfiguration();
        int rotation = mConfiguration.orientation;
        return rotation == Configuration.ORIENTATION_LANDSCAPE ? FF788_VIEW_LANDSCAPE_MODE : FF788_VIEW_PORTRAIT_MODE;
    }
    //endregion

    public void showAddMarkerUI(){
        ((SonarShipLayout)mLayout).showAddMarkerUI() ;
    }

    public static String TAG = "SonarView";
}
