/*
 * Registration form that uses an email address as the user name. verifyInput checks the fields in
 * a fixed order and shows one toast for the first problem it finds. regist then hides the
 * keyboard, shows the progress dialog, builds a signed bundle and calls AccountAction.regist.
 * mApiCallBack finishes with the result on LOGIN_SUCCESS, and toasts on failure. The close button
 * and Back both open AccountLoginActivity.
 */
package com.velvonex.sdk.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvonex.sdk.R;
import com.velvonex.sdk.common.DeviceInfo;
import com.velvonex.sdk.common.SdkInfo;
import com.velvonex.sdk.framework.business.action.AccountAction;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.ui.base.BaseActivity;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.TimeUtil;
import com.velvonex.sdk.utils.UIUtil;
import com.velvonex.sdk.utils.UrlParmasUtil;
import com.velvonex.sdk.utils.Validator;

/**
 * 注册
 */
public class AccountRegistActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext;

    private TextView mRegistClose;  // 顶部关闭按钮
    private Button mAccountRegist;  // 注册按钮

    /**
     * Holds an email address, which verifyInput checks with Validator.validateEmail.
     */
    private EditText mUsername;          // 邮箱
    private EditText mPassword;          // 密码
    private EditText mPasswordConfirm;   // 确认密码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.velvonex_account_regist);

        initVariable();
        initListener();
        initView();
    }

    @Override
    public void initVariable() {
        mContext = this;
        mRegistClose = findViewById(R.id.regist_close);
        mAccountRegist = findViewById(R.id.account_regist);

        mUsername = findViewById(R.id.velvonex_regist_username);
        mPassword = findViewById(R.id.velvonex_regist_password);
        mPasswordConfirm = findViewById(R.id.velvonex_regist_password_confirm);
    }

    @Override
    public void initView() {
    }

    @Override
    public void initListener() {
        mRegistClose.setOnClickListener(this);
        mAccountRegist.setOnClickListener(this);
    }


    @Override
    public <T> void handlerResult(int status, T data) {
        LoginResult loginResult = (LoginResult) data;
        Intent intent = new Intent();
        intent.putExtra("user_info", loginResult);
        intent.putExtra("status_code", status);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 校验用户输入的合法性
     *
     * @return 校验结果
     */
    private boolean verifyInput() {
        // The checks run in order: empty username, email format, empty password, password rule,
        // then confirmation match. Only the first failure gets a toast. All three values are
        // trimmed, so "pass1 " and "pass1" count as matching.
        boolean verifyflag = false;
        String username = mUsername.getText().toString().trim();
        String password = mPassword.getText().toString().trim();
        String passwordConfirm = mPasswordConfirm.getText().toString().trim();

        if ("".equals(username)) {
            UIUtil.showLongToast(mContext, R.string.velvonex_username_null_limit);
        } else if (!Validator.validateEmail(username)) {
            UIUtil.showLongToast(mContext, R.string.velvonex_username_illegal_limit);
        } else if ("".equals(password)) {
            UIUtil.showLongToast(mContext, R.string.velvonex_password_null_limit);
        } else if (!Validator.validatePassword(password)) {  // 密码不合法
            UIUtil.showLongToast(mContext, R.string.velvonex_password_length_limit);
        } else if (!password.equals(passwordConfirm)) {  //密码和确认密码不一致
            UIUtil.showLongToast(mContext, R.string.velvonex_password_confirm_limit);
        } else {
            verifyflag = true;
        }
        return verifyflag;
    }


    /**
     * 账号注册
     */
    private void regist() {
        if (verifyInput()) {

            // Hides the soft keyboard so the progress dialog is not covered. Any view's window
            // token works, because they share one window.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            //隐藏软键盘
            imm.hideSoftInputFromWindow(mUsername.getWindowToken(), 0);

            // showMyDialog and hideMyDialog are not defined in this class, so the inherited
            // versions are used.
            showMyDialog(R.string.velvonex_regist_process);

            Bundle bundle = new Bundle();
            // The raw field text is sent here, without the trim applied in verifyInput.
            bundle.putString("user_name", mUsername.getText().toString());
            bundle.putString("password", mPassword.getText().toString());
            bundle.putString("extra_data", DeviceInfo.newInstance(mContext).getDeviceInfo());
            // The time is sent as a string built by concatenation.
            bundle.putString("time", "" + TimeUtil.unixTime());
            bundle.putString("jh_app_id", SdkInfo.newInstance(mContext).getAppId());
            bundle.putString("jh_channel", SdkInfo.newInstance(mContext).getChannelId());
            // The sign is computed from the bundle as filled so far, so this put must stay after
            // the fields it covers.
            bundle.putString("sign", UrlParmasUtil.getRegistSign(bundle));

            // A successful registration reports back with LOGIN_SUCCESS, which ends this screen
            // through handlerResult.
            AccountAction.getInstance().regist(bundle, mApiCallBack);
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Close opens the login screen without calling finish here.
        if (id == R.id.regist_close) {
            // 关闭
            startActivity(AccountLoginActivity.class, new Bundle());
        } else if (id == R.id.account_regist) {
            // 进行注册
            regist();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back does not finish this activity and opens the login screen
        // instead.
        startActivity(AccountLoginActivity.class, new Bundle());
    }

    /**
     * REGIST_FAIL is logged and shown as a long toast, while LOGIN_FAIL gets a short one. Other
     * statuses are ignored and leave the dialog showing.
     */
    private ApiCallBack<LoginResult> mApiCallBack = new ApiCallBack<LoginResult>() {
        @Override
        public void onFinished(int statusCode, LoginResult loginResult) {
            Log.d("AccountRegistActivity mApiCallBack, statusCode = "
                    + statusCode + ", loginResult = " + loginResult);
            switch (statusCode) {
                case Constants.StatusCode.LOGIN_SUCCESS:
                    hideMyDialog();
                    // handlerResult packs the result into the Intent extras "user_info" and
                    // "status_code" under RESULT_OK and then finishes.
                    handlerResult(statusCode, loginResult);
                    break;
                case Constants.StatusCode.LOGIN_FAIL:
                    hideMyDialog();
                    UIUtil.showShortToast(mContext, loginResult.getMessage());
                    break;
                case Constants.StatusCode.REGIST_FAIL:
                    hideMyDialog();
                    Log.e("AccountIndexActivity receive regist fail callback, the error msg is " + loginResult.toString());
                    UIUtil.showLongToast(mContext, loginResult.getMessage());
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
