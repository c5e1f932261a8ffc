/*
 * Posts delayed callbacks to the main thread: sendUIMessage wraps an IMsgCall in a message
 * carrying the given code, and the handler calls its onCall(what) when the delay ends. The handler
 * uses only onCall(what).
 */
package com.welvivel.fishfinder.tools;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Delayed callbacks on the main thread, keyed by a code. removeUIMessage cancels every pending
 * message of that code.
 */
public class HandlerMg {
    private static HandlerMg instance;
    private Handler mHandler;

    public interface IMsgCall {
        void onCall(int what);

        void onCall(int what, Object obj);
    }

    public static HandlerMg getOb() {
        if (instance == null)
            instance = new HandlerMg();
        return instance;
    }

    public HandlerMg() {
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ((IMsgCall) msg.obj).onCall(msg.what);
            }
        };
    }

    public void sendUIMessage(int what, long delayMs, IMsgCall call) {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(what, call), delayMs);
    }

    public void removeUIMessage(int what) {
        // Removes by code alone, whichever callback was posted with it.
        mHandler.removeMessages(what);
    }
}
