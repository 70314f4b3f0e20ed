/*
 * Shows a web page in a swipe-to-close screen: the title starts from the extra or the configured
 * default and is replaced by each usable page title the web view reports. The web view is
 * initialised before any URL loads, and destroyed with the activity.
 */
package com.bravivio.android.base.activity;

import android.os.Bundle;

import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.R;
import com.bravivio.android.base.views.control.BravivioWebView;
import com.tencent.smtt.sdk.WebView;

import org.apache.commons.lang3.StringUtils;

/**
 * 网页页面：打开 EXTRA_URL，标题先显示 "EXTRA_TITLE" 参数（没有时为 AConfig.getWebTitle()），网页标题出来后显示网页标题。
 * 网页脚本桥的目标类为 AConfig.getTargetJavaScriptClass()。
 */
public class BravivioBrowserActivity extends BravivioBaseSlidingActivity {

    /**
     * 要打开的网址（String）
     */
    public static final String EXTRA_URL = "EXTRA_URL";

    private BravivioWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_activity_browser);
        setTitle(getExtraTitle(AConfig.getWebTitle()));

        webView = getView(R.id.android_base_webView);
        webView.initView();
        webView.setWebChromeClient(new BravivioWebView.BravivioWebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Empty titles and the text "null" in any letter case are skipped, keeping the
                // previous title.
                if (StringUtils.isNotEmpty(title) && !title.equalsIgnoreCase("null")) {
                    setTitle(title);
                }
            }
        });
        String url = getIntent().getStringExtra(EXTRA_URL);
        // Without a URL extra the page stays blank.
        if (StringUtils.isNotEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
            // Clearing the field drops the destroyed view so it is not used again.
            webView = null;
        }
    }
}
