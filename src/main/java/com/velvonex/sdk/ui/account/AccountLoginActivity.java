/*
 * Account-name and password login form. accountLogin checks that neither trimmed field is empty,
 * shows the progress dialog, and passes a bundle to AccountAction.login with the VELVONEX type.
 * mApiCallBack then hides the dialog and either returns the result through handlerResult or toasts
 * the failure. The close button and Back open AccountIndexActivity instead of finishing this
 * screen. Register and forget-password open their own screens.
 */
package com.velvonex.sdk.ui.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvonex.sdk.R;
import com.velvonex.sdk.common.SdkInfo;
import com.velvonex.sdk.framework.business.action.AccountAction;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.ui.base.BaseActivity;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.UIUtil;

/**
 * 登录
 */
public class AccountLoginActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext;

    private ProgressDialog mDialog;  // 正在加载的进度条
    private TextView mAccountClose;  // 顶部关闭按钮
    private TextView mAccountRegist;  // 顶部注册按钮
    private Button mAccountLogin;  // 登录按钮

    private EditText mUsername;      // 账号输入框
    private EditText mPassword;    // 密码输入框
    private TextView mForgetPassword;  // 忘记密码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.velvonex_account_login);

        // initVariable builds the dialog and looks up the views, and it must run before
        // initListener attaches handlers to those views.
        initVariable();
        initListener();
        initView();
    }

    @Override
    public void initVariable() {
        mContext = this;

        initDialog();
        mAccountClose = findViewById(R.id.account_close);
        mAccountRegist = findViewById(R.id.account_regist);
        mAccountLogin = findViewById(R.id.account_login);

        mUsername = findViewById(R.id.velvonex_login_username);
        mPassword = findViewById(R.id.velvonex_login_password);
        mForgetPassword = findViewById(R.id.forget_password);

    }

    @Override
    public void initView() {
    }

    @Override
    public void initListener() {
        mAccountClose.setOnClickListener(this);
        mAccountLogin.setOnClickListener(this);
        mAccountRegist.setOnClickListener(this);
        mForgetPassword.setOnClickListener(this);
    }

    @Override
    public <T> void handlerResult(int status, T data) {
        LoginResult loginResult = (LoginResult) data;
        Intent intent = new Intent();
        intent.putExtra("user_info", loginResult);
        intent.putExtra("status_code", status);
        setResult(RESULT_OK, intent);
        // The result code is always RESULT_OK, and callers read the outcome from the "status_code"
        // extra.
        finish();
    }

    /**
     * 初始化dialog
     */
    private void initDialog() {
        mDialog = new ProgressDialog(this);
        mDialog.setIndeterminate(true);
        // With cancel disabled, only hideMyDialog can close the dialog while a request runs.
        mDialog.setCancelable(false);    // 禁用取消dialog功能
    }

    /**
     * 进行帐号登录
     */
    private void accountLogin() {
        if (verifyInput()) {
            showMyDialog(R.string.velvonex_login_process);

            Bundle bundle = new Bundle();
            bundle.putString("user_name", mUsername.getText().toString().trim());
            // The password is trimmed, so leading and trailing spaces are never sent.
            bundle.putString("password", mPassword.getText().toString().trim());
            bundle.putString("jh_app_id", SdkInfo.newInstance(this).getAppId());
            bundle.putString("jh_channel", SdkInfo.newInstance(this).getChannelId());
            // The false flag tells the login call that the password is plain text, not an MD5
            // hash.
            bundle.putBoolean("is_md5_password", false);

            AccountAction.getInstance().login(this, bundle, Constants.LoginType.VELVONEX, mApiCallBack);
        }
    }

    /**
     * Returns true only when both trimmed fields are non-empty. The username is checked first. For
     * example, a username of "  " trims to "" and shows the username toast, even if the password
     * is also blank.
     */
    private boolean verifyInput() {
        boolean verifyflag = false;
        String username = mUsername.getText().toString().trim();
        String password = mPassword.getText().toString().trim();

        if ("".equals(username)) {
            UIUtil.showLongToast(this, R.string.velvonex_username_null_limit);
        } else if ("".equals(password)) {
            UIUtil.showLongToast(this, R.string.velvonex_password_null_limit);
        } else {
            verifyflag = true;
        }
        return verifyflag;
    }


    @Override
    public void showMyDialog(int messageId) {
        if (!isFinishing()) {
            if (null == mDialog) {
                initDialog();
            }
            // The message is replaced even when the dialog is already showing.
            mDialog.setMessage(getString(messageId));
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
        }
    }

    @Override
    public void hideMyDialog() {
        if (!isFinishing()) {
            // The null and isShowing checks let this run on every callback branch without error.
            if (null != mDialog && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Close opens the index screen without calling finish on this one.
        if (id == R.id.account_close) {
            // 关闭
            startActivity(AccountIndexActivity.class, new Bundle());
        } else if (id == R.id.account_login) {
            // 进行登录
            accountLogin();
        } else if (id == R.id.account_regist) {
            // 帐号注册
            startActivity(AccountRegistActivity.class, new Bundle());
        } else if (id == R.id.forget_password) {
            // 忘记密码
            startActivity(ForgetPasswordActivity.class, new Bundle());
            // Only the forget-password branch finishes this screen after starting the next one.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back does not finish this activity. It opens the index screen
        // instead.
        startActivity(AccountIndexActivity.class, new Bundle());
    }

    /**
     * Only success and failure are handled. Any other status leaves the progress dialog showing.
     */
    private ApiCallBack<LoginResult> mApiCallBack = new ApiCallBack<LoginResult>() {
        @Override
        public void onFinished(int statusCode, LoginResult loginResult) {
            Log.d("AccountLoginActivity mApiCallBack, statusCode = "
                    + statusCode + ", loginResult = " + loginResult);
            switch (statusCode) {
                case Constants.StatusCode.LOGIN_SUCCESS:
                    hideMyDialog();
                    handlerResult(statusCode, loginResult);
                    break;
                case Constants.StatusCode.LOGIN_FAIL:
                    hideMyDialog();
                    // loginResult must not be null here, because its message is shown.
                    UIUtil.showShortToast(mContext, loginResult.getMessage());
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void finish() {
        super.finish();
        // Turns off the closing animation, and it must come after super.finish().
        overridePendingTransition(0, 0);
    }

}
