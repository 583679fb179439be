/*
 * Returns the package name of the app that owns the given context.
 */
package com.velvonex.sdk.utils;

import android.content.Context;

public class ApkInfo {

    public static String getApkPackageName(Context context) {
        return context.getPackageName();
    }
}
