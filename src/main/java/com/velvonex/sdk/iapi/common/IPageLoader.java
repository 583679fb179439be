/*
 * Callbacks for a WebView page that starts or finishes loading, with WebViewClient's parameter
 * lists.
 */
package com.velvonex.sdk.iapi.common;

import android.graphics.Bitmap;
import android.webkit.WebView;

public interface IPageLoader {
    void onPageStarted(WebView view, String url, Bitmap favicon);
    void onPageFinished(WebView view, String url);
}
