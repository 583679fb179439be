/*
 * Lets a user attach an email address to an account. The user first requests a verification code
 * for the typed address, then submits the address and code; both requests go to AccountAction with
 * the same ApiCallBack. That callback drives the screen: it hides the shared progress dialog,
 * shows toasts, opens AccountAutoLoginActivity after a successful bind, and starts a 60-second
 * countdown on the resend button once a code is sent. The countdown runs on a Timer thread and
 * reaches the button only through MHandler, which holds the activity weakly; onDestroy cancels the
 * Timer. The user_name read from the launching intent goes out with the bind request.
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

public class BindEmailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set to this activity in initVariable and used for toasts and SdkInfo lookups, including
     * inside the callback.
     */
    private Context mContext;

    //绑定邮箱
    private EditText mEmail;
    /**
     * One progress dialog shared by both requests; initVariable creates it and showMyDialog
     * rebuilds it if it is null.
     */
    private ProgressDialog mDialog;
    private TextView mClose;
    //验证码
    private EditText mVerificationCode;
    private Button mConfirm;
    private Button mSendVerificationCode;

    /**
     * Message code for countdown ticks; MHandler ignores any other what value.
     */
    private static final int TIME_TASK = 100;
    /**
     * Created on the first successful code request and reused after that; Timer(true) makes its
     * thread a daemon, so it does not keep the process alive.
     */
    private Timer mTimer;
    /**
     * Created lazily next to the timer; it receives one tick per second from the TimerTask.
     */
    private MHandler mHandler;

    /**
     * Read from the intent's action_params bundle; it is sent as user_name and is part of the bind
     * signing input.
     */
    private String userName;

    //()()()()()()()()()()Custom Listener()()()()()()()()()()
    private ApiCallBack<LoginResult> mApiCallBack = (status, loginResult) -> {
        Log.d("BindEmailActivity mApiCallBack, statusCode = " + status + ", loginResult = " + loginResult);
        // Every handled status closes the dialog that showMyDialog opened before the request;
        // unlisted codes fall to default and do nothing.
        switch (status) {
            case Constants.StatusCode.BIND_EMAIL_SUCCESS://绑定成功之后，需要自动登录
                hideMyDialog();
                UIUtil.showShortToast(mContext, R.string.velvonex_bind_email_success);
                startActivity(AccountAutoLoginActivity.class, new Bundle());
                break;
            case Constants.StatusCode.BIND_EMAIL_FAIL:
                hideMyDialog();
                // The failure text comes from the server result, not from a local string resource.
                UIUtil.showShortToast(mContext, loginResult.getMessage());
                break;
            case Constants.StatusCode.GET_VERIFICATION_CODE_SUCCESS:
                if (mHandler == null) {
                    mHandler = new MHandler(BindEmailActivity.this);
                }
                if (mTimer == null) {
                    mTimer = new Timer(true);
                }
                // Stays unclickable until MHandler receives the tick whose arg1 is 0.
                mSendVerificationCode.setClickable(false);
                // No delay and a 1000 ms period, so the first tick arrives at once. Trace: the
                // ticks carry 60, 59, ... 0, which is 61 messages over 60 seconds; after sending 0
                // the counter becomes -1 and the task cancels itself. Cancelling only the task
                // leaves the Timer usable for the next request.
                mTimer.schedule(new TimerTask() {
                    // Each task has its own counter, so every successful request starts counting
                    // from 60.
                    private int time = 60;

                    @Override
                    public void run() {
                        Message message = Message.obtain();
                        message.what = TIME_TASK;
                        message.arg1 = time;
                        // run() executes on the Timer's thread, so it posts the value to the
                        // handler rather than touching the button directly.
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
            default:
                break;
        }
    };

    //()()()()()()()()()()Init()()()()()()()()()()
    private void initDialog() {
        // Not cancelable, so the back key cannot dismiss it while a request is in flight.
        mDialog = new ProgressDialog(this);
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
    }

    @Override
    public void showMyDialog(int resId) {
        // Skipped once the activity is finishing, so no dialog opens over a closing window.
        if (!isFinishing()) {
            if (mDialog == null) {
                initDialog();
            }

            mDialog.setMessage(getString(resId));
            // A dialog that is already showing only gets the new message, so back-to-back requests
            // reuse one dialog.
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
        }
    }

    @Override
    public void hideMyDialog() {
        // Dismissal is skipped once the activity is finishing, and also when no dialog exists or
        // none is showing.
        if (!isFinishing() && mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.velvonex_bind_email);
        // initVariable binds the views that initListener uses, so this order has to stay.
        initVariable();
        initListener();
        initView();
    }

    @Override
    public void initVariable() {
        mContext = this;
        Intent intent = getIntent();
        Bundle actionParams = intent.getBundleExtra("action_params");
        // The launching intent must carry an action_params bundle; userName is null if that bundle
        // has no user_name key.
        userName = actionParams.getString("user_name");
        //init Dialog
        initDialog();

        mClose = findViewById(R.id.close);
        mEmail = findViewById(R.id.email);
        mVerificationCode = findViewById(R.id.verification_code);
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
    public void onBackPressed() {
        // Does not call super: back opens the auto-login screen, the same as the close button.
        startActivity(AccountAutoLoginActivity.class, new Bundle());
    }

    //()()()()()()()()()()Click Callback()()()()()()()()()()
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close) {
            startActivity(AccountAutoLoginActivity.class, new Bundle());
        } else if (id == R.id.confirm) {
            confirm();
        } else if (id == R.id.send_verification_code) {
            requestVerificationCode();
        }
    }

    private boolean verifyInput() {
        // Both fields are trimmed, so whitespace-only input counts as empty. The checks run in
        // order (empty email, email format, empty code), and the first failure shows its toast.
        // Example: a valid address with a blank code shows the code toast and returns false.
        String email = mEmail.getText().toString().trim();
        String verificationCode = mVerificationCode.getText().toString().trim();
        if ("".equals(email)) {
            UIUtil.showLongToast(mContext, R.string.velvonex_username_null_limit);
            return false;
        } else if (Validator.validateEmail(email)) {
            if ("".equals(verificationCode)) {
                UIUtil.showLongToast(mContext, R.string.velvonex_verification_code_null_limit);
                return false;
            } else {
                return true;
            }
        } else {
            UIUtil.showLongToast(mContext, R.string.velvonex_username_illegal_limit);
            return false;
        }
    }

    private void confirm() {
        if (verifyInput()) {
            //请求服务器-绑定邮箱
            showMyDialog(R.string.velvonex_bind_email_process);
            // The fields are read again with the same trim, so the values sent match the ones
            // verifyInput checked.
            String email = mEmail.getText().toString().trim();
            String verificationCode = mVerificationCode.getText().toString().trim();
            Bundle params = new Bundle();
            params.putString("email", email);
            params.putString("verify_code", verificationCode);
            params.putString("jh_app_id", SdkInfo.newInstance(mContext).getAppId());
            params.putString("jh_channel", SdkInfo.newInstance(mContext).getChannelId());
            params.putString("time", TimeUtil.unixTime() + "");
            params.putString("user_name", userName);
            // The sign covers the bundle as filled so far. extra_data is added afterwards and is
            // not part of the signing input, so a field put above this line changes what
            // getBindEmailSign receives.
            params.putString("sign", UrlParmasUtil.getBindEmailSign(params));
            params.putString("extra_data", DeviceInfo.newInstance(this).getDeviceInfoNew());

            // The outcome comes back through mApiCallBack's bind cases.
            AccountAction.getInstance().bindEmail(params, mApiCallBack);

        }
    }

    private void requestVerificationCode() {
        // Checks only the email, with the same order and toasts as verifyInput; the code field is
        // not needed yet.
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
            // This sign input has email, app id, channel and time but no user_name, unlike the
            // bind request.
            params.putString("sign", UrlParmasUtil.getVerificationCodeSign(params));
            params.putString("extra_data", DeviceInfo.newInstance(this).getDeviceInfoNew());

            AccountAction.getInstance().requestVerificationCode(params, mApiCallBack);

        } else {
            UIUtil.showLongToast(mContext, R.string.velvonex_username_illegal_limit);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Zero for both animation resources turns off the closing transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the countdown ends with the screen
        if (mTimer != null) {
            // Timer.cancel discards any scheduled countdown task, so no tick is posted after
            // destruction.
            mTimer.cancel();
        }
    }

    //()()()()()()()()()()UI Callback()()()()()()()()()()
    private static class MHandler extends Handler {
        /**
         * A weak reference means a pending tick does not keep a destroyed activity reachable.
         */
        WeakReference<BindEmailActivity> activityReference;

        public MHandler(BindEmailActivity bindEmailActivity) {
            activityReference = new WeakReference<>(bindEmailActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            BindEmailActivity bindEmailActivity = activityReference.get();
            // Ticks that arrive after the activity has been collected are dropped.
            if (bindEmailActivity == null) {
                return;
            }
            switch (msg.what) {
                case TIME_TASK:
                    // Tick 0 is the last one the task sends, so the label and clickability are
                    // restored here. Any other value shows the try-again text with the seconds
                    // left.
                    if (msg.arg1 == 0) {
                        bindEmailActivity.mSendVerificationCode.setText(R.string.velvonex_request_verification_code);
                        bindEmailActivity.mSendVerificationCode.setClickable(true);
                    } else {
                        bindEmailActivity.mSendVerificationCode.setText(bindEmailActivity.getString(R.string.velvonex_try_again, msg.arg1));
                    }
                    break;
            }
        }
    }
}
