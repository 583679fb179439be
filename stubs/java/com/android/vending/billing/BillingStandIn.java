// Stand-in for the Play Store's billing service (the real one is not served here); a test binds it through Robolectric.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps owned purchases in memory. Every product is UNPAID: getBuyIntent answers 6 (ERROR) and
 * records nothing, unless the test itself called markPaid(sku) first; each markPaid pays for one
 * purchase. A paid buy records an owned purchase and keeps the store's result Intent for the test
 * to deliver as the activity result (lastBuyResult()).
 */
public class BillingStandIn extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ERROR = 6;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Set<String> mPaid = new HashSet<>();
    // purchase token -> {sku, purchase JSON, signature}
    private final Map<String, String[]> mOwned = new LinkedHashMap<>();
    private Intent mLastBuyResult;
    private int mOrders;

    public BillingStandIn(Context context) {
        mContext = context;
    }

    /** Test hook: the next purchase of sku is paid. */
    public synchronized void markPaid(String sku) {
        mPaid.add(sku);
    }

    /** Test hook: the store's result Intent for the last paid buy (null if none). */
    public synchronized Intent lastBuyResult() {
        return mLastBuyResult;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" at API 3 or later counts; Play also answers 0 for "subs", which gives 3
        // here.
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        Bundle reply = new Bundle();
        for (String[] owned : mOwned.values()) {
            if (owned[0].equals(sku)) {
                reply.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
                return reply;
            }
        }
        // The purchase is owned from here on, before the buy intent is even sent, whereas Play
        // records it only once the user finishes the purchase screen.
        if (!mPaid.remove(sku)) {
            reply.putInt("RESPONSE_CODE", ERROR);
            return reply;
        }
        String token = UUID.randomUUID().toString();
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", "GPA.STANDIN-" + (++mOrders));
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", developerPayload);
            json.put("purchaseToken", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String data = json.toString();
        String signature = digest(data);
        mOwned.put(token, new String[]{sku, data, signature});
        mLastBuyResult = new Intent()
                .putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
        Intent store = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
        reply.putInt("RESPONSE_CODE", OK);
        reply.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(mContext, 0, store, PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
                                            String continuationToken) {
        // Type, package name and continuation token are ignored; every owned purchase comes back
        // in one reply.
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] owned : mOwned.values()) {
            skus.add(owned[0]);
            data.add(owned[1]);
            signatures.add(owned[2]);
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", OK);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    // Not Play's RSA signature: a SHA-256 digest of the purchase JSON, Base64.
    private static String digest(String data) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return java.util.Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
