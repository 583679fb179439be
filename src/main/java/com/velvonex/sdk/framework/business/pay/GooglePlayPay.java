/*
 * Wraps the Google Play billing helper IabHelper behind IPay. Setup comes first, and it reports
 * INIT_SUCCESS or INIT_FAIL. After setup, queryInventory, buyIntent and consumeInventory all act
 * through the same helper. Each of them reports through the one stored callback with a StatusCode
 * value and a PayResult. That PayResult holds the Gson form of the Purchase on a found item or a
 * successful buy, and an empty JSON object otherwise. The helper and callback are shared state
 * that a new pay() call replaces, and dispose() releases the helper.
 */
package com.velvonex.sdk.framework.business.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.PayResult;
import com.velvonex.sdk.iapi.pay.IPay;
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.google.pay.IabException;
import com.velvonex.sdk.utils.google.pay.IabHelper;
import com.velvonex.sdk.utils.google.pay.IabResult;
import com.velvonex.sdk.utils.google.pay.Inventory;
import com.velvonex.sdk.utils.google.pay.Purchase;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayPay implements IPay {
    /**
     * Null until pay() runs and again after dispose(); queryInventory, buyIntent and
     * consumeInventory use it directly, so they need pay() to have run first.
     */
    private IabHelper mHelper;
    /**
     * Request code 10000 tags the purchase flow's activity result.
     */
    public static final int REQUEST_CODE = 10000;
    /**
     * The one callback for every operation; a later pay() replaces it, so results from then on go
     * only to the newest caller.
     */
    private ApiCallBack<PayResult> mApiCallBack;
    private Context mContext;

    /**
     * Returns the current helper, or null before pay() or after dispose().
     */
    public IabHelper getHelper() {
        return mHelper;
    }

    @Override
    public void pay(Context context, Bundle args, ApiCallBack<PayResult> callback) {
        // pay() only stores the context and callback and starts billing setup; it does not start a
        // purchase, and callers wait for INIT_SUCCESS before calling buyIntent or queryInventory.
        mContext = context;
        mApiCallBack = callback;
        initGooglePay();
    }

    private void initGooglePay() {
        // Each call builds a new helper; the earlier one is disposed first.
        dispose();
        // The helper is built on the context stored by the latest pay() call.
        mHelper = new IabHelper(mContext);
        mHelper.enableDebugLogging(true);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    Log.e("GooglePlayPay initGooglePay onIabSetupFinished success");
                    // Success carries an empty JSON object and an empty message.
                    mApiCallBack.onFinished(StatusCode.INIT_SUCCESS, new PayResult(new JSONObject(), ""));
                } else {
                    Log.e("GooglePlayPay initGooglePay onIabSetupFinished error，" + result.getMessage());
                    // The failure reason goes only to the log; the callback gets INIT_FAIL with an
                    // empty result.
                    mApiCallBack.onFinished(StatusCode.INIT_FAIL, new PayResult(new JSONObject(), ""));
                }
            }
        });
    }

    /**
     * 查询谷歌库存
     * 根据查询结果，分别给游戏层不同的反馈结果
     *
     * @param productId 商品id
     */
    public void queryInventory(final String productId) {
        try {
            // This call is synchronous and asks about one product only. It either returns the
            // inventory or throws IabException before this method goes on.
            Inventory inventory = mHelper.queryInventory(true, Arrays.asList(productId));
            // A null inventory and a product with no purchase both report QUERY_INVENTORY_FAIL, so
            // callers cannot tell "nothing owned" from an error.
            if (inventory != null && inventory.hasPurchase(productId)) {
                Log.d("GooglePlayPay queryInventory hasPurchase");
                try {
                    // Gson turns the Purchase into a JSON string, which is parsed again so
                    // PayResult receives a JSONObject.
                    String jsonInfo = new Gson().toJson(inventory.getPurchase(productId));
                    mApiCallBack.onFinished(StatusCode.QUERY_INVENTORY_SUCCESS, new PayResult(new JSONObject(jsonInfo), ""));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                mApiCallBack.onFinished(StatusCode.QUERY_INVENTORY_FAIL, new PayResult(new JSONObject(), ""));
            }
        } catch (IabException e) {
            e.printStackTrace();
            Log.e("GooglePlayPay queryInventory error, " + e.getResult());
            // A thrown IabException maps to the same QUERY_INVENTORY_FAIL code as an empty result.
            mApiCallBack.onFinished(StatusCode.QUERY_INVENTORY_FAIL, new PayResult(new JSONObject(), ""));
        }

    }

    /**
     * 发起google支付
     *
     * @param productId 商品id
     * @param payToken 随订单传给google的附加数据
     */
    public void buyIntent(Activity activity, final String productId, final String payToken) {
        // The extra data payToken travels with the order; the activity must forward
        // onActivityResult with REQUEST_CODE to mHelper, or this listener never fires.
        mHelper.launchPurchaseFlow(activity, productId, REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                Log.d("GooglePlayPay buyIntent onIabPurchaseFinished, result.isSuccess = " + result.isSuccess());
                Log.d("response = " + result.getMessage());
                if (result.isSuccess()) {
                    /**
                     * 解析google支付后的信息
                     */
                    try {
                        // Same Gson-to-JSONObject conversion as in queryInventory, applied to the
                        // Purchase handed to the listener.
                        String jsonInfo = new Gson().toJson(info);
                        mApiCallBack.onFinished(StatusCode.PAY_SUCCESS, new PayResult(new JSONObject(jsonInfo), ""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (result.getResponse() == IabResult.IABHELPER_USER_CANCELLED) {
                    mApiCallBack.onFinished(StatusCode.PAY_CANCEL, new PayResult(new JSONObject(), ""));
                } else {
                    mApiCallBack.onFinished(StatusCode.PAY_FAIL, new PayResult(new JSONObject(), result.getMessage()));
                }
            }
        }, payToken);
    }

    /**
     * 消耗库存
     *
     * @param purchase 购物信息
     */
    public void consumeInventory(Purchase purchase) {
        // The consume result arrives later in this listener, not before consumeInventory returns.
        mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                Log.d("GooglePlayPay consumeInventory onConsumeFinished, result = " + result.isSuccess());
                if (result.isSuccess()) {
                    mApiCallBack.onFinished(StatusCode.CONSUME_SUCCESS, new PayResult(new JSONObject(), ""));
                } else {
                    // The helper's message is passed on so the caller can show why consuming
                    // failed.
                    mApiCallBack.onFinished(StatusCode.CONSUME_FAIL, new PayResult(new JSONObject(), result.getMessage()));
                }
            }
        });
    }

    /**
     * Codes 1 to 9 sent as statusCode to the callback: 1–2 setup, 3–4 inventory query, 5–6
     * consume, 7–9 purchase.
     */
    public static class StatusCode {
        public static final int INIT_SUCCESS = 1;   // 初始化成功
        public static final int INIT_FAIL = 2;  // 初始化失败
        public static final int QUERY_INVENTORY_SUCCESS = 3;    // 查询库存成功，并且有货
        public static final int QUERY_INVENTORY_FAIL = 4;    // 查询库存失败 或者 没货
        public static final int CONSUME_SUCCESS = 5;    // 消费成功
        public static final int CONSUME_FAIL = 6;   // 消费失败
        public static final int PAY_SUCCESS = 7;   //支付成功
        public static final int PAY_FAIL = 8;  // 支付失败
        public static final int PAY_CANCEL = 9;   // 用户取消支付
    }

    /**
     * 释放资源
     */
    public void dispose() {
        // Setting the field to null after disposing makes a second call do nothing.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }
}
