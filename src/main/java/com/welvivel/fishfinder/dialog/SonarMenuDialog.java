/*
 * Builds a three-tab menu dialog for the sonar screen. One inflated layout holds sonar, setup and
 * advanced tags, a close button and a container, and each tag loads its menu view into that
 * container. Construction sizes the dialog from the screen, loads the sonar tab and marks it
 * current. showDialog then stores the caller's settings listener, passes it to the sonar view and
 * applies the computed size to the window before showing it. The current tab number (1 sonar, 2
 * setup, 3 advanced) is shared by the click handler and updateView, which highlights that tab.
 */
package com.welvivel.fishfinder.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.view.sonar.MenuAdvancedView;
import com.welvivel.fishfinder.view.sonar.MenuSettingView;
import com.welvivel.fishfinder.view.sonar.MenuSonarView;
import com.welvivel.fishfinder.view.sonar.SonarLayout;

public class SonarMenuDialog extends Dialog {
    private Window window;
    private View mView;
    private ScrollView mRootLayout;
    private TextView mSonarTag, mSettingTag, mAdvText;
    private RelativeLayout mAdvTag;
    private ImageButton mCloseBtn;
    private LinearLayout mLayout;
    private Resources re;

    private MenuSonarView mSonarView;
    private MenuSettingView mSettingView;
    private MenuAdvancedView mAdvancedView;
    /**
     * nViewType is the tab on show (1 sonar, 2 setup, 3 advanced). nWidth and nHeigth are the
     * dialog size in pixels. They are computed once in initView and reused for the window and for
     * every tab's loadView.
     */
    private int nViewType, nWidth, nHeigth;


    /**
     * Stays null until showDialog sets it, so the sonar view loaded during construction is first
     * given null and is re-bound when the dialog is shown.
     */
    private SonarLayout.ISettingListener mListener;


    /**
     * Passed to the advanced view so it can ask the dialog to refresh the tag highlight or to
     * close.
     */
    public interface IDataChange {
        void onChange();
        void onClose();
    }

    public SonarMenuDialog(Context context) {
        super(context, R.style.dialog_style);
        initView();
    }

    private void initView() {
        mView = LayoutInflater.from(getContext()).inflate(R.layout.sonar_menu_view, null);

        mSonarTag = mView.findViewById(R.id.sonar_tag);
        mSettingTag = mView.findViewById(R.id.setting_tag);
        mAdvTag = mView.findViewById(R.id.advanced_tag);
        mAdvText = mView.findViewById(R.id.advanced_txt);
        mCloseBtn = mView.findViewById(R.id.close_btn);
        mLayout = mView.findViewById(R.id.view_layout);
        mRootLayout = mView.findViewById(R.id.menu_layout);

        mSonarTag.setOnClickListener(listener);
        mSettingTag.setOnClickListener(listener);
        mAdvTag.setOnClickListener(listener);
        mCloseBtn.setOnClickListener(listener);

        mSonarTag.setText(LanguageMg.getOb().getString(R.string.menu_item_sonar));
        mSettingTag.setText(LanguageMg.getOb().getString(R.string.menu_item_setup));
        mAdvText.setText(LanguageMg.getOb().getString(R.string.menu_item_advanced));

        // Portrait screens get nine tenths of the width and 3/4 of the height; landscape screens
        // get 11/15 of the width and 4/5 of the height, with integer division. For example,
        // 1080x1920 portrait gives 1080-108=972 by 1440, and 1920x1080 landscape gives 1408 by
        // 864.
        if(ContextUtil.getWidth() < ContextUtil.getHeight()) {
            nWidth = ContextUtil.getWidth() - ContextUtil.getWidth() / 10;
            nHeigth = ContextUtil.getHeight() * 3 / 4;
        } else {
            nWidth = ContextUtil.getWidth() * 11 / 15;
            nHeigth = ContextUtil.getHeight() * 4 / 5;
        }

        mSonarView = new MenuSonarView();
        mSonarView.loadView(getContext(), mRootLayout, mLayout, nWidth, nHeigth);

        mSonarView.setISettingListener(mListener);

        // Marks sonar as current, so a click on the sonar tag is ignored until another tab has
        // been opened.
        nViewType = 1;
        // set custom view to the dialog.
        super.setContentView(mView);
    }

