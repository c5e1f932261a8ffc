/*
 * Fills the sonar menu's page with two controls: a switch between the common and scene display
 * models, and a sensitivity slider for the sonar gain. loadView inflates and sizes the page inside
 * the given layout, wires the listeners and calls loadData. loadData sets the texts in the app
 * language and shows the current model and gain. Changes go to ConfigInfo, the settings and NDK,
 * and are then reported to the layout's ISettingListener as "uimodel" or "sensitivity". unLoad
 * detaches that listener.
 */
package com.welvivel.fishfinder.view.sonar;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.enums.ESonarUIModel;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.ndk.NDK;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.tools.SharePreference;
import com.welvivel.fishfinder.view.PSeekBar;

/**
 * Sonar tab of the sonar menu: waterfall / fish view switch ("uimodel") and sensitivity.
 */
public class MenuSonarView extends IMenuView {
    private View sView;
    private ScrollView mRootLayout;
    private TextView mModelHint, mCommonView, mSceneView, mSensitivityHint;
    private PSeekBar mSensitivitySeekBar;
    /**
     * Set by the owning layout; null after unLoad, when changes are no longer reported.
     */
    private SonarLayout.ISettingListener mListener;
    private Resources re;

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(mCommonView)) {
                setModel(ESonarUIModel.common);
            } else if (v.equals(mSceneView)) {
                setModel(ESonarUIModel.scene);
            }
        }
    };

    PSeekBar.OnSeekBarChangeListener changeListener = new PSeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(PSeekBar seekBar, int progress) {
            // 拖动时不让ScrollView抢走事件
            mRootLayout.requestDisallowInterceptTouchEvent(true);
            if (seekBar.equals(mSensitivitySeekBar)) {
                // Only updates the label while dragging; the gain is sent on release.
                mSensitivitySeekBar.showText((progress + 1) + "%");
            }
        }

        @Override
        public void onStartTrackingTouch(PSeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(PSeekBar seekBar, int progress) {
            if (seekBar.equals(mSensitivitySeekBar)) {
                // Gain 0..99 is shown as 1..100%.
                NDK.setSonarGain(progress);
                // Reads the gain back from NDK so the label shows the value it kept; progress 49,
                // for example, shows 50%.
                mSensitivitySeekBar.showText((NDK.getSonarGain() + 1) + "%");
                if (mListener != null) {
                    mListener.onChange("sensitivity");
                }
            }
            // Lets the ScrollView scroll again once the drag ends.
            mRootLayout.requestDisallowInterceptTouchEvent(false);
        }
    };

    @Override
    public void loadView(Context context, ScrollView scrollView, LinearLayout layout, int nWidth, int nHeight) {
        sView = LayoutInflater.from(context).inflate(R.layout.sonar_menu_sonar, null);
        layout.removeAllViews();
        // Measuring with 0, 0 (unspecified) gives the page's natural height, which is then used as
        // its height in the layout.
        sView.measure(0, 0);
        int h = sView.getMeasuredHeight();
        if (ContextUtil.getWidth() < ContextUtil.getHeight()) {
            layout.addView(sView, nWidth, h + 100);//竖屏多加一点高度
        } else {
            layout.addView(sView, nWidth, h);
        }
        // Kept so that scrolling can be blocked during slider drags.
        mRootLayout = scrollView;

        mModelHint = (TextView) sView.findViewById(R.id.ui_model_hint);
        mCommonView = (TextView) sView.findViewById(R.id.model_common_txt);
        mSceneView = (TextView) sView.findViewById(R.id.model_scene_txt);
        mSensitivityHint = (TextView) sView.findViewById(R.id.sensitivity_hint);
        mSensitivitySeekBar = (PSeekBar) sView.findViewById(R.id.sensitivity_seekbar);

        mCommonView.setOnClickListener(listener);
        mSceneView.setOnClickListener(listener);
        mSensitivitySeekBar.setOnSeekBarChangeListener(changeListener);
        // The upper bound matches the gain range, because loadData sets the progress straight from
        // NDK.getSonarGain.
        mSensitivitySeekBar.setMaxValue(99);

        loadData();
    }

    public void setISettingListener(SonarLayout.ISettingListener l) {
        mListener = l;
    }

    private void loadData() {
        // Fetched on each load, so the texts follow a language change.
        re = LanguageMg.getOb().getResources();
        mModelHint.setText(re.getString(R.string.menu_sonar_model_hint));
        mCommonView.setText(re.getString(R.string.menu_sonar_model_common));
        mSceneView.setText(re.getString(R.string.menu_sonar_model_scene));
        mSensitivityHint.setText(re.getString(R.string.menu_sonar_sensitivity_hint));
        updateModel();

        int nGain = NDK.getSonarGain();
        mSensitivitySeekBar.setProgress(nGain);
        mSensitivitySeekBar.showText((nGain + 1) + "%");
    }

    /**
     * Same as SonarBTLayout's scene/sonar buttons: keep the model, save it, send the scene
     * defaults, then tell the layout ("uimodel") so it swaps SonarView and FishIconView.
     */
    private void setModel(ESonarUIModel model) {
        if (ConfigInfo.eSonarUIModel == model) {
            // Choosing the current model does nothing: no save, no defaults and no notice.
            return;
        }
        ConfigInfo.eSonarUIModel = model;
        SharePreference.getOb().setIntConfig("sonar_ui_model", model.getValue());
        if (model == ESonarUIModel.scene) {
            // 场景的默认值依据UI
            NDK.menuOption(4, 10, 3);
            NDK.menuOption(4, 4, 2);
        }
        // The switch is updated before the layout is told.
        updateModel();
        if (mListener != null) {
            mListener.onChange("uimodel");
        }
    }

    private void updateModel() {
        // Both are reset to gray first, so exactly one option ends up blue.
        mCommonView.setBackgroundResource(R.drawable.fish_switch_gray);
        mSceneView.setBackgroundResource(R.drawable.fish_switch_gray);
        if (ConfigInfo.eSonarUIModel == ESonarUIModel.scene) {
            mSceneView.setBackgroundResource(R.drawable.fish_switch_blue);
        } else {
            mCommonView.setBackgroundResource(R.drawable.fish_switch_blue);
        }
    }

    @Override
    public void unLoad() {
        // 页面换掉后不再通知布局
        mListener = null;
    }
}
