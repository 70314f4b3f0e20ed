// Stand-in for the Tencent X5 (TBS) com.tencent.smtt.sdk.WebViewClient, written from its callers in this project
// (BravivioWebView). com.tencent.smtt.sdk.WebView calls these methods from the system web view's callbacks; each
// default does nothing, as the system client's.
package com.tencent.smtt.sdk;

import android.graphics.Bitmap;

/**
 * The X5 SDK's WebViewClient also declares callbacks such as shouldOverrideUrlLoading and the
 * error handlers, but only page start and finish exist here.
 */
public class WebViewClient {

    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
    }

    public void onPageFinished(WebView webView, String url) {
    }
}
