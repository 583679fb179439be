/*
 * Runs the game's account operations (login screens, third-party and guest login, registration,
 * binding, verification codes and password change) through one shared instance that keeps the
 * latest game Context in a static field. invokeLoginUI saves the caller's callback and starts
 * either the index screen or the auto-login screen for a result. The host must forward its
 * onActivityResult here, so handlerResult can broadcast a login-success event, ask Facebook for
 * the inviter and then pass the status to the saved callback. The remaining methods forward the
 * stored Context, the bundle and the callback to VelvonexHttpHelper. newInstance must run first,
 * or getInstance returns null.
 */
package com.velvonex.sdk.framework.business.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velvonex.sdk.common.SdkInfo;
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.framework.business.facebook.FacebookSocialAction;
import com.velvonex.sdk.framework.business.http.VelvonexHttpHelper;
import com.velvonex.sdk.framework.business.login.AccountManager;
import com.velvonex.sdk.framework.business.login.LoginFactory;
import com.velvonex.sdk.framework.business.observer.EventMessage;
import com.velvonex.sdk.framework.business.observer.ObserverManager;
import com.velvonex.sdk.iapi.account.ILogin;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.ui.account.AccountAutoLoginActivity;
import com.velvonex.sdk.ui.account.AccountIndexActivity;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;

public class AccountAction {
    /**
     * Both login screens use this request code, and onActivityResult here ignores requestCode, so
     * the host decides which results reach this class.
     */
    public static final int ACCOUNT_REQUEST_CODE = 1000;
    /**
     * This field is static and is replaced on every newInstance call; the login UI casts it to
     * Activity, so it must be an Activity when invokeLoginUI runs.
     */
    private static Context mGameContext;
    private static AccountAction mInstance;
    /**
     * Set by invokeLoginUI and read by handlerResult; a later invokeLoginUI replaces it, so only
     * the latest caller hears the screen's result.
     */
    private ApiCallBack<LoginResult> mLoginCallBack;

    private AccountAction(){
    }
    public Context getGameContext() {
        return mGameContext;
    }

    /**
     * Each call stores the game Context, so a recreated game activity replaces the old one.
     */
    public static AccountAction newInstance(Context gameContext){
        if (mInstance == null){
            mInstance = new AccountAction();
        }
        mGameContext = gameContext;
        return mInstance;
    }
    /**
     * Returns null until newInstance has run once.
     */
    public static AccountAction getInstance(){

        return mInstance;
    }
    private void handlerResult(int statusCode,LoginResult data) {
        // Only LOGIN_SUCCESS gets extra work, but every status, success or not, then reaches the
        // saved callback.
        switch (statusCode) {
            case Constants.StatusCode.LOGIN_SUCCESS:
                // Observers are told before the Facebook inviter lookup and before the game's
                // callback runs.
                ObserverManager.newInstance().notifyObservers(new EventMessage(Constants.EventCode.ON_LOGIN_SUCCESS,mGameContext));
                FacebookSocialAction.newInstance(mGameContext).getInviterUid();
                break;
        }
        mLoginCallBack.onFinished(statusCode,data);
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        Log.d("AccountAction onActivityResult, requestCode = " + requestCode + ", resultCode = " + resultCode);
        // A cancelled screen or a null Intent is dropped, and the callback is not called.
        if (resultCode == Activity.RESULT_OK && data != null) {
            // If the screen sent no status_code, the result counts as LOGIN_FAIL; if user_info is
            // absent, the LoginResult passed on is null.
            int statusCode = data.getIntExtra("status_code", Constants.StatusCode.LOGIN_FAIL);
            LoginResult loginResult = (LoginResult) data.getSerializableExtra("user_info");
            handlerResult(statusCode,loginResult);
        }
    }

    public void invokeLoginUI(ApiCallBack<LoginResult> loginCallBack) {
        this.mLoginCallBack = loginCallBack;
        // When AccountManager already holds a UserInfo, the auto-login screen is started instead
        // of the index screen.
        if(AccountManager.newInstance(mGameContext).getUserInfo() == null) {
            Intent intent = new Intent();
            // Both branches send an empty action_params bundle and the same request code; only the
            // target screen differs.
            intent.putExtra("action_params", new Bundle());
            intent.setClass(mGameContext, AccountIndexActivity.class);
            ((Activity) mGameContext).startActivityForResult(intent, ACCOUNT_REQUEST_CODE);
            ((Activity)mGameContext).overridePendingTransition(0, 0);
        }else{
            Intent intent = new Intent();
            intent.putExtra("action_params", new Bundle());
            intent.setClass(mGameContext, AccountAutoLoginActivity.class);
            ((Activity) mGameContext).startActivityForResult(intent, ACCOUNT_REQUEST_CODE);
            ((Activity)mGameContext).overridePendingTransition(0, 0);
        }
    }

