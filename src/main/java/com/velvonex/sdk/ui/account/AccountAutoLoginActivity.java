/*
 * Screen that shows the signed-in account and whether Facebook, Google and email are bound to it.
 * From here the user can continue the game, switch account, reset the password or bind a platform.
 * Each resume queries the bind status, and the answer reaches the shared mApiCallBack, which fills
 * the labels. Continuing logs in again with the stored user and, on success, returns the
 * LoginResult as the activity result and closes. Facebook and Google binds keep their login object
 * in mILogin, so onActivityResult can route sign-in results to it.
 */
package com.velvonex.sdk.ui.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.velvonex.sdk.R;
import com.velvonex.sdk.common.DeviceInfo;
import com.velvonex.sdk.common.SdkInfo;
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.framework.business.action.AccountAction;
import com.velvonex.sdk.framework.business.login.AccountManager;
import com.velvonex.sdk.framework.business.login.FacebookLogin;
import com.velvonex.sdk.framework.business.login.GoogleLogin;
import com.velvonex.sdk.iapi.account.ILogin;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.ui.base.BaseActivity;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.FileUtil;
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.TimeUtil;
import com.velvonex.sdk.utils.UIUtil;
import com.velvonex.sdk.utils.UrlParmasUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountAutoLoginActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Loaded once in initVariable; its user name, password, open id, type and nick name feed every
     * request this screen builds.
     */
    private UserInfo mUserInfo;
    private Context mContext;
    private Button mContinueGame ;
    private TextView mSwitchAccount;
    private TextView mForgetPassword;
    private TextView mFacebookBindStatus;
    private TextView mCurrentAccount;
    private TextView mGoogleBindStatus;
    private TextView mEmailBindStatus;
    private TextView mFacebookBindNow ;
    private TextView mGoogleBindNow ;
    private TextView mEmailBindNow ;
    /**
     * Set only by a Facebook or Google bind; onActivityResult picks the result handler by its
     * runtime type and ignores results while it is null.
     */
    private ILogin mILogin;
    /**
     * Set before a bind flow starts so that the next success (code 0) is consumed as a bind and
     * does not close the screen; continuing the game clears it.
     */
    private boolean bindAction = false; // 判断是否为绑定渠道，true则是绑定渠道
    /**
     * Created in initVariable and re-created by showMyDialog if it is missing.
     */
    private ProgressDialog mDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.velvonex_account_auto_login);
        // Order matters: initVariable finds the views and loads mUserInfo, which initView and
        // initListener then use.
        initVariable();
        initView();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running the query on every resume refreshes the labels after returning from
        // BindEmailActivity or any other screen.
        checkBindPlatform();
    }

    private void checkBindPlatform() {
        Bundle args = new Bundle();
        args.putString("user_name", mUserInfo.getUserName());
        args.putString("jh_app_id", SdkInfo.newInstance(mContext).getAppId());
        args.putString("jh_channel", SdkInfo.newInstance(mContext).getChannelId());
        args.putString("time", TimeUtil.unixTime() + "");
        // The sign is computed from the bundle once user_name, app id, channel and time are in it.
        args.putString("sign", UrlParmasUtil.getCheckBindPlatformSign(args));
        AccountAction.getInstance().checkBindPlatform(args, mApiCallBack);

    }
    /**
     * One callback serves the bind-status query, continuing the game and Facebook or Google binds.
     * The status code alone decides what happens. Any code not listed is ignored, leaving the
     * dialog and labels unchanged.
     */
    private ApiCallBack<LoginResult> mApiCallBack = new ApiCallBack<LoginResult>() {
        @Override
        public void onFinished(int statusCode, LoginResult loginResult) {
            Log.d("AccountAutoLoginActivity mApiCallBack, statusCode = " + statusCode + ", loginResult = " + loginResult);
            switch (statusCode) {
                case Constants.StatusCode.LOGIN_SUCCESS:
                    // 登录或注册成功
                    hideMyDialog();
                    // During a bind, success clears the flag and queries the bind status again.
                    if (bindAction) {
                        // 说明是渠道绑定过程中
                        bindAction = false;
                        checkBindPlatform();
                    } else {
                        // Outside a bind, success returns the result to the caller and closes this
                        // screen.
                        handlerResult(statusCode, loginResult);
                    }
                    break;
                case Constants.StatusCode.LOGIN_FAIL:
                    // 登录或注册失败
                    hideMyDialog();
                    // The failure text comes from the LoginResult message and is shown as a short
                    // toast.
                    UIUtil.showShortToast(mContext, loginResult.getMessage());
                    break;
                case Constants.StatusCode.LOGIN_CANCEL:
                    // 网络不可用
                    hideMyDialog();
                    UIUtil.showShortToast(mContext, loginResult.getMessage());
                    break;
                case Constants.StatusCode.CHECK_BIND_PLATFORM_SUCCESS:
                    // 查询渠道绑定状态成功
                    handleBindPlatformMsg(loginResult.getMessage());
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    public void initVariable() {
        mContext = this;
        // Read once; later changes to the stored user are not seen by this screen.
        mUserInfo = AccountManager.newInstance(this).getUserInfo();
        // The dialog is created before any request can call showMyDialog or hideMyDialog.
        initDialog();
        mSwitchAccount = findViewById(R.id.switch_account);
        mForgetPassword = findViewById(R.id.forget_password);
        mCurrentAccount = findViewById(R.id.current_account);
        mFacebookBindStatus = findViewById(R.id.bind_facebook_status);
        mGoogleBindStatus = findViewById(R.id.bind_google_status);
        mEmailBindStatus = findViewById(R.id.bind_email_status);
        mFacebookBindNow = findViewById(R.id.bind_facebook_now);
        mGoogleBindNow = findViewById(R.id.bind_google_now);
        mEmailBindNow = findViewById(R.id.bind_email_now);
        mContinueGame = findViewById(R.id.continue_game);
    }

    @Override
    public void initListener() {
        mSwitchAccount.setOnClickListener(this);
        mForgetPassword.setOnClickListener(this);
        mFacebookBindNow.setOnClickListener(this);
        mGoogleBindNow.setOnClickListener(this);
        mEmailBindNow.setOnClickListener(this);
        mContinueGame.setOnClickListener(this);
    }

    @Override
    public void initView() {
        // The nick name is placed into the localized format string.
        mCurrentAccount.setText(String.format(getString(R.string.velvonex_current_account), mUserInfo.getNickName()));
    }

    @Override
    public <T> void handlerResult(int statusCode, T result) {
        // Callers pass a LoginResult; any other type would throw ClassCastException here.
        LoginResult loginResult = (LoginResult) result;
        Intent intent = new Intent();
        // The result intent carries the LoginResult under user_info and the status code under
        // status_code.
        intent.putExtra("user_info", loginResult);
        intent.putExtra("status_code", statusCode);
        setResult(RESULT_OK, intent);
        // finish() is overridden below to suppress the exit animation.
        finish();
    }

    private void handleBindPlatformMsg(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            // All four keys are read before any label changes. A missing or mistyped key throws
            // JSONException, which is caught below, so in that case no label is touched.
            // email_addr is read even when email is 0, so it must always be present.
            int facebookState = jsonObject.getInt("facebook");
            int googleState = jsonObject.getInt("googleplay");
            int velvonexState = jsonObject.getInt("email");

            String bindEmailInfo = jsonObject.getString("email_addr");
            // 0 means not bound and shows the bind button; any other value means bound and hides
            // it. For example, facebook 0 with googleplay 1 shows only the Facebook button.
            if (facebookState == 0) {
                // 未绑定
                mFacebookBindStatus.setText(R.string.velvonex_no_bind_account);
                mFacebookBindNow.setVisibility(View.VISIBLE);
            } else {
                mFacebookBindStatus.setText(R.string.velvonex_had_bind_account);
                mFacebookBindNow.setVisibility(View.GONE);
            }

            if (googleState == 0) {
                // 未绑定
                mGoogleBindStatus.setText(R.string.velvonex_no_bind_account);
                mGoogleBindNow.setVisibility(View.VISIBLE);
            } else{
                mGoogleBindStatus.setText(R.string.velvonex_had_bind_account);
                mGoogleBindNow.setVisibility(View.GONE);
            }

            if (velvonexState == 0) {
                // 未绑定
                mEmailBindStatus.setText(R.string.velvonex_no_bind_account);
                mEmailBindNow.setVisibility(View.VISIBLE);
            } else {
                // When email is bound, the label shows the bound address from email_addr.
                mEmailBindStatus.setText(String.format(getString(R.string.velvonex_bind_velvonex_account), bindEmailInfo));
                mEmailBindNow.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showMyDialog(int messageId) {
        // Skipped while the activity is finishing, so no dialog is shown on a closing window.
        if (!isFinishing()) {
            if (mDialog == null) {
                initDialog();
            }
            mDialog.setMessage(getString(messageId));
            // Repeated calls only change the message of a dialog already showing.
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
        }
    }

    @Override
    public void hideMyDialog() {
        // Does nothing while finishing or before the dialog exists.
        if (!isFinishing() && mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    }

    private void initDialog() {
        mDialog = new ProgressDialog(this);
        mDialog.setIndeterminate(true);
        // Indeterminate and not cancelable, so only hideMyDialog closes it.
        mDialog.setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.switch_account) {
            // The account is switched before the account index screen opens; this screen is not
            // finished here.
            AccountAction.getInstance().switchAccount();
            startActivity(AccountIndexActivity.class, new Bundle());
        } else if (id == R.id.forget_password) {
            Bundle bundle = new Bundle();
            // The forgot-password screen is told which activity opened it.
            bundle.putString("src_activity", AccountAutoLoginActivity.class.getName());
            startActivity(ForgetPasswordActivity.class, bundle);
        } else if (id == R.id.bind_facebook_now) {
            bindPlatform(Constants.LoginType.FACEBOOK);
        } else if (id == R.id.bind_google_now) {
            bindPlatform(Constants.LoginType.GOOGLE);
        } else if (id == R.id.bind_email_now) {
            // The literal 1 selects the email branch in bindPlatform.
            bindPlatform(1);
        } else if (id == R.id.continue_game) {
            continueGame();
        }
    }


    private void continueGame() {
        // Cleared so that the coming success finishes the screen instead of refreshing bind
        // status.
        bindAction = false;
        showMyDialog(R.string.velvonex_login_process);
        int userType = mUserInfo.getUserType();
        Bundle args = new Bundle();
        // Types 0 and 1 log in with the stored user name and password, with is_md5_password set to
        // true. Any other type takes the third-party path.
        if (userType == 0 || userType == 1) {
            // 自动登录方式（游客或邮箱账号）
            args.putInt("user_type", userType);
            args.putString("user_name", mUserInfo.getUserName());
            args.putString("password", mUserInfo.getPassword());
            args.putString("jh_app_id", SdkInfo.newInstance(this).getAppId());
            args.putString("jh_channel", SdkInfo.newInstance(this).getChannelId());
            args.putBoolean("is_md5_password", true);
            AccountAction.getInstance().login(this, args, Constants.LoginType.VELVONEX, mApiCallBack);

        } else {
            // 第三方渠道登录
            args.putString("user_name", mUserInfo.getUserName());
            args.putString("open_id", mUserInfo.getOpenId());
            // Only types 2 and 3 add platform, user_type and nick_name. Any other type goes on
            // without them.
            if (userType == 2) {
                // Facebook
                args.putString("platform", 2 + "");
                args.putInt("user_type", 2);
                args.putString("nick_name", mUserInfo.getNickName());

            } else if (userType == 3) {
                // Google
                args.putString("platform", 3 + "");
                args.putInt("user_type", 3);
                args.putString("nick_name", mUserInfo.getNickName());
            }
            args.putString("extra_data", DeviceInfo.newInstance(this).getDeviceInfo());
            args.putString("time", TimeUtil.unixTime() + "");
            args.putString("jh_app_id", SdkInfo.newInstance(this).getAppId());
            args.putString("jh_channel", SdkInfo.newInstance(this).getChannelId());
            // The sign is computed from all fields added so far, so it comes last.
            args.putString("sign", UrlParmasUtil.getOtherPlatformRegistSign(args));
            AccountAction.getInstance().otherPlatformLogin(args, mApiCallBack);
        }
    }

    private void bindPlatform(int loginType) {
        // Also set for the email case, which opens a separate screen; the flag stays true until a
        // later success or continuing the game clears it.
        bindAction = true;
        if (loginType == Constants.LoginType.FACEBOOK) {
            // Facebook，以绑定方式登录
            Bundle args = new Bundle();
            // Both bind branches send BIND_ACCOUNT as login_type along with the current user as
            // JSON. They keep the returned ILogin for onActivityResult.
            args.putInt("login_type", Constants.LoginType.BIND_ACCOUNT);
            args.putString("user_info", AccountManager.newInstance(mContext).userInfoToJson(mUserInfo));
            mILogin = AccountAction.getInstance().login(this, args, Constants.LoginType.FACEBOOK, mApiCallBack);
        } else if (loginType == Constants.LoginType.GOOGLE) {
            // Google，以绑定方式登录
            Bundle args = new Bundle();
            args.putInt("login_type", Constants.LoginType.BIND_ACCOUNT);
            args.putString("user_info", AccountManager.newInstance(mContext).userInfoToJson(mUserInfo));
            mILogin = AccountAction.getInstance().login(this, args, Constants.LoginType.GOOGLE, mApiCallBack);
        } else if (loginType == 1){
            // 绑定邮箱
            Bundle args = new Bundle();
            args.putString("user_name", mUserInfo.getUserName());
            // Email binding opens its own screen. onResume then queries the bind status again when
            // the user comes back.
            startActivity(BindEmailActivity.class, args);
        }
    }









    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mILogin != null) {
            if (mILogin instanceof GoogleLogin) {
                // Google登录结果
                Log.e("AccountAutoLoginActivity onActivityResult, about google login, requestCode = " + requestCode);
                // Only the RC_SIGN_IN request code is decoded into a GoogleSignInResult; other
                // codes are dropped.
                if (requestCode == GoogleLogin.RC_SIGN_IN) {
                    GoogleLogin googleLogin = (GoogleLogin) mILogin;
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    googleLogin.handleSignInResult(result);
                }
            } else if (mILogin instanceof FacebookLogin) {
                if (data != null) {
                    // When data is present, the raw intent is written to the sdcard log before
                    // being handled.
                    FileUtil.writeLogToSdcard(this, getClass() + " -- FacebookLogin onActivityResult data = " + data.toString());
                }
                // Facebook登录结果
                FacebookLogin facebookLogin = (FacebookLogin) mILogin;
                // Every request code is handed to Facebook's callback manager, which decides what
                // it handles.
                facebookLogin.getCallbackManager().onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animations remove the exit transition each time the screen closes, including after
        // handlerResult.
        overridePendingTransition(0,0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
