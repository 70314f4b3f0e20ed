// Stand-in for the Tencent X5 (TBS) web view, com.tencent.smtt.sdk.WebView. Written from its callers in this project
// (BravivioWebView, BrowserActivity): here it is an android.webkit.WebView that takes the X5-typed WebChromeClient /
// WebViewClient and forwards the system callbacks (title, file chooser, page start/finish)
// to the X5-typed methods those clients override, with this view as their WebView argument.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;

/**
 * The X5 SDK's WebView is a FrameLayout that wraps either the X5 core or a system web view, but
 * this class is itself an android.webkit.WebView. Every system WebView method therefore reaches it
 * directly, and a caller gets nothing back from the X5 layer.
 */
public class WebView extends android.webkit.WebView {

    public WebView(Context context) {
        super(context);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置X5类型的WebChromeClient：系统回调转给它（标题、选择文件）
     */
    public void setWebChromeClient(final WebChromeClient client) {
        if (client == null) {
            super.setWebChromeClient(null);
            return;
        }
        super.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            public void onReceivedTitle(android.webkit.WebView view, String title) {
                client.onReceivedTitle(WebView.this, title);
            }

            @Override
            public boolean onShowFileChooser(android.webkit.WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                return client.onShowFileChooser(WebView.this, filePathCallback, fileChooserParams);
            }
        });
    }

    /**
     * 设置X5类型的WebViewClient：系统回调转给它（开始/完成加载）
     */
    public void setWebViewClient(final WebViewClient client) {
        if (client == null) {
            super.setWebViewClient(new android.webkit.WebViewClient());
            return;
        }
        super.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                client.onPageStarted(WebView.this, url, favicon);
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                client.onPageFinished(WebView.this, url);
            }
        });
    }
}
