// Stand-in for the Tencent X5 (TBS) com.tencent.smtt.sdk.WebChromeClient, written from its callers in this project
// (BravivioWebView.BravivioWebChromeClient, BrowserActivity). com.tencent.smtt.sdk.WebView calls these methods
// from the system web view's callbacks; each default does what the system client does by default.
package com.tencent.smtt.sdk;

import android.net.Uri;
import android.webkit.ValueCallback;

public class WebChromeClient {

    /**
     * 网页标题
     */
    public void onReceivedTitle(WebView webView, String title) {
    }

    /**
     * 网页请求选择文件（&lt;input type="file"&gt;）；返回true表示已处理，并且之后必须回答filePathCallback
     */
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     android.webkit.WebChromeClient.FileChooserParams fileChooserParams) {
        return false;
    }
}
