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
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.TimeUtil;
import com.velvonex.sdk.utils.UIUtil;
import com.velvonex.sdk.utils.UrlParmasUtil;
import com.velvonex.sdk.utils.google.pay.Base64;
import com.velvonex.sdk.utils.google.pay.Purchase;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives one Google Play purchase: get an order, check unconsumed inventory, buy, then confirm the
 * order with the server, reporting every step through mApiCallBack.
 */
public class GooglePayActivity implements IDialog{

    private Context mContext;
    private Bundle mPayParams;
    private ProgressDialog mDialog;
    private IPay mIpay;
    private PayAction mPayAction;
    private GooglePlayPay mGooglePlayPay;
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
            clickLockTime =System.currentTimeMillis();
            // platform 1 is Google Play
            mPayParams.putInt("platform", 1);
            // The pay platform is assumed to be a GooglePlayPay; the cast fails otherwise.
            mIpay = PayAction.newInstance(mContext).getPayPlatform(1);
            mGooglePlayPay=(GooglePlayPay) mIpay;
            showMyDialog(R.string.velvonex_init_google_pay_process);

            // Everything after this runs through mApiCallBack status codes.
            mGooglePlayPay.pay(mContext,mPayParams,mApiCallBack);
        }
    }

    private void saveOmitOrder(JSONObject params) {
        // Keeps the confirmation data so it can be sent again if the server confirmation fails.
        mPayAction.saveOmitOrder(mPayParams.getInt("platform"),
                params.toString());
    }

    private void notifyObserverGetOrderSuccess() {
        EventMessage eventMessage = new EventMessage();
        eventMessage.what = 7;
        eventMessage.obj = mPayParams;
        ObserverManager.newInstance().notifyObservers(eventMessage);
    }

    private void confirmOrderInfoSuccess() {
        int platForm = mPayParams.getInt("platform");
        // The saved order is cleared only after the server confirms, so an unconfirmed purchase is
        // retried later; once it is settled, the purchase asked for now gets its own order.
        if (mPayAction.hasOmitOrder(platForm)) {
            mPayAction.clearOmitOrder(platForm);
            getOrderId(platForm);
            return;
        }
        mApiCallBack.onFinished(200,
                new PayResult(new JSONObject(),
                mContext.getString(R.string.velvonex_pay_success_result)));
    }


    private void confirmOrderInfo(JSONObject params) {

        Log.d("GooglePayActivity confirmOrderInfo, the params is "+params.toString());
        // Only Google Play (platform 1) payloads are confirmed here; anything else is ignored.
        if(mPayParams.getInt("platform") == 1){
            showMyDialog(R.string.velvonex_confirm_order_process);
            Bundle bundle = new Bundle();
            HashMap<String, Object> temp = new HashMap<>();
            Gson gson = new Gson();

            temp.put("order_id", mPayParams.getString("order_id"));
            temp.put("amount", mPayParams.getInt("amount"));
            temp.put("jh_app_id", SdkInfo.newInstance(mContext).getAppId());

            bundle.putString("order_data",gson.toJson(temp));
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
        showMyDialog(R.string.velvonex_remedy_order_process);
        try {
            Bundle bundle = new Bundle();
            JSONObject omitOrderStrJosn = new JSONObject(omitOrderStr);
            // orderData is not used; the value is read again on the next line.
            String orderData = omitOrderStrJosn.getString("order_data");
            bundle.putString("order_data", omitOrderStrJosn.getString("order_data"));
            bundle.putString("channel_data", omitOrderStrJosn.getString("channel_data"));
            bundle.putInt("platform", omitOrderStrJosn.getInt("platform"));
            mPayAction.confirmOrderInfo(bundle, mApiCallBack);
        } catch (JSONException e) {
            e.printStackTrace();
            mPayAction.clearOmitOrder(mPayParams.getInt("platform"));
            mApiCallBack.onFinished(202, new PayResult(new JSONObject(),
                    mContext.getString(R.string.velvonex_server_error)));
        }
    }


    private void queryGoogleInventory() {
        Log.d("GooglePayActivity queryGoogleInventory");
        showMyDialog(R.string.velvonex_get_google_sku_detail);
        String SKU_ID = mPayParams.getString("google_product_id");
        mGooglePlayPay.queryInventory(SKU_ID);
    }

    /**
     * Order request: "order_data" holds the game fields as JSON, and "sign" is computed last
     * because it covers every other entry in the bundle.
     */
    private Bundle getOrderInfo(int platform) {
        HashMap<String, Object> temp = new HashMap<>();
        temp.put("access_token", mPayParams.getString("access_token"));
        temp.put("role_id", mPayParams.getString("role_id"));
        temp.put("role_name", mPayParams.getString("role_name"));
        temp.put("product_describe", mPayParams.getString("product_describe"));
        temp.put("product_id", mPayParams.getString("product_id"));
        temp.put("product_name", mPayParams.getString("product_name"));
        temp.put("cp_trade_no", mPayParams.getString("cp_trade_no"));
        temp.put("notify_url", mPayParams.getString("notify_url"));
        temp.put("server_id", mPayParams.getString("server_id"));
        temp.put("exchange_rate", mPayParams.getInt("exchange_rate"));
        temp.put("amount", mPayParams.getInt("amount"));
        temp.put("currency_code",mPayParams.getString("currency_code"));

        Bundle bundle = new Bundle();
        Gson gson = new Gson();
        bundle.putString("order_data", gson.toJson(temp));
        bundle.putString("extra_data", DeviceInfo.newInstance(mContext).getDeviceInfo());
        bundle.putString("jh_app_id", SdkInfo.newInstance(mContext).getAppId());
        bundle.putInt("platform", platform);
        bundle.putString("time", TimeUtil.unixTime() + "");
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
        // The result goes back through PayAction as request 1001 with RESULT_OK, whatever the
        // status code.
        intent.putExtra("pay_info", mPayParams);
        intent.putExtra("msg", payResult.getMessage());
        intent.putExtra("status_code", statusCode);
        // result code -1 is Activity.RESULT_OK
        mPayAction.onActivityResult(1001,
                -1, intent);
    }

    private  ApiCallBack<PayResult> mApiCallBack = new ApiCallBack<PayResult>() {
        @Override
        public void onFinished(int statusCode, PayResult payResult) {
            Log.d("GooglePayActivity mApiCallBack onFinished, statusCode = "+statusCode+", payResult = "+payResult);
            switch (statusCode) {
                // 1: billing set up; a purchase left unconfirmed earlier is settled first, and the
                // new order follows once it is confirmed.
                case 1:
                    if (mPayAction.hasOmitOrder(1)) {
                        confirmOrderInfo(mPayAction.getOmitOrder(1));
                    } else {
                        getOrderId(mPayParams.getInt("platform"));
                    }
                    break;

                // 2: billing setup failed; reported as a 202 failure.
                case 2:
                    hideMyDialog();
                    mApiCallBack.onFinished(202,
                            new PayResult(new JSONObject(),
                                    mContext.getString(R.string.velvonex_google_service_init_fail)));
                    break;

                // 3: an owned, unconsumed item was found; it is confirmed under the current order
                // id.
                case 3:
                    Log.d("GooglePayActivity queryInventory success");
                    JSONObject result = new JSONObject();
                    try{
                        Gson gson = new Gson();
                        HashMap<String, Object> temp = new HashMap<>();
                        temp.put("order_id", mPayParams.getString("order_id"));
                        temp.put("amount", mPayParams.getInt("amount"));
                        temp.put("jh_app_id",SdkInfo.newInstance(mContext).getAppId());
                        result.put("order_data", gson.toJson(temp));
                        result.put("channel_data", payResult.getPayInfo().toString());
                        result.put("platform", mPayParams.getInt("platform"));
                        confirmOrderInfo(result.toString());
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    break;

                // 4: nothing pending; start the purchase with the order id in Base64 as the
                // developer payload.
                case 4:
                    Log.d("GooglePayActivity queryInventory fail");
                    mGooglePlayPay.buyIntent((Activity) mContext,
                            mPayParams.getString("google_product_id"),
                            Base64.encode(mPayParams.getString("order_id").getBytes()));
                    break;

                case 200:
                    hideMyDialog();
                    handlerResult(statusCode, payResult);
                    break;
                // 201 leaves the dialog showing, unlike 200 and 202.
                case 201:
                    handlerResult(statusCode, payResult);
                    break;
                case 202:
                    hideMyDialog();
                    handlerResult(statusCode,payResult);
                    break;
                // 8 is turned into a 202 failure carrying the same message.
                case 8:
                    mApiCallBack.onFinished(202,
                            new PayResult(new JSONObject(),
                                    payResult.getMessage()));
                    break;

                // 203: order created; the id is saved into mPayParams before observers and the
                // inventory query use it.
                case 203:
                    try {
                        String orderId = payResult.getPayInfo().getString("order_id");
                        mPayParams.putString("order_id",orderId);
                        notifyObserverGetOrderSuccess();
                        queryGoogleInventory();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                // 206: confirmation failed; the payload is stored so it can be retried on the next
                // pay.
                case 206:
                    saveOmitOrder(payResult.getPayInfo());
                    UIUtil.showShortToast(mContext, R.string.velvonex_omit_order_note);
                    hideMyDialog();
                    break;

                case 205:
                    confirmOrderInfoSuccess();
                    break;

                // 7 and 207 both give purchase data that still needs server confirmation.
                case 7:
                case 207:
                    confirmOrderInfo(payResult.getPayInfo());
                    break;

                // 209: the server accepted the purchase, so it is consumed in Google Play and can
                // be bought again.
                case 209:
                    mGooglePlayPay.consumeInventory(new Gson().fromJson(payResult.getPayInfo().toString(), Purchase.class));
                    break;
                case 9:
                    hideMyDialog();
                    mApiCallBack.onFinished(201, new PayResult(new JSONObject(), payResult.getMessage()));
                    break;
                case 6:
                    Log.d("consume google purchase fail, reason is " + payResult.getMessage());
                    hideMyDialog();
                    break;
            }
        }
    };

    private void initDialog() {
        mDialog = new ProgressDialog(mContext);
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
    }

    @Override
    public void showMyDialog(String msg) {
        if (mDialog == null) {
            initDialog();
        }
        mDialog.setMessage(msg);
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
     * Must be forwarded from the host Activity, or the Google purchase result never reaches the
     * helper.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (mGooglePlayPay.getHelper() != null) {
            mGooglePlayPay.getHelper().handleActivityResult(requestCode, resultCode, data);
        }
    }
}
