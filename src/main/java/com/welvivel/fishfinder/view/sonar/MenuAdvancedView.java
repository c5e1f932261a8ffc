/*
 * Builds the advanced page of the sonar menu, with controls for background colour, noise filter,
 * surface clarity, bottom lock, keel offset, language, password and authorization. loadView
 * inflates the layout and binds every control to one shared click listener or one seek-bar
 * listener. It then calls loadData, which reads each current setting through NDK.menuOption with
 * first argument 2 and paints the controls. A user action writes the new value with first argument
 * 4 and the same option id, then repaints that group. All labels come from the Resources held in
 * re, and a language change repaints the whole page by running loadData again.
 */
package com.welvivel.fishfinder.view.sonar;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.dialog.AuthorizationDialog;
import com.welvivel.fishfinder.dialog.MasterSettingDialog;
import com.welvivel.fishfinder.dialog.SonarMenuDialog;
import com.welvivel.fishfinder.enums.EConnType;
import com.welvivel.fishfinder.enums.EDevType;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.ndk.NDK;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.view.PSeekBar;

import java.util.ArrayList;

/**
 * Fills the ScrollView and LinearLayout handed to loadView, and reports back to the hosting menu
 * dialog through iChange.
 */
public class MenuAdvancedView extends IMenuView {
    private View sView;
    private ScrollView mRootLayout;
    private ImageButton mBottomLockBtn;
    private TextView mBottomLockHint,mLanView,mLanHint,mUpdatePwd;
    private ImageButton mLanPreBtn,mLanNextBtn;
    /**
     * Position of the current language in mLanLists. The same position is sent to the device and
     * to LanguageMg.updateResources, so it only matches the right language while mLanLists keeps
     * its order.
     */
    private int nLanIndex = 0;
    private PSeekBar mKeelOffsetSeekBar;
    private TextView  mKeelOffSetHint;

    private TextView mWhiteView,mBlueView,mBlueBView,mGrayView,mSonarHint;
    private TextView mFilterOffView,mFilterLowView,mFilterMiddleView,mFilterHighView,mFilterHint;
    private TextView mSurfaceOffView,mSurfaceLowView,mSurfaceMiddleView,mSurfaceHighView,mSurfaceHint;

    /**
     * Callback into the hosting menu dialog. It stays null until setDataChange is called, and
     * every use checks for null, so the page still works without a host.
     */
    private SonarMenuDialog.IDataChange iChange;
    private TextView mAuthBtn;
    private AuthorizationDialog mAuthorizationDialog;

