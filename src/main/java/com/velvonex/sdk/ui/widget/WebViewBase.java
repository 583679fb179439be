/*
 * Sets up a WebView for SDK pages with JavaScript, script-opened windows, app cache and cookies
 * on, and gives it its own page client, chrome client and JavaScript bridge. The two setters then
 * forward host callbacks to the bridge and to the page client.
 */
package com.velvonex.sdk.ui.widget;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.velvonex.sdk.framework.business.http.JavaScriptInterface;
import com.velvonex.sdk.iapi.common.IPageLoader;
import com.velvonex.sdk.iapi.common.WebViewCallInterface;

public class WebViewBase extends WebView {

    private Context mContext;
    private WebViewBaseClient mWebViewBaseClient;
    private WebViewBaseChromeClient mWebViewBaseChromeClient;
    /**
     * Each view has its own bridge, so setWebViewCallInterface reaches this view's page.
     */
    private JavaScriptInterface mJavaInterface;
    private WebSettings mSettings;

    /**
     * The clients and the bridge are built before initSetting because initSetting registers them
     * with the view.
     */
    public WebViewBase(Context context) {
        super(context);
        mContext = context;
        mWebViewBaseClient = new WebViewBaseClient();
        mWebViewBaseChromeClient = new WebViewBaseChromeClient();
        mJavaInterface = new JavaScriptInterface();
        initSetting();
    }


    private void initSetting() {
        mSettings = getSettings();
        mSettings.setJavaScriptEnabled(true);
        mSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mSettings.setAppCacheEnabled(true);
        // CookieManager is one instance per process, so accepting cookies here applies to every
        // WebView in the app.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Page scripts reach mJavaInterface under the name JavaScriptInterface.INTERFACE_NAME.
        this.addJavascriptInterface(mJavaInterface, JavaScriptInterface.INTERFACE_NAME);
        this.setWebViewClient(mWebViewBaseClient);
        this.setWebChromeClient(mWebViewBaseChromeClient);
        // Remote debugging of page content is turned on only for debuggable builds on API 19 or
        // later, where setWebContentsDebuggingEnabled exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if ((mContext.getApplicationInfo().flags & ApplicationInfo
                    .FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    public void setWebViewCallInterface(WebViewCallInterface webViewCallInterface) {
        mJavaInterface.setWebViewCallInterface(webViewCallInterface);
    }

    public void setIPageLoader(IPageLoader iPageLoader) {
        mWebViewBaseClient.setIPageLoader(iPageLoader);
    }
}
