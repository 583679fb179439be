// Stand-in for the Facebook SDK's GraphRequest (the real one is not served here).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers from the in-memory {@link #graph} that a run fills, keyed by Graph path
 * ("/me/invitable_friends", "/me/apprequests", "/123_456", ...). A path with and without its
 * leading "/" names the same node. GET gives the stored object (null when missing); DELETE removes
 * it and gives {"success":true} (null when missing). The callback runs on the main Looper.
 */
public class GraphRequest {

    public static final Map<String, JSONObject> graph = new HashMap<>();

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final String mGraphPath;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mGraphPath = graphPath;
        // Parameters are ignored, and POST is answered like GET, reading the node and writing
        // nothing, unlike the Graph API.
        mHttpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        mCallback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, HttpMethod.GET, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = new GraphResponse(execute());
                if (mCallback != null) {
                    mCallback.onCompleted(response);
                }
            }
        });
    }

    private JSONObject execute() {
        String other = mGraphPath.startsWith("/") ? mGraphPath.substring(1) : "/" + mGraphPath;
        synchronized (graph) {
            String key = graph.containsKey(mGraphPath) ? mGraphPath : other;
            if (mHttpMethod != HttpMethod.DELETE) {
                return graph.get(key);
            }
            if (!graph.containsKey(key)) {
                return null;
            }
            graph.remove(key);
        }
        try {
            return new JSONObject().put("success", true);
        } catch (JSONException e) {
            return null;
        }
    }
}
