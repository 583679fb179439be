/*
 * Keeps one shared LoginListener, built on the first getInstance call and returned by every later
 * call.
 */
package com.veltevio.jni.usersystem.implement;

import com.veltevio.jni.usersystem.UserSystemConfig;

/**
 * 登陆回调
 */
public class LoginListener implements UserSystemConfig {
    static LoginListener sInstance = null;
    public static LoginListener getInstance() {
        if (sInstance == null) {
            sInstance = new LoginListener();
        }
        return sInstance;
    }
}