    /**
     * Resets all three tags to the unselected background and black text and re-reads their labels
     * from LanguageMg's resources, so a language change shows. It then gives the selected
     * background and blue text to the tag matching nType. Any value other than 1, 2 or 3 leaves
     * all three unselected.
     */
    private void updateView(int nType) {
        re = LanguageMg.getOb().getResources();

        mSonarTag.setBackgroundResource(R.drawable.sonar_setting_btn_null);
        mSonarTag.setTextColor(Color.BLACK);
        mSonarTag.setText(re.getString(R.string.menu_item_sonar));

        mSettingTag.setBackgroundResource(R.drawable.sonar_setting_btn_null);
        mSettingTag.setTextColor(Color.BLACK);
        mSettingTag.setText(re.getString(R.string.menu_item_setup));

        mAdvTag.setBackgroundResource(R.drawable.sonar_setting_btn_null);
        mAdvText.setTextColor(Color.BLACK);
        mAdvText.setText(re.getString(R.string.menu_item_advanced));

        if(nType == 1) {
            mSonarTag.setBackgroundResource(R.drawable.sonar_setting_btn);
            mSonarTag.setTextColor(Color.argb(255, 13, 173, 222));
        } else if(nType == 2) {
            mSettingTag.setBackgroundResource(R.drawable.sonar_setting_btn);
            mSettingTag.setTextColor(Color.argb(255, 13, 173, 222));
        } else if(nType == 3) {
            mAdvTag.setBackgroundResource(R.drawable.sonar_setting_btn);
            mAdvText.setTextColor(Color.argb(255, 13, 173, 222));
        }
    }

    /**
     * onChange re-applies the highlight for the current tab. onClose goes through closeDialog, the
     * same path as the close button.
     */
    IDataChange iChange = new IDataChange() {
        @Override
        public void onChange() {
            updateView(nViewType);
        }

        @Override
        public void onClose() {
            closeDialog();
        }
    };

    /**
     * Dispatches on the clicked view. A click on the tag already showing returns early, so its
     * view is not reloaded. The setup and advanced views are created on first use and then kept,
     * and every load gets the same root, container and size.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.equals(mCloseBtn)) {
                closeDialog();
            } else if(v.equals(mSonarTag)) {
                if(nViewType == 1) return;
                nViewType = 1;

                mSonarView.loadView(getContext(), mRootLayout, mLayout, nWidth, nHeigth);
                // Re-bound on every reload so the sonar view reports to the listener set by the
                // latest showDialog.
                mSonarView.setISettingListener(mListener);

                updateView(1);
            } else if(v.equals(mSettingTag)) {
                if(nViewType == 2) return;
                nViewType = 2;
                if(mSettingView == null) {
                    mSettingView = new MenuSettingView();
                }
                mSettingView.loadView(getContext(), mRootLayout, mLayout, nWidth, nHeigth);

                updateView(2);
            } else if(v.equals(mAdvTag)) {
                if(nViewType == 3) return;
                nViewType = 3;
                if(mAdvancedView == null) {
                    mAdvancedView = new MenuAdvancedView();
                }
                mAdvancedView.loadView(getContext(), mRootLayout, mLayout, nWidth, nHeigth);
                mAdvancedView.setDataChange(iChange);

                updateView(3);
            }
        }
    };

    /**
     * The listener given here is the one closeDialog later notifies. The window size must be set
     * here because the dialog style alone does not apply nWidth and nHeigth.
     */
    public void showDialog(SonarLayout.ISettingListener listener) {
        mListener = listener;
        if(mSonarView != null) {
            mSonarView.setISettingListener(mListener);
        }
        // 获取窗口的参数
        window = this.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        wl.width = nWidth;
        wl.height = nHeigth;

        // 设置参数到窗口
        window.setAttributes(wl);
        this.show();
    }

    /**
     * Notifies the listener with an empty string and sets SonarLayout.nClickCount to 10, then
     * dismisses. Both the close button and the advanced view's onClose come through here.
     */
    public void closeDialog() {
        if(mListener != null) {
            mListener.onChange("");
        }
        SonarLayout.nClickCount = 10;
        this.dismiss();
    }
}
