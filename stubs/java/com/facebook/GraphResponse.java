// Stand-in for the Facebook SDK's GraphResponse (the real one is not served here).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject mJSONObject;

    public GraphResponse(JSONObject jsonObject) {
        mJSONObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }

    @Override
    public String toString() {
        return "{GraphResponse: " + mJSONObject + "}";
    }
}
