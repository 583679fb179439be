/*
 * Hosts a payment page in a WebView, lets that page's script start a purchase on a chosen
 * platform, and moves each purchase through asynchronous steps toward a result returned to the
 * caller with setResult. pay either loads a web checkout page, starts Google Play billing, or
 * requests a server order. The asynchronous steps report into the single mApiCallBack, whose
 * status code picks the next step. For Google Play the chain is init, order request, inventory
 * query, purchase or consume, server confirmation, then success. mPayParams is the shared state:
 * it arrives as the intent's action_params, gains platform and order_id along the way, and goes
 * back as pay_info. A final success or fail shows a dialog whose countdown runs on a Timer thread
 * and is applied by MHandler on the main thread, and then the activity finishes.
 */
package com.velvonex.sdk.ui.pay;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velvonex.sdk.R;
import com.velvonex.sdk.common.DeviceInfo;
import com.velvonex.sdk.common.SdkInfo;
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.framework.business.action.PayAction;
import com.velvonex.sdk.framework.business.login.AccountManager;
import com.velvonex.sdk.framework.business.observer.EventMessage;
import com.velvonex.sdk.framework.business.observer.ObserverManager;
import com.velvonex.sdk.framework.business.pay.GooglePlayPay;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.PayResult;
import com.velvonex.sdk.iapi.common.IPageLoader;
import com.velvonex.sdk.iapi.common.WebViewCallInterface;
import com.velvonex.sdk.iapi.pay.IPay;
import com.velvonex.sdk.ui.base.BaseActivity;
import com.velvonex.sdk.ui.widget.WebViewBase;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.StringUtil;
import com.velvonex.sdk.utils.TimeUtil;
import com.velvonex.sdk.utils.UIUtil;
import com.velvonex.sdk.utils.UrlParmasUtil;
import com.velvonex.sdk.utils.google.pay.Base64;
import com.velvonex.sdk.utils.google.pay.Purchase;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends BaseActivity implements WebViewCallInterface, IPageLoader {

    /**
     * Message what code that marks countdown ticks for MHandler; it is a message tag, not a
     * duration.
     */
    private static final int TIME_TASK = 10000;

    private WebViewBase mWebViewBase;
    private Context mContext;
    /**
     * The caller's request extras from the intent; this same Bundle gets platform and order_id
     * added, is handed to observers and is sent back as pay_info, so keys written here travel with
     * it.
     */
    private Bundle mPayParams;

    private PayAction mPayAction;
    private UserInfo mUserInfo;
    private IPay mIpay;
    private Dialog mPayResultDialog;
    private TextView mPayResultTextView;
    private TextView mPayResultTitle;
    private TextView mPayBackTime;
    private ProgressDialog mDialog;
    /**
     * Last PayResult given to mApiCallBack; the countdown passes it to handlerResult when it
     * reaches zero.
     */
    private PayResult mPayResult;
    private MHandler mHandler;
    /**
     * Code of the success or fail shown in the result dialog; kept so the countdown returns that
     * code instead of the code of whichever callback came last.
     */
    private int mPayResultStatusCode;
    /**
     * Time in milliseconds of the last accepted pay call; starting at zero means the first call
     * always passes the five-second lock.
     */
    private long clickLockTime = 0;

    private GooglePlayPay mGooglePlayPay;
    /**
     * The true argument makes the timer thread a daemon, so it does not keep the process alive; it
     * is cancelled in onDestroy.
     */
    private Timer mTimer = new Timer(true);
    /**
     * Runs on the timer thread, so it only posts messages and MHandler applies them on the main
     * thread. At a one-second period it posts 3, 2, 1, then 0, and the 0 tick ends the activity.
     */
    private TimerTask mTimerTask = new TimerTask() {
        private int time = 3;

        @Override
        public void run() {
            Message message = Message.obtain();
            message.what = TIME_TASK;
            message.arg1 = time;
            mHandler.sendMessage(message);
            time--;
        }
    };

    /**
     * Single receiver for the asynchronous steps. Some cases call onFinished again with a mapped
     * code, so Google-level failures and inits end in the same PAY_FAIL branch as everything else.
     */
    private ApiCallBack<PayResult> mApiCallBack = new ApiCallBack<PayResult>() {
        @Override
        public void onFinished(int statusCode, PayResult payResult) {
            Log.d("PayActivity mApiCallBack onFinished, statusCode = " + statusCode + ", payResult = "
                    + payResult);
            // Overwritten on each call, so the value the countdown later returns is the result
            // that arrived last.
            mPayResult = payResult;
            switch (statusCode) {
                case GooglePlayPay.StatusCode.INIT_SUCCESS:
                    // a previously unconfirmed order is confirmed before a new one is requested
                    if (mPayAction.hasOmitOrder(Constants.PayType.GOOGLE_PLAY)) {
                        confirmOrderInfo(mPayAction.getOmitOrder(Constants.PayType.GOOGLE_PLAY));
                    } else {
                        // No saved order, so the normal flow starts by asking the server for a new
                        // order id.
                        getOrderId(mPayParams.getInt("platform"));
                    }
                    break;
                case GooglePlayPay.StatusCode.INIT_FAIL:
                    hideMyDialog();
                    // Re-enters with the general fail code so the result dialog and countdown
                    // handle it like any other failure.
                    mApiCallBack.onFinished(Constants.StatusCode.PAY_FAIL, new PayResult(new JSONObject(),
                            getString(R.string.velvonex_google_service_init_fail)));
                    break;
                case Constants.StatusCode.GET_ORDER_INFO_SUCCESS:
                    try {
                        // The order id is stored before observers are told, so the
                        // ON_CHARGE_REQUEST event carries it inside mPayParams.
                        String orderId = payResult.getPayInfo().getString("order_id");
                        mPayParams.putString("order_id", orderId);
                        notifyObserverGetOrderSuccess();
                        invokePayPlatform(orderId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case Constants.StatusCode.GET_PAY_CHANNEL_PRODUCT_ID_SUCCESS:
                    getPayChannelProductIdSuccess(payResult.getPayInfo());
                    break;
                case GooglePlayPay.StatusCode.PAY_SUCCESS:
                    // we don't public the  result when consume success,we will public the result
                    // after we confirm
                    confirmOrderInfo(payResult.getPayInfo());
                    break;
                case GooglePlayPay.StatusCode.CONSUME_FAIL:
                    // if consume fail,we don't confirm . and show the reason
                    Log.d("consume google purchase fail, reason is " + payResult.getMessage());
                    hideMyDialog();
                    break;
                case Constants.StatusCode.ONE_STORE_PAY_SUCCESS:
                    confirmOrderInfo(payResult.getPayInfo());
                    break;
                case Constants.StatusCode.CONFIRM_ORDER_SUCCESS:
                    confirmOrderInfoSuccess(payResult.getPayInfo());
                    break;
                // An owned purchase for the product was found, so it is confirmed with the server
                // instead of buying again. The payload is built as a JSON string with order_data,
                // channel_data and platform so it goes through the same String overload used for
                // saved orders.
                case GooglePlayPay.StatusCode.QUERY_INVENTORY_SUCCESS:
                    Log.d("PayActivity queryInventory success");
                    JSONObject jsonObject = new JSONObject();
                    try {
                        Gson gson = new Gson();
                        HashMap<String, Object> orderData = new HashMap<String, Object>();
                        orderData.put("order_id", mPayParams.getString("order_id"));
                        orderData.put("amount", mPayParams.getInt("amount"));
                        orderData.put("jh_app_id", SdkInfo.newInstance(mContext).getAppId());
                        jsonObject.put("order_data", gson.toJson(orderData));
                        jsonObject.put("channel_data", payResult.getPayInfo().toString());
                        jsonObject.put("platform", mPayParams.getInt("platform"));
                        confirmOrderInfo(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case GooglePlayPay.StatusCode.QUERY_INVENTORY_FAIL:
                    Log.d("PayActivity queryInventory fail");
                    // No owned purchase was found, so a new one is started; the order id's bytes,
                    // Base64-encoded, go along with the product id.
                    mGooglePlayPay.buyIntent(PayActivity.this,
                            mPayParams.getString("google_product_id"),
                            Base64.encode(mPayParams.getString("order_id").getBytes()));
                    break;
                case Constants.StatusCode.CONSUME_GOOGLE_INVENTORY:
                    // The purchase info is mapped into a Purchase by field name with Gson before
                    // it is consumed.
                    Gson gson = new Gson();
                    Purchase purchase = gson.fromJson(payResult.getPayInfo().toString(),
                            Purchase.class);
                    mGooglePlayPay.consumeInventory(purchase);
                    break;
                case Constants.StatusCode.PAY_SUCCESS:
                    // Saved for the countdown, which returns this code to the caller when it
                    // reaches zero.
                    mPayResultStatusCode = statusCode;
                    hideMyDialog();
                    showPayResultDialog(statusCode, payResult.getMessage());
                    break;
                case Constants.StatusCode.PAY_FAIL:
                    mPayResultStatusCode = statusCode;
                    hideMyDialog();
                    showPayResultDialog(statusCode, payResult.getMessage());
                    break;
                case Constants.StatusCode.PAY_CANCEL:
                    // Cancel skips the result dialog and returns to the caller at once.
                    handlerResult(statusCode, payResult);
                    break;
                case GooglePlayPay.StatusCode.PAY_FAIL:
                    mApiCallBack.onFinished(Constants.StatusCode.PAY_FAIL,
                            new PayResult(new JSONObject(), payResult.getMessage()));
                    break;
                case GooglePlayPay.StatusCode.PAY_CANCEL:
                    // The user backed out of the Google Play screen; only the spinner is hidden
                    // and the payment page stays open for another choice.
                    hideMyDialog();
                    break;
                case Constants.StatusCode.CONFIRM_ORDER_FAIL:
                    // The server did not accept the confirmation, so the data is kept through
                    // mPayAction under the current platform; the next Google Play init confirms it
                    // before any new order.
                    saveOmitOrder(payResult.getPayInfo());
                    UIUtil.showShortToast(mContext,R.string.velvonex_omit_order_note);
                    hideMyDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Stores the JSON text under the platform in mPayParams; confirmOrderInfo(String) later reads
     * it back and needs the keys order_data, channel_data and platform.
     */
    private void saveOmitOrder(JSONObject data) {
        mPayAction.saveOmitOrder(mPayParams.getInt("platform"),data.toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The WebViewBase is wired to this activity before anything loads, because initView starts
        // loading the page, and page events and script calls come back here.
        super.onCreate(savedInstanceState);
        mWebViewBase = new WebViewBase(this);
        mWebViewBase.setWebViewCallInterface(this);
        mWebViewBase.setIPageLoader(this);
        setContentView(mWebViewBase);
        // Order matters: initView reads mPayParams and mUserInfo, which initVariable fills.
        initVariable();
        initListener();
        initView();
    }

    /**
     * Tells registered observers that an order exists, passing mPayParams itself, which by now
     * holds platform and order_id.
     */
    private void notifyObserverGetOrderSuccess() {
        EventMessage eventMessage = new EventMessage();
        eventMessage.what = Constants.EventCode.ON_CHARGE_REQUEST;
        eventMessage.obj = mPayParams;
        ObserverManager.newInstance().notifyObservers(eventMessage);
    }

    /**
     * query google product id success;
     */
    private void getPayChannelProductIdSuccess(JSONObject data) {
        hideMyDialog();
    }

    /**
     * Google Play checks inventory first, so a product already owned is settled before a new
     * purchase. Other platforms hide the spinner and hand off to mPayAction.pay with an empty
     * Bundle, reporting back through mApiCallBack.
     */
    private void invokePayPlatform(String orderId) {
        Log.d("PayActivity invokePayPlatform orderId = " + orderId);
        mPayParams.putString("order_id", orderId);
        int platform = mPayParams.getInt("platform");
        if (platform == Constants.PayType.GOOGLE_PLAY) {
            queryGoogleInventory();
        } else {
            hideMyDialog();
            mPayAction.pay(mContext, new Bundle(), platform, mApiCallBack);
        }
    }

    /**
     * google pay confirm user order info success.
     * it is the final step,we just need to show the result here (after a settled omitted order,
     * the purchase asked for now goes on with its own order)
     */
    private void confirmOrderInfoSuccess(JSONObject data) {
        // The omitted-order check tells which confirmation just succeeded: a saved order leaves
        // the current purchase still to do, while the current order ends the flow with
        // PAY_SUCCESS. For other platforms nothing happens here.
        int platform = mPayParams.getInt("platform");
        if (platform == Constants.PayType.GOOGLE_PLAY) {
            if (mPayAction.hasOmitOrder(platform)) {
                mPayAction.clearOmitOrder(platform);
                getOrderId(platform);
                return;
            }
            mApiCallBack.onFinished(Constants.StatusCode.PAY_SUCCESS, new PayResult(new JSONObject(),
                    getString(R.string.velvonex_pay_success_result)));
        }
    }

    /**
     * google pay confirm user order.
     */
    private void confirmOrderInfo(JSONObject params) {
        Log.d("PayActivity confirmOrderInfo, the params is " + params.toString());
        int platform = mPayParams.getInt("platform");
        // For any other platform this overload sends nothing and does not call back.
        if (platform == Constants.PayType.GOOGLE_PLAY) {
            showMyDialog(R.string.velvonex_confirm_order_process);
            Bundle bundle = new Bundle();
            HashMap<String, Object> orderData = new HashMap<String, Object>();
            Gson gson = new Gson();
            // order_data describes the current order from mPayParams, while channel_data holds the
            // purchase data passed in.
            orderData.put("order_id", mPayParams.getString("order_id"));
            orderData.put("amount", mPayParams.getInt("amount"));
            orderData.put("jh_app_id", SdkInfo.newInstance(mContext).getAppId());
            bundle.putString("order_data", gson.toJson(orderData));
            bundle.putString("channel_data", params.toString());
            bundle.putInt("platform", mPayParams.getInt("platform"));
            mPayAction.confirmOrderInfo(bundle, mApiCallBack);
        }
    }

    /**
     * Confirms a saved order using its stored fields as they are, not the current mPayParams, so
     * the order id comes from the saved data. Text that does not parse, or lacks a key, clears the
     * saved order and reports PAY_FAIL with a server error message, so the broken entry is not
     * retried.
     */
    private void confirmOrderInfo(String omitOrder){
        Log.d("PayActivity confirmOrderInfo for omitOrder:"+omitOrder);
        showMyDialog(R.string.velvonex_remedy_order_process);
        try {
        Bundle params = new Bundle();
        JSONObject jsonObject = new JSONObject(omitOrder);
        params.putString("order_data", jsonObject.getString("order_data"));
        params.putString("channel_data", jsonObject.getString("channel_data"));
        params.putInt("platform", jsonObject.getInt("platform"));
        mPayAction.confirmOrderInfo(params, mApiCallBack);
        }catch (JSONException e){
            e.printStackTrace();
            mPayAction.clearOmitOrder(mPayParams.getInt("platform"));
            mApiCallBack.onFinished(Constants.StatusCode.PAY_FAIL, new PayResult(new JSONObject(),
                    getString(R.string.velvonex_server_error)));
        }
    }

    /**
     * Query google inventory for the google product id.
     */
    private void queryGoogleInventory() {
        // The spinner stays up while the query runs; its outcome is handled by the inventory cases
        // in mApiCallBack.
        Log.d("PayActivity queryGoogleInventory");
        showMyDialog(R.string.velvonex_get_google_sku_detail);
        String sku = mPayParams.getString("google_product_id");
        mGooglePlayPay.queryInventory(sku);
    }


    /**
     * Builds the signed order request from mPayParams. Missing string keys read as null and
     * missing int keys as 0, the Bundle defaults.
     */
    private Bundle getOrderInfo(int platform) {
        HashMap<String, Object> orderData = new HashMap<String, Object>();
        orderData.put("access_token", mPayParams.getString("access_token"));
        orderData.put("role_id", mPayParams.getString("role_id"));
        orderData.put("role_name", mPayParams.getString("role_name"));
        orderData.put("product_describe", mPayParams.getString("product_describe"));
        orderData.put("product_id", mPayParams.getString("product_id"));
        orderData.put("product_name", mPayParams.getString("product_name"));
        orderData.put("cp_trade_no", mPayParams.getString("cp_trade_no"));
        orderData.put("notify_url", mPayParams.getString("notify_url"));
        orderData.put("server_id", mPayParams.getString("server_id"));
        orderData.put("exchange_rate", mPayParams.getInt("exchange_rate"));
        orderData.put("amount", mPayParams.getInt("amount"));
        orderData.put("currency_code", mPayParams.getString("currency_code"));
        Bundle bundle = new Bundle();
        bundle.putString("order_data", new Gson().toJson(orderData));
        bundle.putString("extra_data", DeviceInfo.newInstance(mContext).getDeviceInfo());
        bundle.putString("jh_app_id", SdkInfo.newInstance(mContext).getAppId());
        bundle.putInt("platform", platform);
        bundle.putString("time", "" + TimeUtil.unixTime());
        // The sign is computed from the bundle as filled so far, so it must stay the last value
        // put; time is set just before so it is included.
        bundle.putString("sign", UrlParmasUtil.getOrderSign(this, bundle));
        return bundle;
    }

    /**
     * request the order info from the server
     *
     * @param platform pay platform
     */
    private void getOrderId(int platform) {
        Log.d("PayActivity getOrderId, platform = " + platform);
        showMyDialog(R.string.velvonex_get_order_info_process);
        // The server's reply goes to mApiCallBack, where a success continues with the returned
        // order_id.
        mPayAction.getOrderInfo(getOrderInfo(platform), mApiCallBack);

    }

    @Override
    public void initVariable() {
        mContext = this;
        // The caller must supply an action_params Bundle; later steps read it without a null
        // check.
        mPayParams = getIntent().getBundleExtra("action_params");
        mPayAction = PayAction.getInstance();
        mUserInfo = AccountManager.newInstance(mContext).getUserInfo();
        // Created on the main thread in onCreate, so its messages run on the main thread even
        // though the timer posts them from its own thread.
        mHandler = new MHandler(this);
        // The result dialog is built once here and reused for each result.
        initPayResultDialog();
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initView() {
        // Only product_name and user_name are percent-encoded, for example Gold Pack becomes
        // Gold%20Pack; the other values go into the query as they are.
        int roleRank = mPayParams.getInt("role_rank");
        int amount = mPayParams.getInt("amount");
        String productName = mPayParams.getString("product_name");
        String userName = mUserInfo.getUserName();
        String currencyCode = mPayParams.getString("currency_code");
        String url;
        // Constants.DEBUG picks the test host; both branches build the same query string.
        if (Constants.DEBUG) {
            url = "https://pay-test.example/Payhw/Api/getPaytype?role_rank=" + roleRank + "&amount=" + amount
                    + "&product_name=" + Uri.encode(productName) + "&user_name=" + Uri.encode(userName) + "&currency_code=" + currencyCode +
                    "&jh_store_name=" + SdkInfo.newInstance(this).getVelvonexStoreName() + "&jh_app_id="
                    + SdkInfo.newInstance(this).getAppId() + "&jh_sdk_version=" + SdkInfo.newInstance(this).getSdkVersion() + "&l=" + StringUtil.getLocalLanguage();
        } else {
            url = "https://pay.example/Api/getPaytype?role_rank=" + roleRank + "&amount=" + amount
                    + "&product_name=" + Uri.encode(productName) + "&user_name=" + Uri.encode(userName) + "&currency_code=" + currencyCode +
                    "&jh_store_name=" + SdkInfo.newInstance(this).getVelvonexStoreName() + "&jh_app_id="
                    + SdkInfo.newInstance(this).getAppId() + "&jh_sdk_version=" + SdkInfo.newInstance(this).getSdkVersion() + "&l=" + StringUtil.getLocalLanguage();
        }
        Log.d("PayActivity base url = " + url);
        mWebViewBase.loadUrl(url);
    }

    @Override
    public <T> void handlerResult(int statusCode, T data) {
        // data must be a PayResult; anything else fails on this cast.
        PayResult payResult = (PayResult) data;
        Log.d("PayActivity handlerResult, statusCode = " + statusCode + ", payResult = " +
                payResult);
        Intent intent = new Intent();
        // RESULT_OK is set for success, failure and cancel alike, so callers must read
        // status_code; pay_info carries the params with any order_id that was added.
        intent.putExtra("pay_info", mPayParams);
        intent.putExtra("msg", payResult.getMessage());
        intent.putExtra("status_code", statusCode);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initPayResultDialog() {
        // Not cancelable, so back cannot close it; it closes only when the countdown reaches zero.
        mPayResultDialog = new Dialog(mContext, R.style.velvonex_dialog_pay_quit_style);
        View view = LayoutInflater.from(mContext).inflate(R.layout.velvonex_dialog_pay_result, null);

        mPayResultDialog.setContentView(view);
        mPayResultDialog.getWindow().setGravity(Gravity.CENTER);
        mPayResultDialog.setCancelable(false);
        mPayResultTitle = view.findViewById(R.id.velvonex_pay_result_title);
        mPayResultTextView = view.findViewById(R.id.velvonex_pay_result);
        mPayBackTime = view.findViewById(R.id.velvonex_time);
    }

    private void initDialog() {
        mDialog = new ProgressDialog(this);
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
    }

    @Override
    public void showMyDialog(String message) {
        // Skipped while finishing, since a dialog cannot attach to a closing window. The spinner
        // is created on first use, and if it is already showing only its text changes.
        if (!isFinishing()) {
            if (mDialog == null) {
                initDialog();
            }

            mDialog.setMessage(message);
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
        }
    }

    @Override
    public void showMyDialog(int stringId) {
        // Same as the String overload, but the message comes from a string resource.
        if (!isFinishing()) {
            if (mDialog == null) {
                initDialog();
            }

            mDialog.setMessage(getString(stringId));
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
        }
    }

    @Override
    public void hideMyDialog() {
        // Does nothing if no spinner was ever created.
        if (!isFinishing() && mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    }

    private void updatePayResultDialog(Message msg) {
        // arg1 is the seconds left: 3, 2 and 1 update the label, and 0 closes the dialog and ends
        // the activity with the stored code and result.
        if (msg.arg1 == 0) {
            mPayResultDialog.cancel();
            // return the result to the caller
            handlerResult(mPayResultStatusCode, mPayResult);
        } else {
            mPayBackTime.setText(getString(R.string.velvonex_last_time_out,
                    msg.arg1));
        }
    }

    private void showPayResultDialog(int statusCode, String result) {
        // Any code other than PAY_SUCCESS gets the fail title.
        if (statusCode == Constants.StatusCode.PAY_SUCCESS) {
            mPayResultTitle.setText(R.string.velvonex_pay_success);
        } else {
            mPayResultTitle.setText(R.string.velvonex_pay_fail);
        }
        mPayResultTextView.setText(result);
        // the countdown runs once; a later result does not schedule it again
        if (!mPayResultDialog.isShowing()) {
            mPayResultDialog.show();
            // Delay 0 with a 1000 ms period, so the first tick, showing 3, arrives at once.
            mTimer.schedule(mTimerTask, 0, 1 * 1000);
        }
    }

    private void showPayQuitDialog() {
        // Built fresh on each call. Continue only closes it; Quit reports PAY_CANCEL, which sets
        // the result and finishes through handlerResult.
        final Dialog dialog = new Dialog(mContext, R.style.velvonex_dialog_pay_quit_style);
        View view = LayoutInflater.from(mContext).inflate(R.layout.velvonex_dialog_pay_quit, null);

        dialog.setContentView(view);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setCancelable(true);
        Button btnContinue = view.findViewById(R.id.velvonex_confirm);
        Button btnQuit = view.findViewById(R.id.velvonex_cancel);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mApiCallBack.onFinished(Constants.StatusCode.PAY_CANCEL, new PayResult(new JSONObject(), ""));
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public void pay(final int platform, String params) {
        Log.d("clickLockTime = " + clickLockTime);
        Log.d("PayActivity pay " + (System.currentTimeMillis() - clickLockTime));
        if (System.currentTimeMillis() - clickLockTime < 5000L) {
            Log.d("twice click last than 5 second");
        } else {
            clickLockTime = System.currentTimeMillis();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPayParams.putInt("platform", platform);
                    // mIpay is the platform object from mPayAction; for Google Play it is cast to
                    // GooglePlayPay, so that platform must map to a GooglePlayPay instance.
                    mIpay = mPayAction.getPayPlatform(platform);
                    if (platform == Constants.PayType.GOOGLE_PLAY) {
                        mGooglePlayPay = (GooglePlayPay) mIpay;
                        showMyDialog(R.string.velvonex_init_google_pay_process);
                        // Starts billing setup; its init outcome continues the flow in
                        // mApiCallBack.
                        mGooglePlayPay.pay(mContext, mPayParams, mApiCallBack);
                    } else if (platform == Constants.PayType.MY_CARD) {
                        if (Constants.DEBUG) {
                            mWebViewBase.loadUrl("https://pay-test.example/payhw/MyCard/index");
                        } else {
                            mWebViewBase.loadUrl("https://pay.example/myCard/index");
                        }
                    } else if (platform == Constants.PayType.MOL) {
                        if (Constants.DEBUG) {
                            mWebViewBase.loadUrl("https://pay-test.example/payhw/MOL/index");
                        } else {
                            mWebViewBase.loadUrl("https://pay.example/MOL/index");
                        }
                    } else {
                        // The remaining platforms start with a server order.
                        getOrderId(platform);
                    }
                }
            });
        }
    }

    @Override
    public void backToGame() {
        // The quit dialog must be created on the main thread, hence runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPayQuitDialog();
            }
        });

    }

    @Override
    public String getOrderParams(int platform) {
        Log.d("getOrderParams,call from js,the platform is " + platform);
        Bundle bundle = getOrderInfo(platform);
        HashMap<String, Object> orderParams = new HashMap<String, Object>();
        orderParams.put("order_data", bundle.getString("order_data"));
        orderParams.put("extra_data", bundle.getString("extra_data"));
        orderParams.put("jh_app_id", bundle.getString("jh_app_id"));
        orderParams.put("l",StringUtil.getLocalLanguage());
        return new Gson().toJson(orderParams);
    }

    @Override
    public void notifyGetOrderSuccess(final String orderId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("notifyGetOrderSuccess,call from js,the orderId is " + orderId);
                mPayParams.putString("order_id", orderId);
                notifyObserverGetOrderSuccess();
            }
        });
    }

    @Override
    public void notifyPayResult(final String params) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("notifyPayResult, call from js, the params is " + params);
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    if (jsonObject.getInt("status_code") == 1) {
                        mPayParams.putString("order_id", jsonObject.getString("order_id"));
                        mApiCallBack.onFinished(Constants.StatusCode.PAY_SUCCESS, new PayResult
                                (new JSONObject(),
                                        jsonObject.getString("msg")));
                    } else {
                        mApiCallBack.onFinished(Constants.StatusCode.PAY_FAIL, new PayResult
                                (new JSONObject(),
                                        jsonObject.getString("msg")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void showDialogFromWeb(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMyDialog(message);
            }
        });
    }

    @Override
    public void hideDialogFromWeb() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideMyDialog();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history, and asks whether to quit only when there is no
        // earlier page.
        if (mWebViewBase.canGoBack()) {
            mWebViewBase.goBack();
        } else {
            showPayQuitDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops billing and the countdown, so the timer posts no further ticks once the activity
        // is gone.
        super.onDestroy();
        if (mGooglePlayPay != null) {
            mGooglePlayPay.dispose();
            mGooglePlayPay = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mGooglePlayPay != null && mGooglePlayPay.getHelper() != null && !mGooglePlayPay.getHelper().handleActivityResult
                (requestCode, resultCode, data)) {
            // not handled by the helper, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        hideMyDialog();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        showMyDialog(R.string.velvonex_load_web_process);
    }

    @Override
    public void finish() {
        // Both animations are zero, applied right after super.finish so the activity closes
        // without a transition.
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Static, holding only a WeakReference, so queued messages do not keep the activity reachable
     * after it is gone.
     */
    private static class MHandler extends Handler {
        WeakReference<PayActivity> payActivityWeakReference;

        public MHandler(PayActivity payActivity) {
            payActivityWeakReference = new WeakReference<PayActivity>(payActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            PayActivity payActivity = payActivityWeakReference.get();
            Log.d("PayActivity handleMessage, what = " + msg.what);
            switch (msg.what) {
                case TIME_TASK:
                    // Countdown ticks from mTimerTask update or close the result dialog.
                    payActivity.updatePayResultDialog(msg);
                    break;
                default:
                    break;
            }
        }

    }
}
