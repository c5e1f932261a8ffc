/*
 * Contract for a menu page that builds its views into the given scroll view and layout, using the
 * screen size.
 */
package com.welvivel.fishfinder.view.sonar;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public abstract class IMenuView {
    public abstract void loadView(Context cxt, ScrollView parent_content, LinearLayout parent, int nScreenWidth, int nScreenHeight);

    public abstract void unLoad();
}
