/*
 * Wraps the SDK's WebView as an in-app browser. initView turns on scripting, DOM storage and file
 * access, and registers the script bridge that each constructor creates. It also installs a client
 * that can hold back network images while a long page loads. The Back key can step back through
 * page history, scroll changes go to an optional listener, and destroy tears the view down in a
 * fixed order. The nested chrome client answers a page's file input by starting the host
 * activity's system picker with REQUEST_SELECT_FILE and leaving a pending response on the bridge,
 * which the host completes after its own upload.
 */
package com.bravivio.android.base.views.control;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.extend.web.BravivioBaseJavaScript;
import com.bravivio.android.base.listener.OnBravivioScrollListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 浏览器控件：开启脚本，注入脚本桥 BravivioBaseJavaScript（网页里的对象名 bravivio，用法见该类），
 * 允许 file:///android_asset 下的网页读本地文件。使用前调用 initView()。
 */
public class BravivioWebView extends WebView {

    /**
     * 网页选择文件的请求码（宿主页面在 onActivityResult 里处理，与 BrowserActivity.SELECT_FILE 相同）
     */
    public static final int REQUEST_SELECT_FILE = 1009;

    /**
     * Created in every constructor and bound to this view, so getBravivioBaseJavaScript never
     * returns null. Pages can only reach it after initView registers it under JS_NAME.
     */
    private final BravivioBaseJavaScript bravivioBaseJavaScript;
    private OnBravivioScrollListener onBravivioScrollListener;
    /**
     * Read by onKeyDown; false by default, so the Back key goes straight to super.
     */
    private boolean overUrl = false;
    /**
     * Read at each onPageStarted, so a change affects the next page load, not one already under
     * way.
     */
    private boolean longText = false;

    public BravivioWebView(Context context) {
        super(context);
        bravivioBaseJavaScript = new BravivioBaseJavaScript(this);
    }

    public BravivioWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bravivioBaseJavaScript = new BravivioBaseJavaScript(this);
    }

    public BravivioWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bravivioBaseJavaScript = new BravivioBaseJavaScript(this);
    }

    /**
     * 初始化：开启脚本和本地存储，允许读本地文件，注入脚本桥（目标类默认为 AConfig.getTargetJavaScriptClass()），
     * 网页在本控件内打开
     */
    public void initView() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);

        // The target class is set before addJavascriptInterface, so the bridge is configured by
        // the time a page can call it.
        bravivioBaseJavaScript.setTargetClass(AConfig.getTargetJavaScriptClass());
        addJavascriptInterface(bravivioBaseJavaScript, BravivioBaseJavaScript.JS_NAME);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                //长文章：网页加载完毕后再加载图片
                getSettings().setBlockNetworkImage(longText);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // Unblocks unconditionally, so images held back at onPageStarted load once the
                // page finishes, whatever longText is by then.
                getSettings().setBlockNetworkImage(false);
            }
        });
        setWebChromeClient(new BravivioWebChromeClient());
    }

    public BravivioBaseJavaScript getBravivioBaseJavaScript() {
        return bravivioBaseJavaScript;
    }

    /**
     * 是否重写返回按钮：开启后返回键先在网页里后退，网页不能后退时才交给页面
     */
    public void setOverUrl(boolean overUrl) {
        this.overUrl = overUrl;
    }

    /**
     * 是否为长文章：开启后网页内容加载完毕再加载图片
     */
    public void setLongText(boolean longText) {
        this.longText = longText;
    }

    public void setOnBravivioScrollListener(OnBravivioScrollListener onBravivioScrollListener) {
        this.onBravivioScrollListener = onBravivioScrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onBravivioScrollListener != null) {
            onBravivioScrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // All three must hold; with overUrl off or no history left, the key goes to super as
        // usual.
        if (overUrl && keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * @return 控件所在的页面，不在页面中时为 null
     */
    public Activity getActivity() {
        Context context = getContext();
        // Walks through wrapped contexts, such as a themed wrapper around the activity, until an
        // Activity turns up; reaching a base context that is not a wrapper ends the loop with
        // null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * 销毁：停止加载、移除脚本桥并从界面上移除
     */
    @Override
    public void destroy() {
        // Teardown order: drop the scroll listener, stop loading, remove the bridge, detach from
        // the parent, and only then destroy the underlying view.
        onBravivioScrollListener = null;
        stopLoading();
        removeJavascriptInterface(BravivioBaseJavaScript.JS_NAME);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        super.destroy();
    }

    /**
     * 浏览器的 WebChromeClient：网页选择文件（&lt;input type="file"&gt;）时，由宿主页面以请求码 REQUEST_SELECT_FILE
     * 打开系统的文件选择；宿主页面在 onActivityResult 里上传，并用脚本桥的 getWebResponse() 回答网页
     * （网页函数 BravivioBaseJavaScript.FILE_UPLOAD_CALLBACK(success, data)）。网页的 input 本身不带文件。
     */
    public static class BravivioWebChromeClient extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         android.webkit.WebChromeClient.FileChooserParams fileChooserParams) {
            // Returns false, leaving the request unhandled, when the view is another type or has
            // no activity, because the picker must be started from an activity.
            if (!(webView instanceof BravivioWebView)) {
                return false;
            }
            BravivioWebView bravivioWebView = (BravivioWebView) webView;
            Activity activity = bravivioWebView.getActivity();
            if (activity == null) {
                return false;
            }
            //文件由宿主页面上传，网页的 input 不带文件
            filePathCallback.onReceiveValue(null);

            // The pending response targets the page function FILE_UPLOAD_CALLBACK and stays on the
            // bridge until the host answers it, or until the catch below clears it.
            BravivioBaseJavaScript.WebResponse webResponse =
                    new BravivioBaseJavaScript.WebResponse(bravivioWebView, BravivioBaseJavaScript.FILE_UPLOAD_CALLBACK);
            bravivioWebView.getBravivioBaseJavaScript().setWebResponse(webResponse);

            List<String> mimeTypes = new ArrayList<>();
            if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null) {
                for (String type : fileChooserParams.getAcceptTypes()) {
                    if (type != null && type.contains("/")) {
                        mimeTypes.add(type.trim());
                    }
                }
            }
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (mimeTypes.size() == 1) {
                intent.setType(mimeTypes.get(0));
            } else {
                intent.setType("*/*");
                if (mimeTypes.size() > 1) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
                }
            }
            try {
                activity.startActivityForResult(intent, REQUEST_SELECT_FILE);
            } catch (ActivityNotFoundException e) {
                // With no picker app, the pending response is cleared first, then the page is told
                // of the failure directly.
                bravivioWebView.getBravivioBaseJavaScript().setWebResponse(null);
                webResponse.callBack(false, "没有可以选择文件的应用！");
            }
            // Returned on every path that gets here, including the failure path, because the
            // input's callback was already answered with null.
            return true;
        }
    }
}