    /**
     * Opens a new authorization dialog unless the one this page opened last is still showing, then
     * calls iChange.onClose if a host is set.
     */
    private void showAuthDialog(){
        if(mAuthorizationDialog != null && mAuthorizationDialog.isShowing())
            return;
        // A new dialog is created each time. The old reference is replaced only after the
        // isShowing check, so a dismissed dialog is never shown again.
        mAuthorizationDialog = new AuthorizationDialog( ContextUtil.getCurrentActivity());
        mAuthorizationDialog.showDialog();
        mAuthorizationDialog.setCanceledOnTouchOutside(false);
        if(iChange != null){
            iChange.onClose();
        }
    }
    private MasterSettingDialog mSettingDialog;
    /**
     * Uses the same guard and host notification as showAuthDialog. It is only reached from the
     * password label when this device is the master and the connection is not demo.
     */
    private void showPwdDialog(){

        if ( mSettingDialog != null && mSettingDialog.isShowing()) {
            return;
        }
        mSettingDialog = new MasterSettingDialog(ContextUtil.getCurrentActivity(),2);
        mSettingDialog.showDialog();
if(iChange != null){
    iChange.onClose();
}

    }
    /**
     * One listener serves every clickable control on the page. It matches the clicked view against
     * the bound fields with equals and does nothing for any other view.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each colour button writes its value and then repaints with that same value. The
            // values follow the switch in updateBgModel, so the second blue button sends 3 and
            // gray sends 2, which is not the order the fields are declared in.
            if(v.equals(mWhiteView)){
                NDK.menuOption(4, 15, 0);
                updateBgModel(0);
            }else if(v.equals(mBlueView)){
                NDK.menuOption(4, 15, 1);
                updateBgModel(1);
            }else if(v.equals(mBlueBView)){
                NDK.menuOption(4, 15, 3);
                updateBgModel(3);
            }else if(v.equals(mGrayView)){
                NDK.menuOption(4, 15, 2);
                updateBgModel(2);
            }else if(v.equals(mFilterOffView)){
                NDK.menuOption(4, 17, 0);
                updateFilter(0);
            }else if(v.equals(mFilterLowView)){
                NDK.menuOption(4, 17, 1);
                updateFilter(1);
            }else if(v.equals(mFilterMiddleView)){
                NDK.menuOption(4, 17, 2);
                updateFilter(2);
            }else if(v.equals(mFilterHighView)){
                NDK.menuOption(4, 17, 3);
                updateFilter(3);
            }else if(v.equals(mSurfaceOffView)){
                updateSurface(0);
                NDK.menuOption(4, 16, 0);
            }else if(v.equals(mSurfaceLowView)){

                updateSurface(1);
                NDK.menuOption(4, 16, 1);
            }else if(v.equals(mSurfaceMiddleView)){

                updateSurface(2);
                NDK.menuOption(4, 16, 2);
            }else if(v.equals(mSurfaceHighView)){

                updateSurface(3);
                NDK.menuOption(4, 16, 3);
            }else if(v.equals(mBottomLockBtn)){
                int nValue = 1;
                int lockValue = NDK.menuOption(2, 21, 0);
                nValue = lockValue == 0 ? 1 : 0;
                NDK.menuOption(4, 21, nValue);
                updatebottomLock(nValue);
            }else if(v.equals(mLanPreBtn)){
                updateLan(nLanIndex-1);
            }else if(v.equals(mLanNextBtn)){
                updateLan(nLanIndex+1);
            }else if(v.equals(mUpdatePwd)){
                // Password change is refused with a toast when this device is not the master or
                // the connection is demo. This is the same condition that disables the
                // surface-clarity buttons.
                if(ConfigInfo.isMasterDevice == 0 || ConfigInfo.eConnType == EConnType.demo){
                    String msg = LanguageMg.getOb().getResources().getString(R.string.not_the_master);
                    Toast.makeText(ContextUtil.getContext(),msg,Toast.LENGTH_SHORT).show();
                }else {
                    showPwdDialog();
                }
            }else if(v.equals(mAuthBtn)){
                showAuthDialog();
            }
        }
    };
    /**
     * Listens to the keel offset bar, whose progress is an index into mKeelOffSetLists, not a
     * distance.
     */
    PSeekBar.OnSeekBarChangeListener changeListener = new PSeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(PSeekBar seekBar, int progress) {
            // Asks the ScrollView and its parents not to intercept the current gesture, so a drag
            // on the bar is not taken over by page scrolling.
            mRootLayout.requestDisallowInterceptTouchEvent(true);
            if(seekBar.equals(mKeelOffsetSeekBar)){
                // While dragging only the label changes. The value reaches the device once, in
                // onStopTrackingTouch.
                mKeelOffsetSeekBar.showText(mKeelOffSetLists.get(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(PSeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(PSeekBar seekBar, int progress) {
            if(seekBar.equals(mKeelOffsetSeekBar)){
                // Writes the final index as the keel offset. In metres, for example, index 0 is
                // -3.0 and index 30 is the off entry.
                NDK.menuOption(4, 14, progress);
                mKeelOffsetSeekBar.showText(mKeelOffSetLists.get(progress));
            }
            mRootLayout.requestDisallowInterceptTouchEvent(true);
        }
    };

    /**
     * Rebuilt by getKeelOffsetOptions on every loadData, because its labels depend on both the
     * unit and the language.
     */
    private ArrayList<String> mKeelOffSetLists = null;
    private ArrayList<String> mTempList;
    private ArrayList<String> mLanLists = null;
    @Override
    public void loadView(Context context, ScrollView scrollView, LinearLayout layout, int nWidth, int nHeight) {
        // Inflated without a parent and measured with an unspecified spec (0, 0), so its natural
        // content height can be read before it is added with an explicit size.
        sView = LayoutInflater.from(context).inflate(R.layout.sonar_menu_advanced,null);
        layout.removeAllViews();
        sView.measure(0, 0);
        // The page is added at its measured height plus 50 px in landscape, or plus 100 px when
        // the screen is taller than it is wide.
        int pix = 50;
        int h = sView.getMeasuredHeight();
        if(ContextUtil.getWidth() < ContextUtil.getHeight()){
            pix = 100;
            pix+=h;//竖屏多加一点高度显示
            layout.addView(sView,nWidth,pix);
        }else {
            pix+=h;
            layout.addView(sView,nWidth,pix);
        }
        // The ScrollView is kept only so the seek-bar listener can block its touch interception.
        mRootLayout = scrollView;
        mBottomLockBtn = (ImageButton) sView.findViewById(R.id.bottom_lock_btn);
        mBottomLockHint = (TextView) sView.findViewById(R.id.bottom_lock_hint);

        mLanView = (TextView) sView.findViewById(R.id.lan_txt);
        mLanHint = (TextView) sView.findViewById(R.id.lan_hint);
        mLanPreBtn =(ImageButton) sView.findViewById(R.id.lan_pre_btn);
        mLanNextBtn = (ImageButton) sView.findViewById(R.id.lan_next_btn);
        mUpdatePwd = (TextView) sView.findViewById(R.id.update_pwd_txt);

        mKeelOffsetSeekBar = sView.findViewById(R.id.keel_offset_seekbar);
        // Keel offset can be changed only on the TBOX device type. On other types the bar still
        // shows the stored value but is disabled.
        if (ConfigInfo.nDeviceType == EDevType.TBOX)
            mKeelOffsetSeekBar.setEnabled(true);
        else
            mKeelOffsetSeekBar.setEnabled(false);
        mKeelOffSetHint = (TextView) sView.findViewById(R.id.keel_offset_hint);

        mKeelOffsetSeekBar.setOnSeekBarChangeListener(changeListener);

        mBottomLockBtn.setOnClickListener(listener);

        mLanPreBtn.setOnClickListener(listener);
        mLanNextBtn.setOnClickListener(listener);

        mSonarHint = (TextView) sView.findViewById(R.id.sonar_model_hint);
        mWhiteView = (TextView) sView.findViewById(R.id.white_txt);
        mBlueView = (TextView) sView.findViewById(R.id.blue_txt);
        mBlueBView = (TextView) sView.findViewById(R.id.blue_b_txt);
        mGrayView = (TextView) sView.findViewById(R.id.gray_txt);
        mWhiteView.setOnClickListener(listener);
        mBlueView.setOnClickListener(listener);
        mBlueBView.setOnClickListener(listener);
        mGrayView.setOnClickListener(listener);

        mFilterHint = (TextView) sView.findViewById(R.id.filter_hint);
        mSurfaceHint = (TextView) sView.findViewById(R.id.surface_hint);
        mFilterOffView = (TextView) sView.findViewById(R.id.filter_off_txt);
        mFilterLowView = (TextView) sView.findViewById(R.id.filter_low_txt);
        mFilterMiddleView = (TextView) sView.findViewById(R.id.filter_middle_txt);
        mFilterHighView = (TextView) sView.findViewById(R.id.filter_high_txt);
        mFilterOffView.setOnClickListener(listener);
        mFilterLowView.setOnClickListener(listener);
        mFilterMiddleView.setOnClickListener(listener);
        mFilterHighView.setOnClickListener(listener);
        mSurfaceOffView = (TextView) sView.findViewById(R.id.surface_off_txt);
        mSurfaceLowView = (TextView) sView.findViewById(R.id.surface_low_txt);
        mSurfaceMiddleView = (TextView) sView.findViewById(R.id.surface_middle_txt);
        mSurfaceHighView = (TextView) sView.findViewById(R.id.surface_high_txt);
        mSurfaceOffView.setOnClickListener(listener);
        mSurfaceLowView.setOnClickListener(listener);
        mSurfaceMiddleView.setOnClickListener(listener);
        mSurfaceHighView.setOnClickListener(listener);

        mUpdatePwd.setOnClickListener(listener);

        mAuthBtn = sView.findViewById(R.id.auth_user);
        mAuthBtn.setOnClickListener(listener);
        // Must run after all views are found, because loadData writes to every one of them.
        loadData();
    }

    public void setDataChange(SonarMenuDialog.IDataChange iChange){
        this.iChange = iChange;
    }

    /**
     * Resources of the current language. Every update method reads its labels from here, so
     * loadData must run before any of them, and loadView makes sure it does.
     */
    private Resources re ;
    private void loadData(){
        // Fetched again on every call, so after updateLan the strings of the new language are
        // used.
        re = LanguageMg.getOb().getResources();
        int value = NDK.menuOption(2, 15, 0);
        updateBgModel(value);

        value = NDK.menuOption(2, 17, 0);
        updateFilter(value);
        value = NDK.menuOption(2, 21, 0);
        updatebottomLock(value);
        value = NDK.menuOption(2, 16, 0);
        updateSurface(value);
        mKeelOffSetHint.setText(re.getString(R.string.switcher_keel_offset));
        value = NDK.menuOption(2, 14, 0);
        // The list is rebuilt before the bounds check below, because its length depends on the
        // unit setting.
        getKeelOffsetOptions();
        // A stored index past the end leaves the seek bar unconfigured. A negative index is
        // clamped to the first entry.
        if(value < mKeelOffSetLists.size()){
            value = value < 0 ? 0 : value;
            mKeelOffsetSeekBar.setMaxValue(mKeelOffSetLists.size()-1);
            mKeelOffsetSeekBar.setProgress(value);
            mKeelOffsetSeekBar.showText(mKeelOffSetLists.get(value));
        }
        mLanHint.setText(re.getString(R.string.switcher_language));
        // The index is read from the device and overwrites the field. updateLan relies on this
        // re-read after it writes the new value.
        nLanIndex = NDK.menuOption(2, 18, 0);
        getLanguageOptions();
        if(nLanIndex < mLanLists.size()){
            mLanView.setText(mLanLists.get(nLanIndex));
        }
        mUpdatePwd.setText(re.getString(R.string.update_pwd));
        mAuthBtn.setText(re.getString(R.string.auth_user));
    }
    /**
     * Switches language in a fixed order: write the index, swap the resource set, reload every
     * label, then notify the host. updateResources must come before loadData so that re and the
     * rebuilt lists use the new language.
     */
    private void updateLan(int nIndex){
        if(nIndex < 0 || nIndex >= mLanLists.size())
            return;
        NDK.menuOption(4,18,nIndex);
        LanguageMg.getOb().updateResources(nIndex);
        nLanIndex = nIndex;
        loadData();
        if(iChange != null)
            iChange.onChange();
        Log.i("sonar","updateLan nLanIndex = "+nLanIndex);
    }

    /**
     * White, blue background, blue background B, grayscale
     * @param value
     */
    private void updateBgModel(int value){
        // Every button is reset to gray and relabelled first, so a value outside 0 to 3 leaves
        // none highlighted. The relabelling here is also what refreshes the text after a language
        // change.
        mWhiteView.setBackgroundResource(R.drawable.fish_switch_gray);
        mBlueView.setBackgroundResource(R.drawable.fish_switch_gray);
        mBlueBView.setBackgroundResource(R.drawable.fish_switch_gray);
        mGrayView.setBackgroundResource(R.drawable.fish_switch_gray);
        mWhiteView.setText(re.getString(R.string.snmnu_white));
        mBlueView.setText(re.getString(R.string.snmnu_blue_bkg));
        mBlueBView.setText(re.getString(R.string.snmnu_blue_bkg_b));
        mGrayView.setText(re.getString(R.string.snmnu_grayscale));
        mSonarHint.setText(re.getString(R.string.switcher_display_color_options));
        switch (value){
            case 0:
                mWhiteView.setBackgroundResource(R.drawable.fish_switch_blue);
                break;
            case 1:
                mBlueView.setBackgroundResource(R.drawable.fish_switch_blue);
                break;
            case 2:
                mGrayView.setBackgroundResource(R.drawable.fish_switch_blue);
                break;
            case 3:
                mBlueBView.setBackgroundResource(R.drawable.fish_switch_blue);
                break;
        }
    }

    /**
     * Off,Low,Medium,High
     * @param value
     */
    private void updateFilter(int value){
        // Follows the same reset, relabel and highlight pattern as updateBgModel. Here values 0 to
        // 3 map to the buttons in the order they are declared.
        mFilterOffView.setBackgroundResource(R.drawable.fish_switch_gray);
        mFilterLowView.setBackgroundResource(R.drawable.fish_switch_gray);
        mFilterMiddleView.setBackgroundResource(R.drawable.fish_switch_gray);
        mFilterHighView.setBackgroundResource(R.drawable.fish_switch_gray);


        mFilterHint.setText(re.getString(R.string.switcher_noise_filter));
        mFilterOffView.setText(re.getString(R.string.snmnu_off39));
        mFilterLowView.setText(re.getString(R.string.snmnu_low));
        mFilterMiddleView.setText(re.getString(R.string.snmnu_medium41));
        mFilterHighView.setText(re.getString(R.string.snmnu_high));

        switch (value){
            case 0:
                mFilterOffView.setBackgroundResource(R.drawable.fish_switch_blue);
                break;
            case 1:
                mFilterLowView.setBackgroundResource(R.drawable.fish_switch_blue);
                break;
            case 2:
                mFilterMiddleView.setBackgroundResource(R.drawable.fish_switch_blue);
                break;
            case 3:
                mFilterHighView.setBackgroundResource(R.drawable.fish_switch_blue);
                break;
        }
    }


    /**Off,Low,Medium,High
     * @param value
     */
    private void updateSurface(int value){
        // The buttons are disabled for a non-master device or a demo connection, but the stored
        // value is still highlighted.
        boolean nEnable = ConfigInfo.isMasterDevice != 0 && ConfigInfo.eConnType != EConnType.demo;
        mSurfaceOffView.setEnabled(nEnable);
        mSurfaceLowView.setEnabled(nEnable);
        mSurfaceMiddleView.setEnabled(nEnable);
        mSurfaceHighView.setEnabled(nEnable);
        mSurfaceOffView.setBackgroundResource(R.drawable.fish_switch_gray);
        mSurfaceLowView.setBackgroundResource(R.drawable.fish_switch_gray);
        mSurfaceMiddleView.setBackgroundResource(R.drawable.fish_switch_gray);
        mSurfaceHighView.setBackgroundResource(R.drawable.fish_switch_gray);

        mSurfaceHint.setText(re.getString(R.string.switcher_surface_clarity));
        mSurfaceOffView.setText(re.getString(R.string.snmnu_off39));
        mSurfaceLowView.setText(re.getString(R.string.snmnu_low));
        mSurfaceMiddleView.setText(re.getString(R.string.snmnu_medium41));
        mSurfaceHighView.setText(re.getString(R.string.snmnu_high));
        switch (value){
            case 0:
                mSurfaceOffView.setBackgroundResource(R.drawable.fish_switch_blue);
                break;
            case 1:
                mSurfaceLowView.setBackgroundResource(R.drawable.fish_switch_blue);
                break;
            case 2:
                mSurfaceMiddleView.setBackgroundResource(R.drawable.fish_switch_blue);
                break;
            case 3:
                mSurfaceHighView.setBackgroundResource(R.drawable.fish_switch_blue);
                break;
        }
    }

private void updatebottomLock(int value){
    // Any nonzero value shows the on image.
    mBottomLockHint.setText(re.getString(R.string.switcher_bottom_lock));
    if(value == 0){
        mBottomLockBtn.setImageResource(R.drawable.off);
    }else{
        mBottomLockBtn.setImageResource(R.drawable.on);
    }
}
    protected  void getKeelOffsetOptions(){
        // A unit code below 2 builds the metre list. A code of 2 or more builds the feet list.
        int nUnit = NDK.menuOption(2,7,0);
        int nUnits = nUnit < 2 ? 0 : 1;//m or ft
        if(mKeelOffSetLists == null){
            mKeelOffSetLists = new ArrayList<>();
        }else{
            mKeelOffSetLists.clear();
        }
        double nValue = 0;
        boolean isMore = true;
        // Feet entries start at -9.0 and add 0.1 until the value passes 9.9, formatted to one
        // decimal with the Ft suffix. In this list index 1 is -8.9Ft and index 90 is the off
        // entry.
        if(nUnits != 0){
            nValue = -9;
            while(isMore){
                // Adding 0.1 repeatedly drifts off exact decimals (feet reaches -0.0), so zero is
                // found by rounding to tenths. Whichever entry rounds to 0 is shown with the off label.
                if(Math.round(nValue * 10) == 0){
                    mKeelOffSetLists.add(re.getString(R.string.off));
                }else{
                    mKeelOffSetLists.add(String.format("%.1f",nValue) + "Ft");
                }
                nValue +=0.1;
                if(nValue > 9.9){
                    isMore = false;
                }
            }
        }else{
            // Metre entries start at -3.0 in steps of 0.1 until the value passes 3. Index 30
            // rounds to zero and gets the off label.
            nValue = -3;
            while(isMore){
                if(Math.round(nValue * 10) == 0){
                    mKeelOffSetLists.add(re.getString(R.string.off));
                }else{
                    mKeelOffSetLists.add(String.format("%.1f",nValue) +"M");
                }
                nValue +=0.1;
                if(nValue > 3){
                    isMore = false;
                }
            }
        }
    }

    private void getTempList(){

        int nUnit = NDK.menuOption(2,7,0);
        int nUnits = nUnit < 2 ? 0 : 1;//C or F
        if(mTempList == null){
            mTempList = new ArrayList<>();
        }else{
            mTempList.clear();
        }
        int nValue = 0;
        boolean isMore = true;
        if(nUnits != 0){
            nValue = -40;
            while(isMore){
                mTempList.add(nValue+"°F");
                nValue +=8;
                if(nValue > 40){
                    isMore = false;
                }
            }
        }else{
            nValue = -5;
            while(isMore){
                mTempList.add(nValue+"°C");
                nValue +=1;
                if(nValue > 5){
                    isMore = false;
                }
            }
        }

    }


    /**
     * The order of the additions sets the index mapping used by updateLan and the device. The list
     * has 23 entries, so valid indices run from 0 to 22.
     */
    private void getLanguageOptions(){
        if(mLanLists == null)
            mLanLists = new ArrayList<>();
        else
            mLanLists.clear();
        mLanLists.add(re.getString(R.string.language_en));
        mLanLists.add(re.getString(R.string.language_zh));
        mLanLists.add(re.getString(R.string.language_ru));
        mLanLists.add(re.getString(R.string.language_fr));
        mLanLists.add(re.getString(R.string.language_de));
        mLanLists.add(re.getString(R.string.language_ja));
        mLanLists.add(re.getString(R.string.language_ko));
        mLanLists.add(re.getString(R.string.language_nl));
        mLanLists.add(re.getString(R.string.language_sv));
        mLanLists.add(re.getString(R.string.language_pl));
        mLanLists.add(re.getString(R.string.language_fi));
        mLanLists.add(re.getString(R.string.language_el));
        mLanLists.add(re.getString(R.string.language_es));
        mLanLists.add(re.getString(R.string.language_it));
        mLanLists.add(re.getString(R.string.language_da));
        mLanLists.add(re.getString(R.string.language_cs));
        mLanLists.add(re.getString(R.string.language_pt));
        mLanLists.add(re.getString(R.string.language_tr));
        mLanLists.add(re.getString(R.string.language_sk));
        mLanLists.add(re.getString(R.string.language_uk));
        mLanLists.add(re.getString(R.string.language_id));
        mLanLists.add(re.getString(R.string.language_ro));
        mLanLists.add(re.getString(R.string.language_hu));
    }

    @Override
    public void unLoad() {

    }
}
