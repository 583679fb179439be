/*
 * Resets a password by email. The user requests a verification code for the address, then submits
 * the address, the code and a new password; both requests go through AccountAction to one
 * ApiCallBack. That callback hides the progress dialog, shows toasts, and navigates away after a
 * successful change; a sent code starts a 60-second countdown on the resend button, driven by a
 * Timer and passed on through MHandler, which holds the activity weakly. Every navigation goes
 * through the startActivity override, which uses the class named by src_activity when one was
 * given, so success, close and back all return there instead of AccountLoginActivity.
 */
package com.velvonex.sdk.ui.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 忘记密码Activity
 */

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set to this activity in initVariable; the callback uses it for toasts.
     */
    private Context mContext;

    //忘记密码
    private EditText mEmail;
    /**
     * Shared by both requests; showMyDialog rebuilds it if it is null.
     */
    private ProgressDialog mDialog;
    private TextView mClose;
    //验证码
    private EditText mVerificationCode;
    private EditText mNewPassword;
    private Button mConfirm;
    private Button mSendVerificationCode;

    /**
     * what value for countdown ticks; MHandler acts on no other.
     */
    private static final int TIME_TASK = 100;
    /**
     * Lazily created daemon Timer that is reused across code requests and cancelled in onDestroy.
     */
    private Timer mTimer;
    private MHandler mHandler;
    /**
     * Fully qualified class name from action_params. When it is null, navigation keeps the class
     * the caller passes.
     */
    private String srcActivity;

    //()()()()()()()()()()Custom Listener()()()()()()()()()()
    private ApiCallBack<LoginResult> mApiCallBack = (status, loginResult) -> {
        Log.d("ForgetPasswordActivity mApiCallBack, statusCode = " + status + ", loginResult = " + loginResult);
        // Besides the password and code results, the login codes are handled too; they only close
        // the dialog, with a toast on failure.
        switch (status) {
            case Constants.StatusCode.CHANGE_PASSWORD_SUCCESS:
                UIUtil.showShortToast(mContext, getString(R.string.velvonex_change_password_success));
                // Passes through the startActivity override below, so srcActivity takes precedence
                // when it is set.
                startActivity(AccountLoginActivity.class, new Bundle());
                hideMyDialog();
                break;
            case Constants.StatusCode.CHANGE_PASSWORD_FAIL:
                // The message comes from the server result.
                UIUtil.showShortToast(mContext, loginResult.getMessage());
                hideMyDialog();
                break;
            case Constants.StatusCode.GET_VERIFICATION_CODE_SUCCESS:
                if (mHandler == null) {
                    mHandler = new MHandler(ForgetPasswordActivity.this);
                }
                if (mTimer == null) {
                    mTimer = new Timer(true);
                }
                // The button stays unclickable until the handler receives the tick with arg1 0.
                mSendVerificationCode.setClickable(false);
                // Runs at once and then every 1000 ms. Trace: the ticks carry 60 down to 0, which
                // is 61 messages; after 0 the counter reaches -1 and the task cancels itself,
                // while the Timer stays usable.
                mTimer.schedule(new TimerTask() {
                    private int time = 60;

                    @Override
                    public void run() {
                        Message message = Message.obtain();
                        message.what = TIME_TASK;
                        message.arg1 = time;
                        // Posted because run() is on the Timer thread, not the one that owns the
                        // button.
                        mHandler.sendMessage(message);
                        time--;
                        if (time < 0) {
                            this.cancel();
                        }
                    }
                }, 0, 1000);
                UIUtil.showShortToast(mContext, R.string.velvonex_request_verification_code_success);
                hideMyDialog();
                break;
            case Constants.StatusCode.GET_VERIFICATION_CODE_FAIL:
                UIUtil.showShortToast(mContext, R.string.velvonex_request_verification_code_fail);
                hideMyDialog();
                break;
            case Constants.StatusCode.LOGIN_SUCCESS:
                hideMyDialog();
                break;
            case Constants.StatusCode.LOGIN_FAIL:
                hideMyDialog();
                UIUtil.showShortToast(mContext, loginResult.getMessage());
                break;
            default:
                break;
        }
    };
    //()()()()()()()()()()Init()()()()()()()()()()

    private void initDialog() {
        // Indeterminate, and not cancelable by the back key while a request runs.
        mDialog = new ProgressDialog(this);
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
    }

    @Override
    public void showMyDialog(int resId) {
        // No dialog is shown once the activity is finishing.
        if (!isFinishing()) {
            if (mDialog == null) {
                initDialog();
            }

            mDialog.setMessage(getString(resId));

            // An open dialog only gets the new message.
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
        }
    }

    @Override
    public void hideMyDialog() {
        // Does nothing while finishing or when no dialog is showing.
        if (!isFinishing() && mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

    }

    //()()()()()()()()()()LifeCycle()()()()()()()()()()
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.velvonex_account_forget_password);
        // Views are bound in initVariable before initListener registers clicks on them.
        initVariable();
        initListener();
        initView();
    }

    @Override
    public void initVariable() {
        mContext = this;
        Intent intent = getIntent();
        // A present intent is expected to carry action_params; src_activity inside it is optional.
        if (intent != null) {
            Bundle actionParams = intent.getBundleExtra("action_params");
            srcActivity = actionParams.getString("src_activity");
            Log.d("ForgetPasswordActivity srcActivity = " + srcActivity);
        }
        //init Dialog
        initDialog();

        mClose = findViewById(R.id.close);
        mEmail = findViewById(R.id.email);
        mVerificationCode = findViewById(R.id.verification_code);
        mNewPassword = findViewById(R.id.new_password);
        mConfirm = findViewById(R.id.confirm);
        mSendVerificationCode = findViewById(R.id.send_verification_code);
    }

    @Override
    public void initListener() {
        mClose.setOnClickListener(this);
        mConfirm.setOnClickListener(this);
        mSendVerificationCode.setOnClickListener(this);
    }

    @Override
    public void initView() {

    }

    @Override
    public <T> void handlerResult(int statusCode, T data) {
    }

    //()()()()()()()()()()Click Callback()()()()()()()()()()
    @Override
    public void onClick(View v) {
        // Dispatches on view id; ids other than the three registered do nothing.
        int id = v.getId();
        if (id == R.id.close) {
            startActivity(AccountLoginActivity.class, new Bundle());
        } else if (id == R.id.confirm) {
            confirm();
        } else if (id == R.id.send_verification_code) {
            requestVerificationCode();
        }
    }

    private void requestVerificationCode() {
        // Only the email is validated here, with the same order and toasts as verifyInput.
        String email = mEmail.getText().toString().trim();
        if ("".equals(email)) {
            UIUtil.showLongToast(mContext, R.string.velvonex_username_null_limit);
        } else if (Validator.validateEmail(email)) {
            //请求服务器-获取验证码
            showMyDialog(R.string.velvonex_request_verification_code_process);
            Bundle params = new Bundle();
            params.putString("email", email);
            params.putString("jh_app_id", SdkInfo.newInstance(mContext).getAppId());
            params.putString("jh_channel", SdkInfo.newInstance(mContext).getChannelId());
            params.putString("time", TimeUtil.unixTime() + "");
            // Signed over email, app id, channel and time; extra_data is added after and stays
            // outside the signing input.
            params.putString("sign", UrlParmasUtil.getVerificationCodeSign(params));
            params.putString("extra_data", DeviceInfo.newInstance(this).getDeviceInfoNew());

            AccountAction.getInstance().requestVerificationCode(params, mApiCallBack);

        } else {
            UIUtil.showLongToast(mContext, R.string.velvonex_username_illegal_limit);
        }
    }

    private void confirm() {
        if (verifyInput()) {
            //请求服务器-忘记密码
            showMyDialog(R.string.velvonex_change_password_process);
            // Values are reread with the same trim, so what is sent matches what verifyInput
            // checked.
            String email = mEmail.getText().toString().trim();
            String verificationCode = mVerificationCode.getText().toString().trim();
            String password = mNewPassword.getText().toString().trim();
            Bundle params = new Bundle();
            params.putString("email", email);
            params.putString("verify_code", verificationCode);
            params.putString("new_password", password);
            params.putString("jh_app_id", SdkInfo.newInstance(mContext).getAppId());
            params.putString("jh_channel", SdkInfo.newInstance(mContext).getChannelId());
            params.putString("time", TimeUtil.unixTime() + "");
            // The sign covers the six fields above; adding a field before this line changes the
            // getChangePasswordSign input.
            params.putString("sign", UrlParmasUtil.getChangePasswordSign(params));
            params.putString("extra_data", DeviceInfo.newInstance(this).getDeviceInfoNew());

            // The outcome returns through mApiCallBack's change-password cases.
            AccountAction.getInstance().changePassword(params, mApiCallBack);
        }
    }

    private boolean verifyInput() {
        // All three fields are trimmed, so whitespace-only input counts as empty. The checks run
        // in order (empty email, email format, empty code, empty password, validatePassword), and
        // the first failure shows its toast. Example: a valid address and code with a password
        // that validatePassword rejects returns false with the length message.
        String email = mEmail.getText().toString().trim();
        String verificationCode = mVerificationCode.getText().toString().trim();
        String password = mNewPassword.getText().toString().trim();
        if ("".equals(email)) {
            UIUtil.showLongToast(mContext, R.string.velvonex_username_null_limit);
            return false;
        } else if (Validator.validateEmail(email)) {
            if ("".equals(verificationCode)) {
                UIUtil.showLongToast(mContext, R.string.velvonex_verification_code_null_limit);
                return false;
            } else if ("".equals(password)) {
                UIUtil.showLongToast(mContext, R.string.velvonex_password_null_limit);
                return false;
            } else if (Validator.validatePassword(password)) {
                return true;
            } else {
                // Any rejection by validatePassword is reported with the length message.
                UIUtil.showLongToast(mContext, R.string.velvonex_password_length_limit);
                return false;
            }
        } else {
            UIUtil.showLongToast(mContext, R.string.velvonex_username_illegal_limit);
            return false;
        }
    }
    //()()()()()()()()()()UI Callback()()()()()()()()()()

    @Override
    public void finish() {
        super.finish();
        // Zero resources turn off the closing animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // Does not call super; the target goes through the override, so srcActivity wins when it
        // is set.
        startActivity(AccountLoginActivity.class, new Bundle());
    }

    @Override
    public void startActivity(Class tClass, Bundle bundle) {
        // Return to the activity that opened this screen, if one was given
        if (srcActivity != null) {
            try {
                // Needs the full class name. On ClassNotFoundException the stack trace is printed
                // and the passed tClass is kept.
                tClass = Class.forName(srcActivity);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // The caller's Bundle is passed on unchanged.
        super.startActivity(tClass, bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the countdown ends with the screen
        if (mTimer != null) {
            // Cancelling the Timer drops any scheduled tick.
            mTimer.cancel();
        }
    }

    private static class MHandler extends Handler {
        /**
         * Weak, so a queued tick does not keep a destroyed activity reachable.
         */
        WeakReference<ForgetPasswordActivity> activityReference;

        MHandler(ForgetPasswordActivity forgetPasswordActivity) {
            activityReference = new WeakReference<>(forgetPasswordActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            ForgetPasswordActivity forgetPasswordActivity = activityReference.get();
            // Ticks that arrive after collection are ignored.
            if (forgetPasswordActivity == null) {
                return;
            }
            switch (msg.what) {
                case TIME_TASK:
                    // 0 is the final tick, so the label and clickability are restored; other
                    // values show the try-again text with the seconds left.
                    if (msg.arg1 == 0) {
                        forgetPasswordActivity.mSendVerificationCode.setText(R.string.velvonex_request_verification_code);
                        forgetPasswordActivity.mSendVerificationCode.setClickable(true);
                    } else {
                        forgetPasswordActivity.mSendVerificationCode.setText(forgetPasswordActivity.getString(R.string.velvonex_try_again, msg.arg1));
                    }
                    break;
            }
        }
    }

}
