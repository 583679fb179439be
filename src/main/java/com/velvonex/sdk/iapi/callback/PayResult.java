/*
 * Pairs payment JSON with a message; both are fixed at construction and the getters return them as
 * held.
 */
package com.velvonex.sdk.iapi.callback;

import org.json.JSONObject;

public class PayResult {

    private final JSONObject payInfo;
    private final String message;

    public PayResult(JSONObject payInfo, String message) {
        this.payInfo = payInfo;
        this.message = message;
    }

    public JSONObject getPayInfo() {
        return payInfo;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Prints the whole JSON object, unlike LoginResult's filtered toString.
        return "PayResult{payInfo=" + payInfo + ", message=" + message + "}";
    }
}
