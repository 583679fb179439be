package com.veltevio.jni.usersystem;

/**
 * Hands the results of the user system's actions to the game's native side.
 */
public class UserSystemCallback implements UserSystemConfig {
    private static UserSystemCallback sInstance = null;

    public static UserSystemCallback getInstance() {
        if (sInstance == null) {
            sInstance = new UserSystemCallback();
        }
        return sInstance;
    }

    /**
     * The game receives the action's and the status's ordinals with the JSON payload.
     */
    public void nativeCallback(USAction action, USStatusCode code, String json) {
        // The native side receives ordinals, for example kActionPurchase as 4 and kStatusCancel as
        // 2.
        nativeCallback(action.ordinal(), code.ordinal(), json);
    }

    private native void nativeCallback(int action, int code, String json);
}
