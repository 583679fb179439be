package com.velvonex.sdk.iapi.callback;

import com.velvonex.sdk.common.UserInfo;

import java.io.Serializable;

/**
 * Serializable because the account screens return it to the game's activity in an Intent.
 */
public class LoginResult implements Serializable {

    /**
     * Changing this value makes results serialized under the old value unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * UserInfo must be Serializable too, or writing this result into an Intent fails.
     */
    private final UserInfo userInfo;
    private final String message;

    public LoginResult(UserInfo userInfo, String message) {
        this.userInfo = userInfo;
        this.message = message;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // The password and token stay out of the logs.
        String user = userInfo == null ? "null"
                : "{userName=" + userInfo.getUserName() + ", userType=" + userInfo.getUserType() + "}";
        return "LoginResult{userInfo=" + user + ", message=" + message + "}";
    }
}
