package com.veltevio.utils;

import android.app.Activity;
import android.content.Context;

/**
 * Serves the game's texts from string resources looked up by name, so each language build only
 * swaps its resources.
 */
public class LanguageHelper {
    private static Context sContext = null;

    public static void initFromJava(Activity activity) {
        // initFromJava must run before any lookup. The application context is kept, so no activity
        // is held.
        sContext = activity.getApplicationContext();
    }

    /**
     * The string resource named "gy_" + key.
     */
    public static String getString(String key) {
        // For example, "update_title" looks up the resource gy_update_title.
        return getNoPrefixString("gy_" + key);
    }

    /**
     * The string resource named key; "" when there is no such resource.
     */
    public static String getNoPrefixString(String key) {
        int id = sContext.getResources().getIdentifier(key, "string", sContext.getPackageName());
        // getIdentifier returns 0 for an unknown name, so a missing text shows as empty instead of
        // throwing.
        if (id == 0) {
            return "";
        }
        return sContext.getString(id);
    }
}
