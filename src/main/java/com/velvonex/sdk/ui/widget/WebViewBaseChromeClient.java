/*
 * Passes page progress on to the default WebChromeClient handling and adds nothing of its own.
 */
package com.velvonex.sdk.ui.widget;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WebViewBaseChromeClient extends WebChromeClient {

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }
}
