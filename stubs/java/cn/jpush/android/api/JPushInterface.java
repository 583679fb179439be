// Stand-in for the JPush client's JPushInterface (the real one is not served here).
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

/**
 * There is no push server: a push arrives when a run broadcasts ACTION_NOTIFICATION_RECEIVED with
 * the alert text in EXTRA_ALERT to the app's receiver declared in the manifest.
 */
public class JPushInterface {
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";

    public static void init(Context context) {
        // Only logs; the real client starts its push service and registers with the JPush server.
        Log.i("JPushInterface", "push client started for " + context.getPackageName());
    }
}