    /**
     * 以其他三方登录方式登录
     * @param loginType 登录方式
     * @param login_bundle 登录的bundle
     * @param loginCallBack 登录的回调
     */
    public ILogin login(Context context,Bundle login_bundle,int loginType,ApiCallBack<LoginResult> loginCallBack) {
        // LoginFactory picks the ILogin for loginType, and the caller gets back the same instance
        // that started the login.
        ILogin login = LoginFactory.getLoginInstance(loginType);
        login.login(context,login_bundle,loginCallBack);
        return login;
    }
    /**
     * 游客登录
     */
    public void guestLogin(Bundle login_bundle,ApiCallBack<LoginResult> loginCallBack) {

        AccountManager accountManager = AccountManager.newInstance(mGameContext);
        UserInfo userInfo = accountManager.getUserInfo();
        // With a saved user, the login reuses that user's name and password through the VELVONEX
        // login type, and the caller's login_bundle is not used.
        if (userInfo != null ){
            Log.d(this.getClass().getSimpleName() + " already have guest account, use saved account to login");

            // The bundle is rebuilt from the saved UserInfo plus the app and channel ids from
            // SdkInfo, with user_type set to GUEST.
            Bundle guest_login_bundle = new Bundle();
            guest_login_bundle.putString("user_name", userInfo.getUserName());
            guest_login_bundle.putString("password", userInfo.getPassword());
            guest_login_bundle.putString("jh_app_id", SdkInfo.newInstance(mGameContext).getAppId());
            guest_login_bundle.putString("jh_channel", SdkInfo.newInstance(mGameContext).getChannelId());
            guest_login_bundle.putBoolean("is_md5_password",true);
            guest_login_bundle.putInt("user_type", Constants.UserType.GUEST);

            login(mGameContext,guest_login_bundle,Constants.LoginType.VELVONEX,loginCallBack);
        }else {
            // With no saved user, the caller's bundle goes unchanged to the server guest-login
            // request.
            VelvonexHttpHelper.guestLogin(mGameContext,login_bundle,loginCallBack);
        }
    }
    /**
     * 三方平台登录
     */
    public void otherPlatformLogin(Bundle login_bundle,ApiCallBack<LoginResult> loginCallBack) {
        VelvonexHttpHelper.otherPlatformLogin(mGameContext,login_bundle,loginCallBack);
    }
    /**
     * 注册
     */
    public void regist(Bundle login_bundle,ApiCallBack<LoginResult> loginCallBack) {
        VelvonexHttpHelper.regist(mGameContext,login_bundle,loginCallBack);
    }
    public void switchAccount() {
        // Clears AccountManager's stored user and then sets its current one to null, so a
        // following invokeLoginUI takes the index-screen branch when getUserInfo reads null.
        AccountManager.newInstance(mGameContext).clearStoredUserInfo();
        AccountManager.newInstance(mGameContext).setUserInfo(null);
    }

    /**
     * 绑定三方平台
     * @param login_bundle
     * @param loginCallBack 返回结果,{@link com.velvonex.sdk.iapi.callback.LoginResult}
     */
    public void bindOtherPlatform(Bundle login_bundle,ApiCallBack<LoginResult> loginCallBack){
        VelvonexHttpHelper.bindOtherPlatform(mGameContext,login_bundle,loginCallBack);
    }

    /**
     * 绑定邮箱
     * @param login_bundle
     * @param loginCallBack 返回结果,{@link com.velvonex.sdk.iapi.callback.LoginResult}
     */
    public void bindEmail(Bundle login_bundle,ApiCallBack<LoginResult> loginCallBack){
        VelvonexHttpHelper.bindEmail(mGameContext,login_bundle,loginCallBack);
    }

    /**
     * 申请验证码
     * @param login_bundle
     * @param loginCallBack 返回结果,{@link com.velvonex.sdk.iapi.callback.LoginResult}
     */
    public void requestVerificationCode(Bundle login_bundle,ApiCallBack<LoginResult> loginCallBack){
        VelvonexHttpHelper.requestVerificationCode(mGameContext,login_bundle,loginCallBack);
    }

    /**
     * 获取绑定的平台信息
     * @param login_bundle
     * @param loginCallBack 返回结果,{@link com.velvonex.sdk.iapi.callback.LoginResult}
     */
    public void checkBindPlatform(Bundle login_bundle,ApiCallBack<LoginResult> loginCallBack){
        VelvonexHttpHelper.checkBindPlatform(mGameContext,login_bundle,loginCallBack);
    }

    /**
     * <i>用户修改密码</i>
     * @param login_bundle
     * @param loginCallBack 返回结果,{@link com.velvonex.sdk.iapi.callback.LoginResult}
     */
    public void changePassword(Bundle login_bundle, ApiCallBack<LoginResult> loginCallBack) {
        VelvonexHttpHelper.changePassword(mGameContext,login_bundle,loginCallBack);
    }
    public int getUserType(){

        // Reads the user type from AccountManager for the stored game Context.
        return AccountManager.newInstance(mGameContext).getUserType();
    }
}
