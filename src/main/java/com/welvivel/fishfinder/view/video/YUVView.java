/*
 * A GLSurfaceView that has GL error checking and GL call logging turned on from construction, and
 * that switches to redrawing only on request once it is attached to a window.
 */
package com.welvivel.fishfinder.view.video;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.support.annotation.RequiresApi;

@RequiresApi(api = 3)
public class YUVView extends GLSurfaceView {

    public YUVView(Context context) {
        super(context);
        this.setDebugFlags(DEBUG_CHECK_GL_ERROR | DEBUG_LOG_GL_CALLS);
    }

    @Override
    @RequiresApi(api = 3)
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setRenderMode(RENDERMODE_WHEN_DIRTY); // 除了有request的时候才调用，其他时候并不主动调用
    }
}
