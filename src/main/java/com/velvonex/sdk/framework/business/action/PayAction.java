/*
 * Drives payment for the game. invokePayUI shows a blocking progress dialog and asks the server
 * for the pay type; depending on the answer it opens PayActivity for a result, starts a
 * GooglePayActivity helper, or fails the callback. The host forwards onActivityResult: results
 * with the Google Play request code go to the held helper, and all others go through
 * handlerResult, which broadcasts ON_PAY_SUCCESS on success and then calls the saved callback. The
 * other methods pass orders, omitted-order storage and product ids through to VelvonexHttpHelper,
 * PayFactory and PayManager, using the static game Context.
 */
package com.velvonex.sdk.framework.business.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velvonex.sdk.framework.business.http.VelvonexHttpHelper;
import com.velvonex.sdk.framework.business.observer.EventMessage;
import com.velvonex.sdk.framework.business.observer.ObserverManager;
import com.velvonex.sdk.framework.business.pay.GooglePayActivity;
import com.velvonex.sdk.framework.business.pay.GooglePlayPay;
import com.velvonex.sdk.framework.business.pay.PayFactory;
import com.velvonex.sdk.framework.business.pay.PayManager;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.PayResult;
import com.velvonex.sdk.iapi.pay.IPay;
import com.velvonex.sdk.ui.pay.PayActivity;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.UIUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class PayAction {
    /**
     * Request code for PayActivity; results with GooglePlayPay.REQUEST_CODE are routed separately
     * in onActivityResult.
     */
    public static final int PAY_REQUEST_CODE = 1001;
    private static PayAction mInstance;
    private static Context mGameContext;
    private ApiCallBack<PayResult> mPayCallBack;
    /**
     * Holds the native pay helper between pay() and the result that comes back through
     * onActivityResult; it stays null until a native pay starts, and each new one replaces it.
     */
    private GooglePayActivity mGooglePayActivity;

    private PayAction(){
    }

    /**
     * Each call stores its Context, so a recreated game activity replaces the old one.
     */
    public static PayAction newInstance(Context context){
        if (mInstance == null){
            mInstance = new PayAction();
        }
        mGameContext = context;

        return mInstance;
    }
    public static PayAction getInstance(){

        return mInstance;
    }

    private void handlerResult(int statusCode,Bundle payParams,String payMsg) {
        switch (statusCode) {
            case Constants.StatusCode.PAY_SUCCESS:
                notifyObserverPaySuccess(payParams);
                break;
        }

        // Every status reaches the callback with an empty JSONObject and the screen's msg, which
        // may be null.
        mPayCallBack.onFinished(statusCode,new PayResult(new JSONObject(),payMsg));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("PayAction onActivityResult, requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Results with the Google Play code go to the helper with the raw resultCode and data,
        // cancels included; they are dropped if no native pay has started.
        if(requestCode == GooglePlayPay.REQUEST_CODE){
            if(mGooglePayActivity != null){
                mGooglePayActivity.onActivityResult(requestCode, resultCode, data);
            }
        }else {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Bundle payParams = data.getBundleExtra("pay_info");
                String msg = data.getStringExtra("msg");
                // A missing status_code counts as PAY_FAIL.
                int statusCode = data.getIntExtra("status_code", Constants.StatusCode.PAY_FAIL);
                handlerResult(statusCode,payParams,msg);
            }
        }
    }

    private void notifyObserverPaySuccess(Bundle payParams) {
        // Values are read from the pay_info bundle; by Bundle's defaults, an absent amount or
        // exchange_rate reads as 0 and an absent string reads as null.
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("context",mGameContext);
        map.put("amount",payParams.getInt("amount"));
        map.put("product_name", payParams.getString("product_name"));
        map.put("product_id",payParams.getString("product_id"));
        map.put("currency_code", payParams.getString("currency_code"));
        map.put("order_id", payParams.getString("order_id"));
        map.put("exchange_rate", payParams.getInt("exchange_rate"));

        // The map travels in obj, so observers get the order and product details together with the
        // Context.
        EventMessage message = new EventMessage();
        message.what = Constants.EventCode.ON_PAY_SUCCESS;
        message.obj = map;
        ObserverManager.newInstance().notifyObservers(message);
    }

    public void invokePayUI(final Bundle params, ApiCallBack<PayResult> payCallBack) {
        // The indeterminate dialog cannot be cancelled, so it blocks input until the pay-type
        // request returns; the callback dismisses it first on every outcome.
        final ProgressDialog progressBar = new ProgressDialog(mGameContext);
        progressBar.setIndeterminate(true);
        progressBar.setCancelable(false);
        progressBar.setMessage("loading...");
        progressBar.show();

        // The callback is saved before the request, so both the failure branch and later activity
        // results can reach it.
        this.mPayCallBack = payCallBack;
        /**
         * 动态获取支付方式
         */
        VelvonexHttpHelper.getDefaultPayType(mGameContext, new ApiCallBack<PayResult>() {
            @Override
            public void onFinished(int statusCode, PayResult data) {
                progressBar.dismiss();
                // 211 opens the in-SDK pay screen, 210 runs GooglePayActivity, and any other
                // status shows a toast and fails the pay with 202.
                if (statusCode == Constants.StatusCode.START_WEB_PAY){
                    Intent intent = new Intent();
                    intent.setClass(mGameContext, PayActivity.class);
                    intent.putExtra("action_params",params);
                    ((Activity) mGameContext).startActivityForResult(intent, PAY_REQUEST_CODE);
                    ((Activity)mGameContext).overridePendingTransition(0, 0);

                } else if(statusCode == Constants.StatusCode.START_NATIVE_PAY){
                    // The helper is kept in the field so that onActivityResult can route Google
                    // Play results to it.
                    mGooglePayActivity = new GooglePayActivity(mGameContext, params);
                    mGooglePayActivity.pay();
                }else {
                    // The toast shows the server's message, and the same PayResult is then passed
                    // through unchanged.
                    UIUtil.showShortToast(mGameContext,data.getMessage());
                    mPayCallBack.onFinished(Constants.StatusCode.PAY_FAIL, data);
                }
            }
        });

    }

    public void getOrderInfo(Bundle params, ApiCallBack<PayResult> payOrderCallBack) {
        VelvonexHttpHelper.getOrderInfo(mGameContext,params,payOrderCallBack);
    }

    /**
     *
     * @param payType 支付方式
     */
    public IPay getPayPlatform(int payType) {
        // Returns the factory's IPay without starting a payment, unlike pay.
        return PayFactory.getIpayInstance(payType);
    }

    /**
     * 以其他方式支付
     * @param payType 支付方式
     * @param bundle
     * @param payResultCallBack
     */
    public IPay pay(Context context,Bundle bundle, int payType,ApiCallBack<PayResult> payResultCallBack) {
        // Starts the IPay with the caller's Context rather than the stored game Context, and
        // returns the instance that is running.
        IPay pay = PayFactory.getIpayInstance(payType);
        pay.pay(context,bundle,payResultCallBack);
        return pay;
    }

    /**
     * 是否存在遗漏订单
     * @return true:存在遗漏订单 false:不存在遗漏订单
     */
    public boolean hasOmitOrder(int payType){
        // Any stored value other than the empty string counts as an omitted order.
        boolean hasOrder = !"".equals(PayManager.newInstance(mGameContext).getStoredOmitOrder(payType));
        Log.d("PayAction hasOmitOrder = " + hasOrder);
        return hasOrder;
    }

    /**
     * 获取遗漏订单号
     * @return 遗漏订单号
     */
    public String getOmitOrder(int payType){

        return PayManager.newInstance(mGameContext).getStoredOmitOrder(payType);
    }

    /**
     * 清除遗漏订单号
     */
    public void clearOmitOrder(int payType){

        PayManager.newInstance(mGameContext).clearStoredOmitOrder(payType);
    }
    /**
     * 保存遗漏订单号
     */
    public void saveOmitOrder(int payType,String omitOrder){

        PayManager.newInstance(mGameContext).saveOmitOrder(payType,omitOrder);
    }

    /**
     * 请求服务端订单确认
     * @param params 订单参数
     * @param payOrderCallBack {@link PayResult}
     */
    public void confirmOrderInfo(Bundle params,ApiCallBack<PayResult> payOrderCallBack){
        VelvonexHttpHelper.confirmOrderInfo(mGameContext,params,payOrderCallBack);
    }

    public void getPayChannelProductId(Context context,Bundle params, ApiCallBack<PayResult> payOrderCallBack){
        // Unlike the other request methods, this one uses the Context passed in, not the stored
        // game Context.
        VelvonexHttpHelper.getPayChannelProductId(context,params,payOrderCallBack);
    }
}
