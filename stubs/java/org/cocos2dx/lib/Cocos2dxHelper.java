// Stand-in for the Cocos2d-x engine's Cocos2dxHelper (the engine is not served here).
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Environment;

/**
 * The engine's static registry: the activity, the application delegate, the resource folder name
 * and the push delegate the game hands in.
 */
public class Cocos2dxHelper {
    private static Activity sActivity = null;
    private static Cocos2dxBaseAppInterface sAppDelegate = null;
    private static String sResourceDirname = null;
    private static Object sPushDelegate = null;

    public static void setActivity(Activity activity) {
        sActivity = activity;
    }

    public static void setAppDelegate(Cocos2dxBaseAppInterface delegate) {
        sAppDelegate = delegate;
    }

    public static Cocos2dxBaseAppInterface getAppDelegate() {
        return sAppDelegate;
    }

    public static void setResourceDirname(String dirname) {
        sResourceDirname = dirname;
    }

    public static void setPushDelegate(Object delegate) {
        sPushDelegate = delegate;
    }

    public static Object getPushDelegate() {
        return sPushDelegate;
    }

    /**
     * The external storage root when it is mounted, else the activity's files folder.
     */
    public static String getSDPath() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getPath();
        }
        return sActivity.getFilesDir().getPath();
    }

    /**
     * Tells the engine's native side that the game ends.
     */
    public static native void nativeEnd();
}
