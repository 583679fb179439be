package com.velvonex.sdk.iapi.callback;

/**
 * The result of an SDK call: a status code and its data.
 */
public interface ApiCallBack<T> {
    /**
     * Receives a call's outcome; the call that takes this callback fixes the type of data.
     */
    void onFinished(int statusCode, T data);
}
