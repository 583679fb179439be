/*
 * Top-level SDK surface for a game: init, login, pay, exit, Facebook sharing and friend invites,
 * and user data upload. It also has the activity lifecycle hooks with onActivityResult, and
 * getters for app id, channel, pay sign, AppsFlyer key, user type and debug mode. Each
 * asynchronous operation reports through an ApiCallBack typed with its own result class.
 */
package com.velvonex.sdk.iapi.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.ExitResult;
import com.velvonex.sdk.iapi.callback.FacebookResult;
import com.velvonex.sdk.iapi.callback.InitResult;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.iapi.callback.PayResult;

import java.util.ArrayList;

public interface ISDKInterfaces {
    void init(Context context, ApiCallBack<InitResult> callBack);
    void login(ApiCallBack<LoginResult> callBack);
    void facebookShare(String title, String description, String url, String imageUrl, ApiCallBack<FacebookResult> callBack);
    void facebookInvite(String title, String description);
    void getIPAddress();
    void uploadUserData(Bundle args);
    void pay(Bundle args, ApiCallBack<PayResult> callback);
    void exit(ApiCallBack<ExitResult> callBack);
    void setDebugModel(boolean debugModel);
    void onCreate(Bundle savedInstanceState);
    void onStart();
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * The friend list comes back through the callback, not as a return value.
     */
    void getInvitableFriends(ApiCallBack<FacebookResult> callBack);

    void inviteFriend(String url, String message, ArrayList<String> friendIds, ApiCallBack<FacebookResult> callBack);

    /**
     * Plain getters, so callers read these values synchronously.
     */
    String getPaySign();
    String getAppsFlyerKey();

    String getAppId();
    String getChannelId();
    int getUserType();
    boolean getDebugModel();
}
