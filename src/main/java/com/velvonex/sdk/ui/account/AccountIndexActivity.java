/*
 * The login entry screen offers guest, Facebook and Google sign-in, links to the account-name
 * login screen, and returns the outcome to whoever opened it. Clicks go through onClick to
 * AccountAction, and every result comes back through the shared mApiCallBack. That callback hides
 * the progress dialog and then either shows the guest welcome dialog or calls handlerResult, which
 * packs the result into an Intent and finishes. The guest, Facebook and Google buttons each do
 * nothing but toast until the protocol checkbox is ticked. Facebook and Google results arrive in
 * onActivityResult, which forwards them to the ILogin stored by the last click.
 */
package com.velvonex.sdk.ui.account;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.velvonex.sdk.R;
import com.velvonex.sdk.common.DeviceInfo;
import com.velvonex.sdk.common.SdkInfo;
import com.velvonex.sdk.framework.business.action.AccountAction;
import com.velvonex.sdk.framework.business.login.FacebookLogin;
import com.velvonex.sdk.framework.business.login.GoogleLogin;
import com.velvonex.sdk.iapi.account.ILogin;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.ui.base.BaseActivity;
import com.velvonex.sdk.ui.widget.ProtocolDialog;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.FileUtil;
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.TimeUtil;
import com.velvonex.sdk.utils.UIUtil;
import com.velvonex.sdk.utils.UrlParmasUtil;

/**
 * 登录首页
 */
