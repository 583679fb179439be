package com.velvonex.sdk.utils.google.pay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as billing reports it: the purchase JSON plus its signature. Gson writes these
 * fields (by these names) to the pay server and reads them back, so do not rename them.
 */
public class Purchase {
    private String itemType;
    private String orderId;
    private String packageName;
    private String sku;
    private long purchaseTime;
    private int purchaseState;
    private String developerPayload;
    private String token;
    private String originalJson;
    private String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        // Malformed JSON throws JSONException; missing fields read as "" or 0 through the opt
        // getters.
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.itemType = itemType;
        this.orderId = json.optString("orderId");
        this.packageName = json.optString("packageName");
        this.sku = json.optString("productId");
        this.purchaseTime = json.optLong("purchaseTime");
        this.purchaseState = json.optInt("purchaseState");
        this.developerPayload = json.optString("developerPayload");
        // Reads "token" and falls back to "purchaseToken"; the result is "" when the JSON has
        // neither.
        this.token = json.optString("token", json.optString("purchaseToken"));
        // Kept exactly as received, because the signature covers this exact text; it must not be
        // rebuilt from the fields.
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase(" + itemType + "): " + originalJson;
    }
}
