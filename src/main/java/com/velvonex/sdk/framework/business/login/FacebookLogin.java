/*
 * Runs a Facebook login inside a BaseActivity and turns its outcome into a request to the account
 * service. login sets up the SDK objects lazily, ends any current Facebook session, starts a
 * read-permission login and registers a callback on the CallbackManager. Results arrive only after
 * the host activity passes its activity results to that manager, which it gets from
 * getCallbackManager. On success, the Facebook user id goes either into a bind request or into a
 * platform login through AccountAction, depending on the bundle's "login_type". Cancel and error
 * are reported straight to the caller.
 */
package com.velvonex.sdk.framework.business.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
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

import java.util.Arrays;

public class FacebookLogin implements ILogin {

    private CallbackManager mCallbackManager;

    private LoginManager mLoginManager;

    /**
     * Token that was current at the last initFacebook call; it is read again on each login.
     */
    private AccessToken mAccessToken;

    @Override
    public void login(final Context context, final Bundle bundle, final ApiCallBack<LoginResult> apiCallBack) {
        // The context must be a BaseActivity, because it is cast here and used to show progress
        // dialogs.
        final BaseActivity baseActivity = (BaseActivity) context;
        FileUtil.writeLogToSdcard(baseActivity, getClass() + " -- facebook login begin");
        initFacebook(baseActivity);
        // An existing token means a session is already open; logging out first makes the login
        // below start fresh instead of reusing that session.
        if (mAccessToken != null) {
            mLoginManager.logOut();
        }
        mLoginManager.setDefaultAudience(DefaultAudience.FRIENDS);
        mLoginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        mLoginManager.logInWithReadPermissions(baseActivity, Arrays.asList("public_profile", "user_friends"));
        // The callback is registered right after the login call, before any result can come back
        // through the CallbackManager.
        mLoginManager.registerCallback(mCallbackManager, new FacebookCallback<com.facebook.login.LoginResult>() {
            @Override
            public void onSuccess(com.facebook.login.LoginResult loginResult) {
                Log.d("accessToken received");

                //如果是绑定facebook账号
                if (bundle.getInt("login_type", -1) == Constants.LoginType.BIND_ACCOUNT) {
                    // Inside this callback getClass() names the anonymous callback class, not
                    // FacebookLogin, and that name appears in the log lines written from here.
                    FileUtil.writeLogToSdcard(context, getClass() + " -- bind facebook account request");
                    Log.d("bind facebook account request");
                    UserInfo userInfo = AccountManager.newInstance(baseActivity).jsonToUserInfo(bundle.getString("user_info"));
                    Bundle requestBundle = new Bundle();
                    String userName = userInfo.getUserName();
                    requestBundle.putString("user_name", userName);
                    requestBundle.putString("open_id", loginResult.getAccessToken().getUserId());
                    requestBundle.putString("platform", "2");
                    requestBundle.putString("jh_app_id", SdkInfo.newInstance(baseActivity).getAppId());
                    requestBundle.putString("time", TimeUtil.unixTime() + "");
                    // The sign is computed from the bundle as filled so far, so user_type, added
                    // on the next line, is not among the fields it receives.
                    requestBundle.putString("sign", UrlParmasUtil.getBindOtherPlatformSign(requestBundle));
                    requestBundle.putInt("user_type", Constants.UserType.FACEBOOK);
                    baseActivity.showMyDialog(R.string.velvonex_bind_account_process);
                    FileUtil.writeLogToSdcard(baseActivity, getClass() + " -- bindBundle = " + requestBundle.toString());

                    AccountAction.getInstance().bindOtherPlatform(requestBundle, apiCallBack);
                } else {
                    FileUtil.writeLogToSdcard(baseActivity, getClass() + " -- facebook login request");
                    Log.d("facebook login request");
                    Bundle requestBundle = new Bundle();
                    // No name is taken from Facebook, so the Facebook user id serves as nick name,
                    // user name and open id alike.
                    requestBundle.putString("nick_name", loginResult.getAccessToken().getUserId());
                    requestBundle.putString("user_name", loginResult.getAccessToken().getUserId());
                    requestBundle.putString("open_id", loginResult.getAccessToken().getUserId());
                    requestBundle.putString("platform", "2");
                    requestBundle.putString("extra_data", DeviceInfo.newInstance(baseActivity).getDeviceInfo());
                    requestBundle.putString("time", TimeUtil.unixTime() + "");
                    requestBundle.putString("jh_app_id", SdkInfo.newInstance(baseActivity).getAppId());
                    requestBundle.putString("jh_channel", SdkInfo.newInstance(baseActivity).getChannelId());
                    // As in the bind branch, the sign covers only the fields added so far:
                    // extra_data and jh_channel are included, user_type is not.
                    requestBundle.putString("sign", UrlParmasUtil.getOtherPlatformRegistSign(requestBundle));
                    requestBundle.putInt("user_type", Constants.UserType.FACEBOOK);
                    baseActivity.showMyDialog(R.string.velvonex_login_process);
                    FileUtil.writeLogToSdcard(baseActivity, getClass() + " -- bundle =" + requestBundle.toString());
                    AccountAction.getInstance().otherPlatformLogin(requestBundle, apiCallBack);
                }
            }

            @Override
            public void onCancel() {
                Log.d("facebook login cancel");
                FileUtil.writeLogToSdcard(baseActivity, getClass() + " -- facebook login cancel");
                // Cancel and error both return an empty UserInfo; only the status code and the
                // message tell them apart.
                apiCallBack.onFinished(Constants.StatusCode.LOGIN_CANCEL, new LoginResult(new UserInfo(), "facebook login cancel"));
            }

            @Override
            public void onError(FacebookException error) {
                FileUtil.writeLogToSdcard(baseActivity, getClass() + "facebook login error, the reason is " + error.getMessage());
                Log.e("facebook login error, the reason is " + error.getMessage());
                apiCallBack.onFinished(Constants.StatusCode.LOGIN_FAIL, new LoginResult(new UserInfo(), error.getMessage()));
            }
        });
    }

    /**
     * The Fragment and bundle-only overloads do nothing; only the Context overload starts a
     * Facebook login.
     */
    @Override
    public void login(Fragment fragment, Bundle bundle, ApiCallBack<LoginResult> apiCallBack) {

    }

    @Override
    public void login(Bundle bundle, ApiCallBack<LoginResult> apiCallBack) {

    }

    /**
     * Creates the callback and login managers once per instance, but reads the current token again
     * on every call.
     */
    private void initFacebook(Context context) {
        if (!FacebookSdk.isInitialized()) {
            FileUtil.writeLogToSdcard(context, getClass() + " -- FacebookSdk.sdkInitialize(context)");
            FacebookSdk.sdkInitialize(context);
        }
        if (mCallbackManager == null) {
            mCallbackManager = CallbackManager.Factory.create();
        }
        if (mLoginManager == null) {
            mLoginManager = LoginManager.getInstance();
        }
        mAccessToken = AccessToken.getCurrentAccessToken();
        FileUtil.writeLogToSdcard(context, getClass() + " -- " + mAccessToken);
    }

    /**
     * Returns null until login has run at least once.
     */
    public CallbackManager getCallbackManager() {
        return mCallbackManager;
    }

}
