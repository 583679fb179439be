// Stand-in for Tencent Bugly's CrashReport (the real one is not served here).
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

/**
 * There is no Bugly server to report to: init only logs the app id and debug flag it was given.
 */
public class CrashReport {

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        Log.i("CrashReport", "crash report started for " + context.getPackageName()
                + " (app id " + appId + ", debug " + isDebug + ")");
    }
}
