/*
 * Maps a login platform constant to a new ILogin implementation. Every call creates a fresh
 * instance, so no state kept by the Facebook or Google logins is shared between calls.
 */
package com.velvonex.sdk.framework.business.login;

import com.velvonex.sdk.iapi.account.ILogin;
import com.velvonex.sdk.utils.Constants;

public class LoginFactory {

    public static ILogin getLoginInstance(int loginPlatform) {
        ILogin loginInstance;
        switch (loginPlatform) {
            case Constants.LoginType.VELVONEX:
                loginInstance = new VelvonexLogin();
                break;
            case Constants.LoginType.FACEBOOK:
                loginInstance = new FacebookLogin();
                break;
            case Constants.LoginType.GOOGLE:
                loginInstance = new GoogleLogin();
                break;
            // Unknown platform values fall back to the Velvonex login.
            default:
                loginInstance = new VelvonexLogin();
                break;
        }
        return loginInstance;
    }
}
