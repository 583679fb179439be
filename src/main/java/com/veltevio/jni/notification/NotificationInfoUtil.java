package com.veltevio.jni.notification;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last push alert not yet confirmed by the player, kept in shared preferences so it outlives
 * the process.
 */
public class NotificationInfoUtil {
    private static final String PREFS_NAME = "jpush_info";
    private static final String KEY_ALERT = "jpush_alert";

    private static NotificationInfoUtil sInstance = null;

    private final SharedPreferences mPreferences;

    private NotificationInfoUtil(Context context) {
        // The application context is used so the singleton holds no activity.
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only the first call's context is used; later contexts are ignored.
     */
    public static NotificationInfoUtil shareNotificationInfoUtil(Context context) {
        if (sInstance == null) {
            sInstance = new NotificationInfoUtil(context);
        }
        return sInstance;
    }

    /**
     * The stored alert; "" when there is none.
     */
    public String getJPushAlert() {
        return mPreferences.getString(KEY_ALERT, "");
    }

    public void setJPushAlert(String alert) {
        // commit writes synchronously, so the alert is on disk before the receiver returns and the
        // process may end.
        mPreferences.edit().putString(KEY_ALERT, alert).commit();
    }
}
