/*
 * Keeps the app language separate from the phone's. The constructor takes the saved language id
 * or, if none is saved, the id of the system language, and builds a Resources for that locale. It
 * also loads the saved small-window and display-mode choices into ConfigInfo. Screens read strings
 * through getString or getResources, and updateResources switches the language, saves it and calls
 * the one registered listener.
 */
package com.welvivel.fishfinder.tools;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.welvivel.fishfinder.enums.ESonarUIModel;
import com.welvivel.fishfinder.enums.EViewType;
import com.welvivel.fishfinder.info.ConfigInfo;

import java.util.Locale;

/**
 * The language chosen in the app, kept under language_key. Its index follows the language list
 * of the Advanced menu. Made first at each start, it also reads back the sonar menu's small-window
 * and display-mode choices.
 */
public class LanguageMg {
    private static LanguageMg instance;
    /**
     * The stored id is an index into this list, so reordering it would change the meaning of saved
     * choices.
     */
    private static final String[] LANGUAGES = {"en", "zh", "ru", "fr", "de", "ja", "ko", "nl", "sv", "pl", "fi",
            "el", "es", "it", "da", "cs", "pt", "tr", "sk", "uk", "id", "ro", "hu"};
    private Resources mResources;
    private ILanguageCall mILanCall;

    public interface ILanguageCall {
        void onLanguage(int id);
    }

    public static LanguageMg getOb() {
        if (instance == null)
            instance = new LanguageMg();
        return instance;
    }

    public LanguageMg() {
        // -1 means nothing has been saved yet.
        int id = SharePreference.getOb().getIntConfig(SharePreference.LAN_KEY, -1);
        if (id < 0)
            id = locleToId(Locale.getDefault().getLanguage());
        setLanguage(id);
        // codes as MenuSettingView and MenuSonarView store them
        SharePreference sp = SharePreference.getOb();
        // Each small-window choice is 1 for the alternative view; any other value gives the
        // default.
        ConfigInfo.eSonarSmallView = sp.getIntConfig(SharePreference.SMALL_SONAR_KEY, 0) == 1 ? EViewType.video : EViewType.map;
        ConfigInfo.eMapSmallView = sp.getIntConfig(SharePreference.SMALL_MAP_KEY, 0) == 1 ? EViewType.video : EViewType.sonar;
        ConfigInfo.eVideoSmallView = sp.getIntConfig(SharePreference.SMALL_VIDEO_KEY, 0) == 1 ? EViewType.map : EViewType.sonar;
        ConfigInfo.eSonarUIModel = sp.getIntConfig(SharePreference.SONAR_UI_MODEL_KEY, 0) == 1 ? ESonarUIModel.scene : ESonarUIModel.common;
    }

    private void setLanguage(int id) {
        // Out-of-range ids fall back to 0, English.
        if (id < 0 || id >= LANGUAGES.length)
            id = 0;
        ConfigInfo.nLanCurrentId = id;
        // A copy of the app configuration, so only the new context's resources use the chosen
        // locale.
        Configuration conf = new Configuration(ContextUtil.getContext().getResources().getConfiguration());
        conf.setLocale(new Locale(LANGUAGES[id]));
        mResources = ContextUtil.getContext().createConfigurationContext(conf).getResources();
    }

    public int locleToId(String lang) {
        // Java reports Indonesian with the old code "in".
        if ("in".equals(lang))
            lang = "id";
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].equals(lang))
                return i;
        }
        return 0;
    }

    public void updateResources(int id) {
        setLanguage(id);
        // Stores the clamped id, so an invalid request is saved as 0.
        SharePreference.getOb().setIntConfig(SharePreference.LAN_KEY, ConfigInfo.nLanCurrentId);
        if (mILanCall != null)
            mILanCall.onLanguage(ConfigInfo.nLanCurrentId);
    }

    public void setILanCall(ILanguageCall call) {
        mILanCall = call;
    }

    public Resources getResources() {
        return mResources;
    }

    public String getString(int resId) {
        return mResources.getString(resId);
    }

    public void onDestory() {
        mILanCall = null;
    }
}
