package com.veltevio.jni.usersystem;

import com.veltevio.jni.usersystem.implement.UserSystem;

/**
 * Builds this build's user system (the Velvonex SDK's).
 */
public class UserSystemFactory {

    public static UserSystemBase create() {
        // Each call builds a new instance, so callers keep the one they use.
        return new UserSystem();
    }
}
