package com.velvonex.sdk.framework.business.login;

import com.velvonex.sdk.iapi.account.ILogin;

public class LoginFactory {

    public static ILogin getLoginInstance(int loginPlatform) {
        ILogin loginInstance;
        switch (loginPlatform) {
            case 1:
                loginInstance = new VelvonexLogin();
                break;
            case 2:
                loginInstance = new FacebookLogin();
                break;
            case 3:
                loginInstance = new GoogleLogin();
                break;
            default:
                loginInstance = new VelvonexLogin();
                break;
        }
        return loginInstance;
    }
}
