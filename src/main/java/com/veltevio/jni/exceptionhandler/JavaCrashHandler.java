package com.veltevio.jni.exceptionhandler;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Default uncaught-exception handler: writes the stack trace to files/crash/java_crash_<time>.txt,
 * then hands the exception on to the handler that was there before.
 */
public class JavaCrashHandler implements Thread.UncaughtExceptionHandler {
    private static JavaCrashHandler sInstance = null;

    private Thread.UncaughtExceptionHandler mPreviousHandler = null;
    private File mCrashDir = null;

    public static JavaCrashHandler getInstance() {
        if (sInstance == null) {
            sInstance = new JavaCrashHandler();
        }
        return sInstance;
    }

    public void init(Context context) {
        // The folder is only named here. It is created when a crash is written.
        mCrashDir = new File(context.getFilesDir(), "crash");
        // Each new activity calls init again; installing twice would make this handler its own
        // previous one.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            mPreviousHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            // The return value is not checked. If the folder cannot be made, FileWriter throws and
            // the catch below handles it.
            mCrashDir.mkdirs();
            // A second crash in the same millisecond overwrites the first one's file.
            File file = new File(mCrashDir, "java_crash_" + System.currentTimeMillis() + ".txt");
            PrintWriter writer = new PrintWriter(new FileWriter(file));
            writer.println("thread: " + thread.getName());
            ex.printStackTrace(writer);
            writer.close();
        } catch (IOException e) {
            // A failed write does not stop the exception from being handed on below.
            e.printStackTrace();
        }
        // The trace is already on disk before the previous handler acts. With no previous handler,
        // nothing more happens here.
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, ex);
        }
    }
}
