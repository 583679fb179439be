package com.veltevio.utils;

import android.app.Activity;

/**
 * Holds the game's activity for the memory queries of the native side.
 */
public class MemoryInfoHelper {
    private static Activity sActivity = null;

    public static void initFromJava(Activity activity) {
        // Each call replaces the held activity; only the latest one is kept.
        sActivity = activity;
    }
}
