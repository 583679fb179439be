/*
 * WebViewClient's own handling runs first on each event, then the page loader hears it; the loader
 * can be replaced or cleared at any time through the setter.
 */
package com.velvonex.sdk.ui.widget;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvonex.sdk.iapi.common.IPageLoader;

/**
 * Tells the page loader, when one is set, that a page started or finished loading.
 */
public class WebViewBaseClient extends WebViewClient {

    private IPageLoader mIPageLoader;

    public void setIPageLoader(IPageLoader iPageLoader) {
        mIPageLoader = iPageLoader;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // With no loader set, or after it is set to null, the events reach only WebViewClient.
        if (mIPageLoader != null) {
            mIPageLoader.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (mIPageLoader != null) {
            mIPageLoader.onPageFinished(view, url);
        }
    }
}
