package com.veltevio.jni.notification;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Knows whether the game is in the background: then JPushReceiver also shows arriving pushes in
 * the status bar. Coming back to the front clears the app's status-bar notifications.
 */
public class PushNotificationCenter {
    private static PushNotificationCenter sInstance = null;

    /**
     * volatile because the game's calls write this flag while JPushReceiver reads it, possibly on
     * another thread.
     */
    private volatile boolean mInBackstage = false;

    public static PushNotificationCenter getInstance() {
        if (sInstance == null) {
            sInstance = new PushNotificationCenter();
        }
        return sInstance;
    }

    /**
     * The game went to the background: pushes go to the status bar as well.
     */
    public void switchToBackstage() {
        mInBackstage = true;
    }

    public boolean isInBackstage() {
        return mInBackstage;
    }

    /**
     * The game is in front again: pushes stop going to the status bar and the app's
     * notifications there are cleared.
     */
    public static void toStopNotification(Context context) {
        // The static method reaches the single instance through getInstance.
        getInstance().mInBackstage = false;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app posted, not only push notifications.
        manager.cancelAll();
    }
}
