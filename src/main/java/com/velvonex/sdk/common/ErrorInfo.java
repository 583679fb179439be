package com.velvonex.sdk.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error message handed back to the game as {"msg": message}.
 */
public class ErrorInfo {

    private final String msg;

    public ErrorInfo(String msg) {
        this.msg = msg;
    }

    public static JSONObject errorInfoToJsonObject(ErrorInfo errorInfo) {
        JSONObject jsonObject = new JSONObject();
        try {
            // A null message removes the key, which gives {}.
            jsonObject.put("msg", errorInfo.msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
