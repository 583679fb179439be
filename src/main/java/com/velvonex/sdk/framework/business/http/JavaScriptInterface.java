/*
 * Bridges calls from page JavaScript to native code. Each annotated method logs the call and
 * passes its arguments unchanged to the WebViewCallInterface given through
 * setWebViewCallInterface, so that setter must run before the page calls in. Values the delegate
 * returns, such as order parameters, go straight back to the script.
 */
package com.velvonex.sdk.framework.business.http;

import android.webkit.JavascriptInterface;

import com.velvonex.sdk.iapi.common.WebViewCallInterface;
import com.velvonex.sdk.utils.Log;

/**
 * JavaScript需要调用本地的代码，在app中把这个类注册进去
 */
public class JavaScriptInterface {

    public static final String INTERFACE_NAME = "android";

    /**
     * The one delegate that receives every forwarded call; setting a new one redirects all later
     * page calls.
     */
    private WebViewCallInterface mWebViewCallInterface;

    public void setWebViewCallInterface(WebViewCallInterface webViewCallInterface) {
        this.mWebViewCallInterface = webViewCallInterface;
    }

    /**
     * Page script can call methods that carry this annotation, and WebView runs them on a
     * background thread rather than the UI thread, so delegate code must not assume the UI thread.
     */
    @JavascriptInterface
    public void pay(int payType, String orderParams) {
        Log.d("JavaScriptInterface pay invoke, platform is " + payType + ", params is " + orderParams);
        // With no delegate set, the payment request is dropped after an error log, and the page
        // gets no signal.
        if (mWebViewCallInterface != null) {
            mWebViewCallInterface.pay(payType, orderParams);
        } else {
            Log.e("JavaScriptInterface mWebViewCallInterface is null.");
        }
    }

    @JavascriptInterface
    public void backToGame() {
        Log.d("JavaScriptInterface backToGame invoke");
        if (mWebViewCallInterface != null) {
            mWebViewCallInterface.backToGame();
        } else {
            Log.e("JavaScriptInterface mWebViewCallInterface is null.");
        }

    }

    @JavascriptInterface
    public String getOrderParams(int payType) {
        Log.d("JavaScriptInterface getOrderParams invoke");
        return mWebViewCallInterface.getOrderParams(payType);
    }

    @JavascriptInterface
    public void notifyGetOrderSuccess(String orderId) {
        Log.d("JavaScriptInterface notifyGetOrderSuccess invoke");
        mWebViewCallInterface.notifyGetOrderSuccess(orderId);
    }

    @JavascriptInterface
    public void notifyPayResult(String params) {
        Log.d("JavaScriptInterface notifyPayResult invoke");
        mWebViewCallInterface.notifyPayResult(params);
    }

    @JavascriptInterface
    public void showDialogFromWeb(String text) {
        Log.d("JavaScriptInterface showDialogFromWeb invoke");
        mWebViewCallInterface.showDialogFromWeb(text);
    }

    @JavascriptInterface
    public void hideDialogFromWeb() {
        Log.d("JavaScriptInterface hideDialogFromWeb invoke");
        mWebViewCallInterface.hideDialogFromWeb();
    }
}
