/*
 * Writes every message to the Android log at error level under one fixed tag.
 */
package com.veltevio.jni.usersystem.implement;

import android.util.Log;

public class GYLogUtil {
    private static GYLogUtil util = null;
    private static String TAG = "cocos2d-x debug(java)";



    public static void showLog(String msg) {
        Log.e(TAG,msg);
    }
}