public class AccountIndexActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set to this in initVariable; it is used for toasts and for building the guest welcome
     * dialog.
     */
    private Context mContext;

    private ProgressDialog mDialog;  // 正在加载的进度条
    private CheckBox mProtocolConfirm;  // 协议确认叉
    private TextView mProtocol;  // 协议内容
    private ImageView mFastLogin;  // 免注册快速登录
    private ImageView mFacebookLogin;  // Facebook登录
    private ImageView mGoogleLogin;  // Google登录
    private ImageView mAccountLogin;  // 帐号登录

    /**
     * Holds the ILogin returned by the last Facebook or Google click. onActivityResult picks its
     * forwarding path from the runtime type of this object, and each new click replaces it.
     */
    private ILogin mILogin;
    /**
     * Tells mApiCallBack that a pending success belongs to a guest login, so it shows the welcome
     * dialog instead of finishing at once. The flag is cleared only in the success branch.
     */
    private boolean isFastLogin = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.velvonex_account_index);
        // initVariable must run before initListener, because listeners are attached to the views
        // that initVariable looks up.
        initVariable();
        initView();
        initListener();
    }

    @Override
    public void initVariable() {
        mContext = this;
        mProtocol = findViewById(R.id.protocol_text);
        mProtocolConfirm = findViewById(R.id.protocol_confirm);

        mFastLogin = findViewById(R.id.fastlogin_img);
        mFacebookLogin = findViewById(R.id.facebook_img);
        mGoogleLogin = findViewById(R.id.google_img);
        mAccountLogin = findViewById(R.id.userlogin_img);

        // The dialog is created up front, and showMyDialog recreates it if the field is ever null.
        initDialog();
    }

    @Override
    public void initView() {
    }

    @Override
    public void initListener() {
        mProtocol.setOnClickListener(this);
        mFastLogin.setOnClickListener(this);
        mFacebookLogin.setOnClickListener(this);
        mGoogleLogin.setOnClickListener(this);
        mAccountLogin.setOnClickListener(this);
    }


    @Override
    public <T> void handlerResult(int status, T data) {
        // The unchecked cast requires data to be a LoginResult. The caller reads the extras
        // "user_info" and "status_code". RESULT_OK is always set, so the outcome travels in the
        // status extra.
        LoginResult loginResult = (LoginResult) data;
        Intent intent = new Intent();
        intent.putExtra("user_info", loginResult);
        intent.putExtra("status_code", status);
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * 初始化dialog
     */
    private void initDialog() {
        // Indeterminate and non-cancelable, so the user cannot dismiss it while a request runs.
        // Only hideMyDialog closes it.
        mDialog = new ProgressDialog(this);
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
    }

    /**
     * 打开用户服务协议
     */
    private void showProtocol() {
        // 打开用户服务协议界面
        ProtocolDialog dialog = new ProtocolDialog(this, mApiCallBack);
        // The dialog reports back through mApiCallBack, where a PROTOCOL_CONFIRM status ticks the
        // checkbox.
        dialog.show();
    }


    /**
     * 显示免注册登录的结果
     */
    private void showFastLoginResult(final LoginResult loginResult) {
        final Dialog resultDialog = new Dialog(mContext, R.style.velvonex_fast_login_success_dialog_style);
        View view = LayoutInflater.from(mContext).inflate(R.layout.velvonex_fast_login_success_dialog, null);

        Button enter = view.findViewById(R.id.enter_game);
        TextView resultMsg = view.findViewById(R.id.result_msg);
        // The layout text of result_msg serves as a format pattern, and the user name fills its
        // placeholder. For example, a pattern "Welcome %s" with name "g01" gives "Welcome g01".
        // getUserInfo() must not be null.
        resultMsg.setText(String.format(resultMsg.getText().toString(), loginResult.getUserInfo().getUserName()));

        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultDialog.dismiss();
                // The result dialog cannot be cancelled, so this button is the only path that
                // hands a guest success to the caller.
                handlerResult(Constants.StatusCode.LOGIN_SUCCESS, loginResult);
            }
        });

        resultDialog.setContentView(view);
        resultDialog.setCancelable(false);
        resultDialog.show();

    }


    /**
     * 游客账号登录。
     */
    private void fastLogin() {
        if (!mProtocolConfirm.isChecked()) {
            UIUtil.showLongToast(mContext, R.string.velvonex_protocol_confirm_first);
        } else {
            // The flag is set before the request starts, so the callback sees it when the answer
            // arrives.
            isFastLogin = true;
            showMyDialog(R.string.velvonex_regist_process);

            Bundle bundle = new Bundle();
            bundle.putString("extra_data", DeviceInfo.newInstance(this).getDeviceInfo());
            // The time is turned into a string by concatenation, because the bundle only takes
            // strings here.
            bundle.putString("time", "" + TimeUtil.unixTime());
            bundle.putString("jh_app_id", SdkInfo.newInstance(this).getAppId());
            bundle.putString("jh_channel", SdkInfo.newInstance(this).getChannelId());
            // The sign is computed from the bundle as filled so far, so this put must stay after
            // the fields it is meant to cover.
            bundle.putString("sign", UrlParmasUtil.getGuestLoginSign(bundle));

            AccountAction.getInstance().guestLogin(bundle, mApiCallBack);
        }
    }


    @Override
    public void showMyDialog(int messageId) {
        // Nothing is shown once the activity is finishing, so no dialog is attached to a closing
        // window.
        if (!isFinishing()) {
            if (null == mDialog) {
                initDialog();
            }
            // The message is replaced even when the dialog is already visible, so a second call
            // only changes its text.
            mDialog.setMessage(getString(messageId));
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
        }
    }

    @Override
    public void hideMyDialog() {
        if (!isFinishing()) {
            // The null and isShowing checks make extra calls do nothing, for example from callback
            // branches that run after the dialog was never shown.
            if (null != mDialog && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.protocol_text) {
            // 打开用户服务协议
            showProtocol();
        } else if (id == R.id.fastlogin_img) {
            // 游客账号登录
            fastLogin();
        } else if (id == R.id.facebook_img) {
            // Facebook登录
            if (!mProtocolConfirm.isChecked()) {
                UIUtil.showLongToast(mContext, R.string.velvonex_protocol_confirm_first);
            } else {
                // The returned ILogin is kept so onActivityResult can forward the platform's
                // answer to it. An empty Bundle is passed.
                mILogin = AccountAction.getInstance().login(this, new Bundle(), Constants.LoginType.FACEBOOK, mApiCallBack);
            }
        } else if (id == R.id.google_img) {
            // Google登录
            if (!mProtocolConfirm.isChecked()) {
                UIUtil.showLongToast(mContext, R.string.velvonex_protocol_confirm_first);
            } else {
                mILogin = AccountAction.getInstance().login(this, new Bundle(), Constants.LoginType.GOOGLE, mApiCallBack);
            }
        } else if (id == R.id.userlogin_img) {
            // 用户名登录
            startActivity(AccountLoginActivity.class, new Bundle());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are ignored unless a Facebook or Google login has been started.
        if (mILogin != null) {
            if (mILogin instanceof GoogleLogin) {  // Google登陆
                Log.e("AccountIndexActivity onActivityResult, about google login, requestCode = " + requestCode);
                // Only the RC_SIGN_IN request code is handled for Google, and any other code is
                // dropped.
                if (requestCode == GoogleLogin.RC_SIGN_IN) {
                    GoogleLogin googleLogin = (GoogleLogin) mILogin;
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    googleLogin.handleSignInResult(result);
                }
            } else if (mILogin instanceof FacebookLogin) {  // Facebook登陆
                if (null != data) {
                    // When an Intent is present, its description is written to a log file on the
                    // sdcard.
                    FileUtil.writeLogToSdcard(this,
                            getClass() + " -- FacebookLogin onActivityResult data = " + data.toString());
                }
                FacebookLogin facebookLogin = (FacebookLogin) mILogin;
                // Facebook's CallbackManager receives every request code and result code
                // unfiltered.
                facebookLogin.getCallbackManager().onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * LOGIN_FAIL and LOGIN_CANCEL get the same treatment. Codes not listed leave the progress
     * dialog as it is. loginResult must not be null in the failure branches, because its message
     * is read.
     */
    private ApiCallBack<LoginResult> mApiCallBack = new ApiCallBack<LoginResult>() {
        @Override
        public void onFinished(int statusCode, LoginResult loginResult) {
            Log.d("AccountIndexActivity mApiCallBack, statusCode = "
                    + statusCode + ", loginResult = " + loginResult);
            switch (statusCode) {
                case Constants.StatusCode.LOGIN_SUCCESS:
                    hideMyDialog();
                    if (isFastLogin) {
                        showFastLoginResult(loginResult);
                        // Cleared after the welcome dialog is shown, so a later Facebook or Google
                        // success finishes directly.
                        isFastLogin = false;
                    } else {
                        handlerResult(statusCode, loginResult);
                    }
                    break;
                case Constants.StatusCode.LOGIN_FAIL:
                    hideMyDialog();
                    UIUtil.showShortToast(mContext, loginResult.getMessage());
                    break;
                case Constants.StatusCode.LOGIN_CANCEL:
                    hideMyDialog();
                    UIUtil.showShortToast(mContext, loginResult.getMessage());
                    break;
                case Constants.StatusCode.REGIST_FAIL:
                    hideMyDialog();
                    Log.e("AccountIndexActivity receive regist fail callback, the error msg is " + loginResult.toString());
                    UIUtil.showLongToast(mContext, loginResult.getMessage());
                    break;
                // This status comes from the protocol dialog. It only ticks the box and leaves the
                // progress dialog untouched.
                case Constants.StatusCode.PROTOCOL_CONFIRM:
                    // 勾选协议确认框
                    mProtocolConfirm.setChecked(true);
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() with 0 and 0 to turn off the closing animation.
        overridePendingTransition(0, 0);
    }
}
