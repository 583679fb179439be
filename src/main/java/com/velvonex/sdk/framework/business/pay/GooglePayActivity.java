/*
 * Runs one Google Play purchase as a chain of asynchronous steps whose order lives in the switch
 * of mApiCallBack: initialisation, a server order, an inventory check, then either confirming a
 * purchase already in inventory or launching the buy flow and confirming its result. GooglePlayPay
 * and PayAction report each step to that callback with a status code, and provider codes are
 * mapped to Constants.StatusCode results by calling it again. mPayParams is shared state that
 * pay() and the order step add to. A purchase whose confirmation fails is kept through PayAction
 * and settled at the next initialisation before a new order.
 */
package com.velvonex.sdk.framework.business.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.velvonex.sdk.R;
import com.velvonex.sdk.common.DeviceInfo;
import com.velvonex.sdk.common.SdkInfo;
import com.velvonex.sdk.framework.business.action.PayAction;
import com.velvonex.sdk.framework.business.observer.EventMessage;
import com.velvonex.sdk.framework.business.observer.ObserverManager;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.PayResult;
import com.velvonex.sdk.iapi.common.IDialog;
import com.velvonex.sdk.iapi.pay.IPay;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.TimeUtil;
import com.velvonex.sdk.utils.UIUtil;
import com.velvonex.sdk.utils.UrlParmasUtil;
import com.velvonex.sdk.utils.google.pay.Base64;
import com.velvonex.sdk.utils.google.pay.Purchase;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayActivity implements IDialog{

    /**
     * Must be an Activity, because the buy flow casts it to one.
     */
    private Context mContext;
    /**
     * The caller's own Bundle, stored as a reference, so the platform and order_id written into it
     * during the flow can be seen outside this class.
     */
    private Bundle mPayParams;
    private ProgressDialog mDialog;
    private IPay mIpay;
    private PayAction mPayAction;
    /**
     * Null until pay() gets past the click lock; the callback cases and onActivityResult that use
     * it depend on that having happened.
     */
    private GooglePlayPay mGooglePlayPay;
    /**
     * Starts at 0, so the first pay() is always far outside the five-second window.
     */
    private long clickLockTime = 0L;
    public GooglePayActivity(Context context, Bundle payParams){
        mContext = context;
        mPayParams = payParams;
        mPayAction = PayAction.getInstance();
    }

    public void pay(){
        Log.d("clickLockTime = "+clickLockTime);
        Log.d("GooglePayActivity pay "+(System.currentTimeMillis()-clickLockTime) );
        //如果两次点击时间短于五秒，则不触发支付逻辑
        if((System.currentTimeMillis() - clickLockTime)< 5000){
            Log.d("twice click last than 5 second");
        }else {
            // The lock time is updated only when a pay goes ahead, so ignored clicks don't extend
            // the window. With the first accepted click at T, a click at T+3000 ms is ignored and
            // one at T+6000 ms proceeds.
            clickLockTime =System.currentTimeMillis();
            // Set first because getOrderInfo, both confirmOrderInfo overloads' callers and
            // saveOmitOrder read the platform back from mPayParams.
            mPayParams.putInt("platform", Constants.PayType.GOOGLE_PLAY);
            mIpay = PayAction.newInstance(mContext).getPayPlatform(Constants.PayType.GOOGLE_PLAY);
            mGooglePlayPay=(GooglePlayPay) mIpay;
            showMyDialog(R.string.velvonex_init_google_pay_process);

            // From here on every step reports to mApiCallBack, starting with the INIT_SUCCESS or
            // INIT_FAIL branch.
            mGooglePlayPay.pay(mContext,mPayParams,mApiCallBack);
        }
    }

    private void saveOmitOrder(JSONObject params) {
        // The saved string is parsed later by confirmOrderInfo(String), which reads its
        // order_data, channel_data and platform keys.
        mPayAction.saveOmitOrder(mPayParams.getInt("platform"),
                params.toString());
    }

    private void notifyObserverGetOrderSuccess() {
        EventMessage eventMessage = new EventMessage();
        eventMessage.what = Constants.EventCode.ON_CHARGE_REQUEST;
        // mPayParams now holds order_id and platform, which the statistics observer reads;
        // observers run synchronously, before the inventory query starts.
        eventMessage.obj = mPayParams;
        ObserverManager.newInstance().notifyObservers(eventMessage);
    }

    private void confirmOrderInfoSuccess() {
        int platform = mPayParams.getInt("platform");
        // The saved order is cleared only after the server confirms, so an unconfirmed purchase is
        // retried later; once it is settled, the purchase asked for now gets its own order.
        if (mPayAction.hasOmitOrder(platform)) {
            mPayAction.clearOmitOrder(platform);
            getOrderId(platform);
            return;
        }
        // Reaching this line means no stored order was pending. PAY_SUCCESS re-enters the
        // callback, which hides the dialog and passes the result to handlerResult.
        mApiCallBack.onFinished(Constants.StatusCode.PAY_SUCCESS,
                new PayResult(new JSONObject(),
                mContext.getString(R.string.velvonex_pay_success_result)));
    }


    private void confirmOrderInfo(JSONObject params) {

        Log.d("GooglePayActivity confirmOrderInfo, the params is "+params.toString());
        // Nothing is sent unless the platform in mPayParams is GOOGLE_PLAY; pay() sets that value
        // before any purchase result can arrive.
        if(mPayParams.getInt("platform") == Constants.PayType.GOOGLE_PLAY){
            showMyDialog(R.string.velvonex_confirm_order_process);
            Bundle bundle = new Bundle();
            HashMap<String, Object> orderData = new HashMap<>();
            Gson gson = new Gson();

            orderData.put("order_id", mPayParams.getString("order_id"));
            orderData.put("amount", mPayParams.getInt("amount"));
            orderData.put("jh_app_id", SdkInfo.newInstance(mContext).getAppId());

            // order_data is JSON text nested inside the bundle. Its key order follows HashMap
            // iteration, not the order of the put calls above.
            bundle.putString("order_data",gson.toJson(orderData));
            // channel_data carries the store's purchase info unchanged, so the server can check
            // the purchase itself against the order in order_data.
            bundle.putString("channel_data",params.toString());
            bundle.putInt("platform",  mPayParams.getInt("platform"));
            mPayAction.confirmOrderInfo(bundle, mApiCallBack);
        }
    }

    /**
     * Sends a confirmation rebuilt from stored JSON; if the JSON is malformed, the stored order is
     * dropped and the pay fails.
     */
    private void confirmOrderInfo(String omitOrderStr) {
        Log.d("GooglePayActivity confirmOrderInfo for omitOrder:" + omitOrderStr);
        // The QUERY_INVENTORY_SUCCESS branch also comes through this overload, so it shows the
        // same remedy message as a stored order does.
        showMyDialog(R.string.velvonex_remedy_order_process);
        try {
            Bundle bundle = new Bundle();
            JSONObject omitOrderJson = new JSONObject(omitOrderStr);
            bundle.putString("order_data", omitOrderJson.getString("order_data"));
            bundle.putString("channel_data", omitOrderJson.getString("channel_data"));
            bundle.putInt("platform", omitOrderJson.getInt("platform"));
            mPayAction.confirmOrderInfo(bundle, mApiCallBack);
        } catch (JSONException e) {
            e.printStackTrace();
            // The clear uses the platform from mPayParams, not the one in the stored string, so it
            // removes the same GOOGLE_PLAY entry that INIT_SUCCESS read.
            mPayAction.clearOmitOrder(mPayParams.getInt("platform"));
            mApiCallBack.onFinished(Constants.StatusCode.PAY_FAIL, new PayResult(new JSONObject(),
                    mContext.getString(R.string.velvonex_server_error)));
        }
    }


    private void queryGoogleInventory() {
        Log.d("GooglePayActivity queryGoogleInventory");
        showMyDialog(R.string.velvonex_get_google_sku_detail);
        // The store SKU is google_product_id, which is separate from the product_id sent to the
        // server. A success result leads to confirming the purchase found in inventory, and a
        // failure leads to the buy flow.
        String skuId = mPayParams.getString("google_product_id");
        mGooglePlayPay.queryInventory(skuId);
    }

    private Bundle getOrderInfo(int platform) {
        HashMap<String, Object> orderData = new HashMap<>();
        orderData.put("access_token", mPayParams.getString("access_token"));
        orderData.put("role_id", mPayParams.getString("role_id"));
        orderData.put("role_name", mPayParams.getString("role_name"));
        orderData.put("product_describe", mPayParams.getString("product_describe"));
        orderData.put("product_id", mPayParams.getString("product_id"));
        orderData.put("product_name", mPayParams.getString("product_name"));
        orderData.put("cp_trade_no", mPayParams.getString("cp_trade_no"));
        orderData.put("notify_url", mPayParams.getString("notify_url"));
        orderData.put("server_id", mPayParams.getString("server_id"));
        // exchange_rate and amount are read as ints, so a caller that put them as strings makes
        // getInt return 0.
        orderData.put("exchange_rate", mPayParams.getInt("exchange_rate"));
        orderData.put("amount", mPayParams.getInt("amount"));
        orderData.put("currency_code",mPayParams.getString("currency_code"));

        Bundle bundle = new Bundle();
        Gson gson = new Gson();
        bundle.putString("order_data", gson.toJson(orderData));
        bundle.putString("extra_data", DeviceInfo.newInstance(mContext).getDeviceInfo());
        bundle.putString("jh_app_id", SdkInfo.newInstance(mContext).getAppId());
        bundle.putInt("platform", platform);
        // The time is stored as a string, as are the other signed fields apart from platform.
        bundle.putString("time", TimeUtil.unixTime() + "");
        // The sign is computed last, from the bundle as it stands, so any entry added after this
        // line would not be covered by it.
        bundle.putString("sign", UrlParmasUtil.getOrderSign(mContext, bundle));
        return bundle;
    }

    // get order info wile success
    // query google product detail
    // call google billing
    private void getOrderId(int platform) {
        Log.d("GooglePayActivity getOrderId, platform = " + platform);
        showMyDialog(R.string.velvonex_get_order_info_process);
        mPayAction.getOrderInfo(getOrderInfo(platform), mApiCallBack);
    }

    private void handlerResult(int statusCode, PayResult payResult) {
        Log.d("GooglePayActivity handlerResult, statusCode = "+statusCode);
        Intent intent = new Intent();
        // The whole mPayParams bundle, including the order_id obtained during the flow, goes back
        // with the result.
        intent.putExtra("pay_info", mPayParams);
        intent.putExtra("msg", payResult.getMessage());
        intent.putExtra("status_code", statusCode);
        // RESULT_OK is used for success, cancel and failure alike; the real outcome is in the
        // status_code extra.
        mPayAction.onActivityResult(PayAction.PAY_REQUEST_CODE,
                Activity.RESULT_OK, intent);
    }

    private  ApiCallBack<PayResult> mApiCallBack = new ApiCallBack<PayResult>() {
        @Override
        public void onFinished(int statusCode, PayResult payResult) {
            Log.d("GooglePayActivity mApiCallBack onFinished, statusCode = "+statusCode+", payResult = "+payResult);
            switch (statusCode) {
                // 1: billing set up; a purchase left unconfirmed earlier is settled first, and the
                // new order follows once it is confirmed.
                case GooglePlayPay.StatusCode.INIT_SUCCESS:
                    if (mPayAction.hasOmitOrder(Constants.PayType.GOOGLE_PLAY)) {
                        confirmOrderInfo(mPayAction.getOmitOrder(Constants.PayType.GOOGLE_PLAY));
                    } else {
                        getOrderId(mPayParams.getInt("platform"));
                    }
                    break;

                case GooglePlayPay.StatusCode.INIT_FAIL:
                    hideMyDialog();
                    // Re-entering with PAY_FAIL sends a failed initialisation through the same
                    // reporting path as any other failure.
                    mApiCallBack.onFinished(Constants.StatusCode.PAY_FAIL,
                            new PayResult(new JSONObject(),
                                    mContext.getString(R.string.velvonex_google_service_init_fail)));
                    break;

                case GooglePlayPay.StatusCode.QUERY_INVENTORY_SUCCESS:
                    Log.d("GooglePayActivity queryInventory success");
                    // The SKU found in inventory is confirmed as the purchase for the order just
                    // created: its purchase info becomes channel_data, and the JSON goes through
                    // the string overload, the same path a stored order takes.
                    JSONObject result = new JSONObject();
                    try{
                        Gson gson = new Gson();
                        HashMap<String, Object> orderData = new HashMap<>();
                        orderData.put("order_id", mPayParams.getString("order_id"));
                        orderData.put("amount", mPayParams.getInt("amount"));
                        orderData.put("jh_app_id",SdkInfo.newInstance(mContext).getAppId());
                        result.put("order_data", gson.toJson(orderData));
                        result.put("channel_data", payResult.getPayInfo().toString());
                        result.put("platform", mPayParams.getInt("platform"));
                        confirmOrderInfo(result.toString());
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    break;

                case GooglePlayPay.StatusCode.QUERY_INVENTORY_FAIL:
                    Log.d("GooglePayActivity queryInventory fail");
                    // The order id is Base64-encoded and passed with the buy request. The purchase
                    // result then comes back through onActivityResult.
                    mGooglePlayPay.buyIntent((Activity) mContext,
                            mPayParams.getString("google_product_id"),
                            Base64.encode(mPayParams.getString("order_id").getBytes()));
                    break;

                case Constants.StatusCode.PAY_SUCCESS:
                    hideMyDialog();
                    handlerResult(statusCode, payResult);
                    break;
                case Constants.StatusCode.PAY_CANCEL:
                    // This case hides no dialog because the GooglePlayPay.PAY_CANCEL branch below
                    // hides it before re-entering with this code.
                    handlerResult(statusCode, payResult);
                    break;
                case Constants.StatusCode.PAY_FAIL:
                    hideMyDialog();
                    handlerResult(statusCode,payResult);
                    break;
                case GooglePlayPay.StatusCode.PAY_FAIL:
                    mApiCallBack.onFinished(Constants.StatusCode.PAY_FAIL,
                            new PayResult(new JSONObject(),
                                    payResult.getMessage()));
                    break;

                case Constants.StatusCode.GET_ORDER_INFO_SUCCESS:
                    try {
                        // The server's order_id is written into mPayParams, and confirmation and
                        // the buy request read it from there. A response without it throws
                        // JSONException, which is only printed, so no further step runs.
                        String orderId = payResult.getPayInfo().getString("order_id");
                        mPayParams.putString("order_id",orderId);
                        notifyObserverGetOrderSuccess();
                        queryGoogleInventory();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case Constants.StatusCode.CONFIRM_ORDER_FAIL:
                    // The stored info is this failure's payload, which must hold order_data,
                    // channel_data and platform for the later retry to parse. No result reaches
                    // handlerResult on this branch.
                    saveOmitOrder(payResult.getPayInfo());
                    UIUtil.showShortToast(mContext, R.string.velvonex_omit_order_note);
                    hideMyDialog();
                    break;

                case Constants.StatusCode.CONFIRM_ORDER_SUCCESS:
                    confirmOrderInfoSuccess();
                    break;

                case GooglePlayPay.StatusCode.PAY_SUCCESS:
                // A One Store success takes the same confirmation path as a Google Play success.
                case Constants.StatusCode.ONE_STORE_PAY_SUCCESS:
                    confirmOrderInfo(payResult.getPayInfo());
                    break;

                case Constants.StatusCode.CONSUME_GOOGLE_INVENTORY:
                    // The purchase JSON is turned back into a Purchase by Gson, so its keys must
                    // match Purchase's field names for consume to receive the purchase data.
                    mGooglePlayPay.consumeInventory(new Gson().fromJson(payResult.getPayInfo().toString(), Purchase.class));
                    break;
                case GooglePlayPay.StatusCode.PAY_CANCEL:
                    hideMyDialog();
                    mApiCallBack.onFinished(Constants.StatusCode.PAY_CANCEL, new PayResult(new JSONObject(), payResult.getMessage()));
                    break;
                case GooglePlayPay.StatusCode.CONSUME_FAIL:
                    // A failed consume is only logged and the dialog hidden; the caller gets no
                    // result from this branch.
                    Log.d("consume google purchase fail, reason is " + payResult.getMessage());
                    hideMyDialog();
                    break;
            }
        }
    };

    private void initDialog() {
        mDialog = new ProgressDialog(mContext);
        mDialog.setIndeterminate(true);
        // The dialog can't be dismissed by the user, so it stays up across the server and store
        // steps until a branch hides it.
        mDialog.setCancelable(false);
    }

    @Override
    public void showMyDialog(String msg) {
        if (mDialog == null) {
            initDialog();
        }
        mDialog.setMessage(msg);
        // A dialog that is already visible only gets its message changed, so the successive steps
        // reuse one window.
        if (!mDialog.isShowing()) {
            mDialog.show();
        }

    }

    @Override
    public void showMyDialog(int msgId) {
        if (mDialog == null) {
            initDialog();
        }
        mDialog.setMessage(mContext.getString(msgId));
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    @Override
    public void hideMyDialog() {
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
    }

    /**
     * The host Activity has to forward its result here so the billing helper sees the purchase
     * outcome. This relies on pay() having set mGooglePlayPay first.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (mGooglePlayPay.getHelper() != null) {
            mGooglePlayPay.getHelper().handleActivityResult(requestCode, resultCode, data);
        }
    }
}
