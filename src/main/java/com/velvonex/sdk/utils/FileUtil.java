/*
 * Gathers small storage helpers: appending lines to a log file in app storage, and reading and
 * writing string values in named private SharedPreferences files.
 */
package com.velvonex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {

    private static final String LOG_FILE = "velvonex_log.txt";

    /**
     * Appends one line to velvonex_log.txt in the app's external files folder, or in its files
     * folder when there is no external storage.
     */
    public static void writeLogToSdcard(Context context, String msg) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        OutputStream out = null;
        try {
            // The true flag appends, so the file grows by one line per call and is never truncated
            // here.
            out = new FileOutputStream(new File(dir, LOG_FILE), true);
            out.write((msg + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A write failure is only logged; callers get no signal.
            Log.e("FileUtil writeLogToSdcard fail: " + e.getMessage());
        } finally {
            // Closed in finally so the file handle is released even when the write fails; a
            // failing close is ignored.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static SharedPreferences preferences(Context context, String fileName) {
        // MODE_PRIVATE keeps the file to this app.
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static void saveToSharedPreferences(Context context, String key, String value, String fileName) {
        // apply updates memory at once and writes the file in the background, so a following read
        // sees the value.
        preferences(context, fileName).edit().putString(key, value).apply();
    }

    /**
     * Returns "" when nothing is stored under the key.
     */
    public static String getStringFromSharedPreferences(Context context, String key, String fileName) {
        return preferences(context, fileName).getString(key, "");
    }

    public static void removeValueFromSharedPreferences(Context context, String key, String fileName) {
        preferences(context, fileName).edit().remove(key).apply();
    }
}
