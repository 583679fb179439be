package com.veltevio.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.io.File;

/**
 * Small services for the game: its context for the native side, toasts, folder removal and the
 * network state.
 */
public class UtilsHelper {
    private static Activity sActivity = null;

    public UtilsHelper(Activity activity) {
        // The constructor sets a static field shared by all the static methods, so the newest
        // instance's activity wins.
        sActivity = activity;
    }

    /**
     * Hands the game's native side its context.
     */
    public void initNative() {
        nativeSetContext(sActivity);
    }

    private static native void nativeSetContext(Context context);

    /**
     * Shows a toast on the UI thread; duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
     */
    public static void makeToast(final String text, final int duration) {
        // Callable from any thread, since the toast is built on the UI thread.
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(sActivity, text, duration).show();
            }
        });
    }

    /**
     * Deletes the folder with everything in it; a missing folder is left as it is.
     */
    public static void removeDirectory(String path) {
        deleteFile(new File(path));
    }

    private static void deleteFile(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion
        // there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // Failures are ignored. A folder that still has a child it could not delete stays in
        // place.
        file.delete();
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active.
        return info != null && info.isConnected();
    }
}
