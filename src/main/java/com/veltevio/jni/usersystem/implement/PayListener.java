/*
 * Keeps one shared PayListener, built on the first getInstance call; the public constructor still
 * allows other instances.
 */
package com.veltevio.jni.usersystem.implement;

import com.veltevio.jni.usersystem.UserSystemConfig;

public class PayListener implements UserSystemConfig {
    static PayListener sInstance = null;
    public PayListener() {
    }

    public static PayListener getInstance() {
        if (sInstance == null) {
            sInstance = new PayListener();
        }
        return sInstance;
    }
}
