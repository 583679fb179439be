/*
 * Runs a Google sign-in in two steps. First, login saves the activity, request bundle and caller
 * callback in fields, builds the GoogleApiClient once and launches the sign-in screen with request
 * code RC_SIGN_IN. The host then passes the sign-in result to handleSignInResult, which uses those
 * saved fields to report a failure or to send a bind or platform login request through
 * AccountAction. A second login before the first result arrives overwrites the saved fields, so
 * the result goes to the newer caller.
 */
package com.velvonex.sdk.framework.business.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.velvonex.sdk.R;
import com.velvonex.sdk.common.DeviceInfo;
import com.velvonex.sdk.common.SdkInfo;
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.framework.business.action.AccountAction;
import com.velvonex.sdk.iapi.account.ILogin;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.ui.base.BaseActivity;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.FileUtil;
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.TimeUtil;
import com.velvonex.sdk.utils.UrlParmasUtil;

public class GoogleLogin implements ILogin, GoogleApiClient.OnConnectionFailedListener {

    public static final int RC_SIGN_IN = 1;
    private GoogleApiClient mGoogleApiClient;

    private BaseActivity mActivity;

    private ApiCallBack<LoginResult> mApiCallBack;

    /**
     * Request bundle from the latest login call; its "login_type" and "user_info" entries decide
     * the branch in handleSignInResult.
     */
    private Bundle mBundle;

    @Override
    public void login(Context context, Bundle bundle, ApiCallBack<LoginResult> apiCallBack) {
        Log.d("GoogleLogin login");
        mBundle = bundle;
        // The context must be a BaseActivity, since it launches the sign-in screen and shows the
        // dialogs.
        mActivity = (BaseActivity) context;
        mApiCallBack = apiCallBack;

        initGoogle();
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
        // The progress dialog stays up until handleSignInResult or onConnectionFailed hides it.
        mActivity.showMyDialog(R.string.velvonex_google_connect_process);
    }

    @Override
    public void login(Fragment fragment, Bundle bundle, ApiCallBack<LoginResult> apiCallBack) {

    }

    @Override
    public void login(Bundle bundle, ApiCallBack<LoginResult> apiCallBack) {

    }

    /**
     * Builds the client only on the first login, using that call's activity, and reuses it for
     * every later login on this instance. It requests email and profile, which supply the email
     * used as the user name below.
     */
    private void initGoogle() {
        if (mGoogleApiClient == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestProfile()
                    .build();
            mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }
    }

    public void handleSignInResult(GoogleSignInResult result) {
        // The dialog is hidden before any branch, so failures leave no dialog behind and the
        // request branches show their own.
        mActivity.hideMyDialog();
        // A null result and an unsuccessful one are reported the same way, with LOGIN_FAIL and an
        // empty UserInfo.
        if (result == null || !result.isSuccess()) {
            mApiCallBack.onFinished(Constants.StatusCode.LOGIN_FAIL, new LoginResult(new UserInfo(), "google login fail"));
        } else {
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct == null) {
                mApiCallBack.onFinished(Constants.StatusCode.LOGIN_FAIL, new LoginResult(new UserInfo(), "GoogleSignInAccount is null"));
            } else {
                Log.d("acct.getDisplayName() = " + acct.getDisplayName());
                Log.d("acct.getEmail() = " + acct.getEmail());
                Log.d("acct.getId() = " + acct.getId());
                if (mBundle.getInt("login_type", -1) == Constants.LoginType.BIND_ACCOUNT) {
                    Log.d("bind google account request");
                    Bundle requestBundle = new Bundle();
                    // Bind mode links the Google id to the existing account whose user name is
                    // read from the JSON in the saved bundle's "user_info" entry.
                    String userName = AccountManager.newInstance(mActivity).jsonToUserInfo(mBundle.getString("user_info")).getUserName();
                    requestBundle.putString("user_name", userName);
                    requestBundle.putString("open_id", acct.getId());
                    requestBundle.putString("platform", "3");
                    requestBundle.putString("jh_app_id", SdkInfo.newInstance(mActivity).getAppId());
                    requestBundle.putString("time", TimeUtil.unixTime() + "");
                    // The sign is computed before user_type is added, so that entry is not among
                    // the fields it receives.
                    requestBundle.putString("sign", UrlParmasUtil.getBindOtherPlatformSign(requestBundle));
                    requestBundle.putInt("user_type", Constants.UserType.GOOGLE);
                    mActivity.showMyDialog(R.string.velvonex_bind_account_process);
                    FileUtil.writeLogToSdcard(mActivity, getClass() + " -- bind google account request, bundle = " + requestBundle.toString());
                    AccountAction.getInstance().bindOtherPlatform(requestBundle, mApiCallBack);
                } else {
                    Log.d("google login request");
                    Bundle requestBundle = new Bundle();
                    // The Google email serves as both nick name and user name, while the Google id
                    // is the open id.
                    requestBundle.putString("nick_name", acct.getEmail());
                    requestBundle.putString("user_name", acct.getEmail());
                    requestBundle.putString("open_id", acct.getId());
                    requestBundle.putString("platform", "3");
                    requestBundle.putString("extra_data", DeviceInfo.newInstance(mActivity).getDeviceInfo());
                    requestBundle.putString("time", TimeUtil.unixTime() + "");
                    requestBundle.putString("jh_app_id", SdkInfo.newInstance(mActivity).getAppId());
                    requestBundle.putString("jh_channel", SdkInfo.newInstance(mActivity).getChannelId());
                    // extra_data, app id and channel are already in the bundle when the sign is
                    // computed; user_type is added afterwards.
                    requestBundle.putString("sign", UrlParmasUtil.getOtherPlatformRegistSign(requestBundle));
                    requestBundle.putInt("user_type", Constants.UserType.GOOGLE);
                    mActivity.showMyDialog(R.string.velvonex_login_process);
                    FileUtil.writeLogToSdcard(mActivity, getClass() + " -- google login request, bundle = " + requestBundle.toString());
                    AccountAction.getInstance().otherPlatformLogin(requestBundle, mApiCallBack);
                }
            }
        }
    }

    /**
     * Hides the dialog and reports a connection failure to the saved callback with LOGIN_FAIL,
     * using the fields set by login.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        mActivity.hideMyDialog();
        Log.e("GoogleLogin onConnectionFailed : " + connectionResult.getErrorMessage());
        mApiCallBack.onFinished(Constants.StatusCode.LOGIN_FAIL, new LoginResult(new UserInfo(), "google onConnectionFailed"));
    }
}
