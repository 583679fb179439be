/*
 * Holds one JSON object, readable only through toString, which embeds it whole.
 */
package com.velvonex.sdk.iapi.callback;

import org.json.JSONObject;

public class FacebookResult {

    private final JSONObject result;

    public FacebookResult(JSONObject result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "FacebookResult{result=" + result + "}";
    }
}
