/*
 * Login contract with three entry points that differ only in what hosts the flow: a Context,
 * nothing, or a support Fragment. Each one reports through an ApiCallBack of LoginResult.
 */
package com.velvonex.sdk.iapi.account;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;

public interface ILogin {
    void login(Context context, Bundle args, ApiCallBack<LoginResult> callBack);
    void login(Bundle args, ApiCallBack<LoginResult> callBack);
    void login(Fragment fragment, Bundle args, ApiCallBack<LoginResult> callBack);
}
