package com.veltevio.jni.exceptionhandler;

import android.app.Activity;

import java.io.File;

/**
 * Starts the native crash reporter (libcrash_reporter), which writes its dumps to files/dumps.
 */
public class NativeCrashHandler {

    public static void initFromJava(Activity activity) {
        File dumpDir = new File(activity.getFilesDir(), "dumps");
        // The folder exists before the native side receives its path. mkdirs on an existing folder
        // does nothing.
        dumpDir.mkdirs();
        nativeInit(dumpDir.getAbsolutePath());
    }

    private static native void nativeInit(String dumpPath);
}
