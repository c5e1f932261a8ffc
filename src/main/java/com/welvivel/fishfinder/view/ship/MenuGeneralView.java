/*
 * Builds the ship menu's general page, with bait and hook release buttons, an LED switch and a
 * normal or satellite map style choice. loadView inflates the layout, labels it from the language
 * resources, routes every control to one click listener and shows the current LED state and map
 * style. A bait or hook tap sends an extended command through FishService, disables that button
 * and records it in the index bitmask. A single delayed RESET message on mHandler re-enables every
 * recorded button five seconds after the last such tap. Map style taps go through setMapStyle,
 * which changes the live map only when it is the main view, then saves the choice and refreshes
 * the check boxes.
 */
package com.welvivel.fishfinder.view.ship;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.TextureMapView;
import com.google.android.gms.maps.GoogleMap;
import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.enums.EMapType;
import com.welvivel.fishfinder.enums.EViewType;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.info.Define;
import com.welvivel.fishfinder.map.MapManager;
import com.welvivel.fishfinder.ndk.FishService;
import com.welvivel.fishfinder.ndk.NDK;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.tools.SharePreference;
import com.welvivel.fishfinder.view.sonar.IMenuView;

public class MenuGeneralView extends IMenuView{

    /**
     * Bitmask of tapped buttons that are disabled and waiting for RESET: bit 0 is bait A, bit 1
     * bait B, bit 2 hook A and bit 3 hook B. loadView clears it, and the RESET handler clears it
     * after re-enabling the buttons.
     */
    private int index = 0;
    /**
     * Message what code that mHandler treats as the signal to re-enable the pending buttons.
     */
    private static final int RESET = 1;
    private View mView;
    private TextView mBaitText;     //鱼饵
    private TextView mBaitA,mBaitB;
    private TextView mFishHookText; //鱼钩
    private TextView mFishHookA,mFishHookB;
    private TextView mLedHintText;
    private Button mLedOnOffBtn;
    private TextView mMapStyleText;
    private CheckBox mMapNormalCb,mMapSatelliteCb;
    /**
     * Must run before any listener or handler callback, since those use the views found here; the
     * one shared click listener is attached to all seven controls.
     */
    public void loadView(Context context,ScrollView sv, LinearLayout layout,int W,int H){
        mView = LayoutInflater.from(context).inflate(R.layout.ship_menu_general,null);
        layout.removeAllViews();
        layout.addView(mView,W,H);

        mBaitText = mView.findViewById(R.id.pe_text);
        mBaitA = mView.findViewById(R.id.pe_num_a);mBaitB = mView.findViewById(R.id.pe_num_b);
        mFishHookText = mView.findViewById(R.id.pg_text);
        mFishHookA = mView.findViewById(R.id.pg_num_a);mFishHookB = mView.findViewById(R.id.pg_num_b);
        mLedHintText = mView.findViewById(R.id.led_text);
        mLedOnOffBtn = mView.findViewById(R.id.led_btn);
        mMapStyleText = mView.findViewById(R.id.map_text);
        mMapNormalCb = mView.findViewById(R.id.map_style_normal);
        mMapSatelliteCb = mView.findViewById(R.id.map_style_satellite);

        // Starts with no button pending, so a RESET still queued from an earlier load finds no
        // bits set and changes nothing.
        index =0;
        Resources resources = LanguageMg.getOb().getResources();
        mBaitText.setText(resources.getString(R.string.bait));
        mFishHookText.setText(resources.getString(R.string.fishhook));
        mLedHintText.setText(resources.getString(R.string.ship_led_hint));
        mMapStyleText.setText(resources.getString(R.string.ship_map_style));
        mMapNormalCb.setText(resources.getString(R.string.ship_map_normal));
        mMapSatelliteCb.setText(resources.getString(R.string.ship_map_satellite));

        mBaitA.setOnClickListener(listener);
        mBaitB.setOnClickListener(listener);
        mFishHookA.setOnClickListener(listener);
        mFishHookB.setOnClickListener(listener);
        mLedOnOffBtn.setOnClickListener(listener);
        mMapNormalCb.setOnClickListener(listener);
        mMapSatelliteCb.setOnClickListener(listener);

        // Only 1 and 0 pick a drawable; any other value leaves the button with the background from
        // the layout.
        nLedState = FishService.getOb().getLedState();
        if(nLedState == 1){
            mLedOnOffBtn.setBackgroundResource(R.drawable.on);
        }
        else if(nLedState == 0){
            mLedOnOffBtn.setBackgroundResource(R.drawable.off);
        }

        updateMapStyleUI();
    }
    public void unLoad(){

    }
    /**
     * Time of the last accepted bait or hook tap; it is shared by all four buttons, so a tap on
     * any of them within 500 ms of the previous accepted one is refused with a wait toast.
     */
    private long nClickTime;
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.equals(mBaitA)){
                // Example: an accepted tap at t=1000 ms sets nClickTime, so a tap on any of the
                // four at t=1300 ms (300 < 500) only shows the toast, while one at t=1600 ms goes
                // through.
                if((System.currentTimeMillis()-nClickTime)<500){
                    String str = LanguageMg.getOb().getResources().getString(R.string.ship_wait);
                    Toast.makeText(ContextUtil.getContext(),str,Toast.LENGTH_SHORT).show();
                    return;
                }
                // The bit order must match the RESET handler, which maps bit 0 back to
                // updatePeView(1,1).
                index |=1;
                // Removing the pending RESET before posting a new one keeps a single timer, so
                // buttons tapped earlier stay disabled until five seconds after the latest tap and
                // are then all re-enabled together.
                mHandler.removeMessages(RESET);
                mHandler.sendEmptyMessageDelayed(RESET,5*1000);
                nClickTime = System.currentTimeMillis();
                FishService.getOb().extendCmd(Define.SHIP_EXT_EAR_ONE);
                // State 0 greys the button and disables it, so it takes no more taps until RESET.
                updatePeView(0,1);
            }
            else if(v.equals(mBaitB)){
                if((System.currentTimeMillis()-nClickTime)<500){
                    String str = LanguageMg.getOb().getResources().getString(R.string.ship_wait);
                    Toast.makeText(ContextUtil.getContext(),str,Toast.LENGTH_SHORT).show();
                    return;
                }
                index |=2;
                mHandler.removeMessages(RESET);
                mHandler.sendEmptyMessageDelayed(RESET,5*1000);
                nClickTime = System.currentTimeMillis();
                FishService.getOb().extendCmd(Define.SHIP_EXT_EAR_TWO);
                updatePeView(0,2);
            }
            else if(v.equals(mFishHookA)){
                if((System.currentTimeMillis()-nClickTime)<500){
                    String str = LanguageMg.getOb().getResources().getString(R.string.ship_wait);
                    Toast.makeText(ContextUtil.getContext(),str,Toast.LENGTH_SHORT).show();
                    return;
                }
                index |=4;
                mHandler.removeMessages(RESET);
                mHandler.sendEmptyMessageDelayed(RESET,5*1000);
                nClickTime = System.currentTimeMillis();
                FishService.getOb().extendCmd(Define.SHIP_EXT_HOOK_ONE);
                updatePgView(0,1);
            }
            else if(v.equals(mFishHookB)){
                if((System.currentTimeMillis()-nClickTime)<500){
                    String str = LanguageMg.getOb().getResources().getString(R.string.ship_wait);
                    Toast.makeText(ContextUtil.getContext(),str,Toast.LENGTH_SHORT).show();
                    return;
                }
                index |=8;
                mHandler.removeMessages(RESET);
                mHandler.sendEmptyMessageDelayed(RESET,5*1000);
                nClickTime = System.currentTimeMillis();
                FishService.getOb().extendCmd(Define.SHIP_EXT_HOOK_TWO);
                updatePgView(0,2);
            }
            else if(v.equals(mMapNormalCb)){
                setMapStyle(1);
            }
            else if(v.equals(mMapSatelliteCb)){
                setMapStyle(2);
            }
            else if(v.equals(mLedOnOffBtn)){
                // Flips between 1 and 0 and swaps the drawable to match; any other value is left
                // as it is but is still passed to NDK.ledState.
                if(nLedState == 1){
                    nLedState = 0;
                    mLedOnOffBtn.setBackgroundResource(R.drawable.off);
                }
                else if(nLedState ==0){
                    nLedState = 1;
                    mLedOnOffBtn.setBackgroundResource(R.drawable.on);
                }
                NDK.ledState(nLedState);
            }
        }
    };

    /**
     * LED state as last read from FishService in loadView or set by the toggle; 1 is shown as on
     * and 0 as off.
     */
    private int nLedState;
    /**
     * Created without a Looper argument, so it handles messages on the thread that builds this
     * view, which must have a Looper; the button updates then run on that thread.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == RESET){
                // Example: index 5 (binary 0101, bait A and hook A tapped) re-enables mBaitA and
                // mFishHookA and leaves mBaitB and mFishHookB as they are.
                if(((index >>0)&0x01) == 1)
                    updatePeView(1,1);
                if(((index >>1)&0x01) == 1)
                    updatePeView(1,2);
                if(((index >>2)&0x01) == 1)
                    updatePgView(1,1);
                if(((index >>3)&0x01) == 1)
                    updatePgView(1,2);
                index =0;
            }
        }
    };

    /**
     * The index parameter hides the field of the same name: 1 selects button A and any other value
     * selects button B. State 1 enables the button with a grey background and white text, and any
     * other state disables it with black text.
     */
    private void updatePeView(int state,int index){
        if(index == 1){
            if(state == 1){
                mBaitA.setBackgroundResource(R.drawable.c_gray);
                mBaitA.setTextColor(Color.WHITE);
                mBaitA.setEnabled(true);
            }
            else{
                mBaitA.setBackgroundResource(R.drawable.c_nil_gray);
                mBaitA.setTextColor(Color.BLACK);
                mBaitA.setEnabled(false);
            }
        }
        if(index != 1){
            if(state == 1){
                mBaitB.setBackgroundResource(R.drawable.c_gray);
                mBaitB.setTextColor(Color.WHITE);
                mBaitB.setEnabled(true);
            }
            else{
                mBaitB.setBackgroundResource(R.drawable.c_nil_gray);
                mBaitB.setTextColor(Color.BLACK);
                mBaitB.setEnabled(false);
            }
        }
    }
    /**
     * Same mapping as updatePeView, for the hook buttons.
     */
    private void updatePgView(int state,int index){
        if(index == 1){
            if(state == 1){
                mFishHookA.setBackgroundResource(R.drawable.c_gray);
                mFishHookA.setTextColor(Color.WHITE);
                mFishHookA.setEnabled(true);
            }
            else{
                mFishHookA.setBackgroundResource(R.drawable.c_nil_gray);
                mFishHookA.setTextColor(Color.BLACK);
                mFishHookA.setEnabled(false);
            }
        }
        if(index != 1){
            if(state == 1){
                mFishHookB.setBackgroundResource(R.drawable.c_gray);
                mFishHookB.setTextColor(Color.WHITE);
                mFishHookB.setEnabled(true);
            }
            else{
                mFishHookB.setBackgroundResource(R.drawable.c_nil_gray);
                mFishHookB.setTextColor(Color.BLACK);
                mFishHookB.setEnabled(false);
            }
        }
    }
    // 1 = normal map, 2 = satellite map
    private void setMapStyle(int style){
        // When the map is the main view, the live map is set to the style of the box tapped.
        if(ConfigInfo.mBigView == EViewType.map){
            // Each branch returns early when its map object is null, which skips both the save and
            // the check box refresh.
            if(ConfigInfo.eMapType == EMapType.baidu){
                TextureMapView mapView = MapManager.getOb().mMapInfo.bd.mView;
                if(mapView == null)
                    return;
                if(style == 2){
                    mapView.getMap().setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                    ConfigInfo.nMapModel = 2;
                }
                else if(style == 1){
                    mapView.getMap().setMapType(BaiduMap.MAP_TYPE_NORMAL);
                    ConfigInfo.nMapModel = 1;
                }
            }
            else{
                if(MapManager.getOb().mMapInfo.gl.mMap == null)
                    return ;
                if(style == 2){
                    MapManager.getOb().mMapInfo.gl.mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    ConfigInfo.nMapModel = 2;
                }
                else if(style == 1){
                    MapManager.getOb().mMapInfo.gl.mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    ConfigInfo.nMapModel = 1;
                }
            }
        }
        else{
            if(ConfigInfo.eMapType == EMapType.baidu){
                if(style == 1){
                    ConfigInfo.nMapModel = 1;
                }
                else if(style ==2){
                    ConfigInfo.nMapModel = 2;
                }
            }
            else{
                if(style == 1){
                    ConfigInfo.nMapModel = 1;
                }
                else if(style ==2){
                    ConfigInfo.nMapModel = 2;
                }
            }
        }

        // Saved even when style was neither 1 nor 2, in which case the earlier nMapModel is
        // written back unchanged.
        SharePreference.getOb().setIntConfig("map_style", ConfigInfo.nMapModel);
        // Needed because a CheckBox toggles itself when tapped: tapping the box that is already
        // checked would leave it unchecked without this refresh.
        updateMapStyleUI();
    }
    /**
     * Keeps the two boxes mutually exclusive according to ConfigInfo.nMapModel; any value other
     * than 1 or 2 leaves both boxes as they are.
     */
    private void updateMapStyleUI(){
        if(ConfigInfo.nMapModel ==1){
            mMapSatelliteCb.setChecked(false);
            mMapNormalCb.setChecked(true);
        }
        else if(ConfigInfo.nMapModel ==2){
            mMapSatelliteCb.setChecked(true);
            mMapNormalCb.setChecked(false);
        }
    }
}
