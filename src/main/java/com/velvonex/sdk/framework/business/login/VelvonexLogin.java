/*
 * Performs the SDK's own account login by passing the context, bundle and callback straight to
 * VelvonexHttpHelper.login.
 */
package com.velvonex.sdk.framework.business.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.velvonex.sdk.framework.business.http.VelvonexHttpHelper;
import com.velvonex.sdk.iapi.account.ILogin;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;

public class VelvonexLogin implements ILogin {

    @Override
    public void login(Context context, Bundle bundle, ApiCallBack<LoginResult> apiCallBack) {
        VelvonexHttpHelper.login(context, bundle, apiCallBack);
    }

    /**
     * Only the Context overload does anything; the Fragment and bundle-only overloads return
     * without invoking the callback.
     */
    @Override
    public void login(Fragment fragment, Bundle bundle, ApiCallBack<LoginResult> apiCallBack) {

    }

    @Override
    public void login(Bundle bundle, ApiCallBack<LoginResult> apiCallBack) {

    }
}
