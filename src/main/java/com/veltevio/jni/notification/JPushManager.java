package com.veltevio.jni.notification;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

/**
 * Starts the push client with the game's context. Arriving pushes reach JPushReceiver.
 */
public class JPushManager {
    private static Context sContext = null;

    public static void setJPushContext(Context context) {
        // The application context is kept, so no activity is held. Call this before initJPush.
        sContext = context.getApplicationContext();
    }

    public static void initJPush() {
        JPushInterface.init(sContext);
    }
}
