/*
 * Shows a web page in a sliding activity and lets that page control the native title bar. Display
 * flags are read from the launch URL itself. The page's script bridge calls setTabButton,
 * setRightButton, setRightMenu and setSearch to replace the title with segment tabs, a search box
 * or right-hand buttons. Every native control reports back by loading a "javascript:" URL that
 * calls the function name the page supplied. A file picked under SELECT_FILE is uploaded, and the
 * result goes to the bridge's pending web response.
 */
package com.bravivio.fengqiao.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.activity.BravivioBrowserActivity;
import com.bravivio.android.base.entity.BaseEntity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.extend.web.BravivioBaseJavaScript;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.listener.OnBravivioScrollListener;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.FileUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.android.base.utils.ViewUtils;
import com.bravivio.android.base.views.control.BravivioWebView;
import com.bravivio.android.base.views.layout.BravivioTabBarLayout;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.fengqiao.R;
import com.bravivio.fengqiao.server.ServerRequest;
import com.bravivio.fengqiao.server.WebJavaScript;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BrowserActivity extends BravivioBaseSlidingActivity implements OnBravivioScrollListener, BravivioBaseJavaScript.OnWebViewUIListener {

    /**
     * 是否重写返回按钮
     */
    public static String EXTRA_OVER_URL = "over_url";

    /**
     * 选择文件
     */
    public static final int SELECT_FILE = 1009;


    /**
     * 选择视频文件
     */
    public static final int SELECT_VIDEO_FILE = 1010;


    /**
     * Assigned partway through onCreate. The title bar's init callback may run before that, which
     * is why the callback checks for null.
     */
    private BravivioWebView webView;
    private BravivioTabBarLayout bravivioTabBarLayout;//标题栏控件
    private SegmentTabLayout segmentTab;
    private TextView tvRightButton;
    private TextView tvMessageNumber;
    private ImageView imgRightMenu;
    private LinearLayout llSearchContainer;
    private EditText etSearch;

    private boolean webViewFullScreen = false;//浏览页面是否为全屏，如果是全屏，则标题栏默认透明
    private boolean webViewLight = false;//浏览页面状态栏字体

    private boolean webViewBack = true;//网页返回按钮

    /**
     * 该参数在子类中使用期望使用的布局文件，默认为通用布局文件
     */
    protected int layoutId = R.layout.activity_browser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);

        //获得参数传进来的url
        String url = getIntent().getStringExtra(BravivioBrowserActivity.EXTRA_URL);
        bravivioTabBarLayout = (BravivioTabBarLayout) getView(R.id.bravivioTabBar);
        bravivioTabBarLayout.setTitle(AConfig.getWebTitle());//设置默认标题
        bravivioTabBarLayout.setAlphaTitle(true);
        segmentTab = (SegmentTabLayout) getView(R.id.segmentTab);
        segmentTab.setVisibility(View.GONE);
        tvRightButton = (TextView) getView(R.id.tvRightButton);
        tvRightButton.setVisibility(View.GONE);
        tvMessageNumber = (TextView) getView(R.id.tvMessageNumber);
        tvMessageNumber.setVisibility(View.GONE);
        imgRightMenu = (ImageView) getView(R.id.imgRightMenu);
        ((ViewGroup) imgRightMenu.getParent()).setVisibility(View.GONE);

        llSearchContainer = (LinearLayout) getView(R.id.llSearchContainer);
        etSearch = (EditText) getView(R.id.etSearch);
        llSearchContainer.setVisibility(View.GONE);

        // These flags are plain substring tests on the whole URL. For example,
        // ".../page?fullscreen=true&light=true" gives a transparent bar with light status text. A
        // flag that is absent keeps the field's initial value.
        webViewFullScreen = url.contains("fullscreen=true");
        webViewLight = url.contains("light=true");
        if (url.contains("back=false"))
            webViewBack = false;

        // Runs once the bar knows its height. For pages that are not fullscreen, it makes the bar
        // opaque and pushes the web view down by that height. webView is only assigned further
        // down, so the null check covers the callback running first.
        bravivioTabBarLayout.setOnInitDone(new Runnable() {
            @Override
            public void run() {

                if (webView == null)
                    return;
                if (!webViewFullScreen) {
                    bravivioTabBarLayout.setBackgroundAlpha(0xff);
                    ViewUtils.setMargins(webView, 0, bravivioTabBarLayout.getBarHeight(), 0, 0);//WebView距离顶部一个标题栏的距离
                }
            }
        });
        bravivioTabBarLayout.setLight(webViewLight);
        if (!webViewBack) {
            bravivioTabBarLayout.getNavigationView().setEnabled(false);
            bravivioTabBarLayout.getNavigationView().setVisibility(View.GONE);
        }


        webView = (BravivioWebView) getView(R.id.webView);
        webView.initView();
        webView.getBravivioBaseJavaScript().setTargetClass(WebJavaScript.class);
        webView.getBravivioBaseJavaScript().setOnWebViewUIListener(this);
        // Back-button override starts off, and only the EXTRA_OVER_URL launch extra can switch it
        // on.
        webView.setOverUrl(false);//是否重写返回按钮，开启后自动禁止掉默认返回按钮功能
        webView.setLongText(false);//是否为长文章查看，开启后可控制内容在浏览器加载完毕，可以滚动时再加载内容；会卡顿，建议分页

        if (getIntent().getExtras() != null)
            webView.setOverUrl(getIntent().getBooleanExtra(BrowserActivity.EXTRA_OVER_URL, false));

        webView.loadUrl(url);
        webView.setWebChromeClient(new BravivioWebView.BravivioWebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                // A literal "null" title resets the bar to the default web title. An empty title
                // leaves whatever title is already shown.
                if (title.equalsIgnoreCase("null")) {
                    setTitle(AConfig.getWebTitle());
                    return;
                }
                if (StringUtils.isEmpty(title)) {
                    return;
                }
                setTitle(title);
                // Titles that look like errors are first set and then replaced. For example, a
                // page titled "404 Not Found" ends up showing the load-failure text.
                if (title.contains("404") || title.contains("500") || title.contains("Error") || title.contains("找不到网页") || title.contains("网页无法打开")) {
                    setTitle("数据加载失败！");
                    return;
                }
            }
        });
        webView.setOnBravivioScrollListener(this);

        // Fullscreen pages start with an invisible bar, which onScrollChanged then fades in as the
        // page scrolls.
        if (webViewFullScreen) {
            bravivioTabBarLayout.setBackgroundAlpha(0);//重置标题栏透明度，置为0 标题栏将不可见
            bravivioTabBarLayout.setTitle("");//标题栏标题置空

        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroy();
    }

    /**
     * Tearing down the web view can throw, so exceptions are swallowed to let onDestroy always
     * finish.
     */
    @Override
    public void destroy() {
        //销毁时可能抛出异常，忽略即可
        try {
            if (webView != null) {
                webView.destroy();
            }
        } catch (Exception e) {
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            // Schedules a redraw of the web view each time the activity comes back to the
            // foreground.
            webView.postInvalidate();
        }
    }

    /**
     * Only fullscreen pages fade the bar. Alpha is the absolute scrollY times 0.6, capped at 0xff.
     * Scrolling 200px gives 120, and from 425px onward the bar is fully opaque.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {

        if (webViewFullScreen)
            bravivioTabBarLayout.setBackgroundAlpha((int) Math.min(Math.abs(webView.getScrollY() * 0.6), 0xff));//滑动修改标题栏颜色
    }

    /**
     * Takes comma-separated titles and needs at least two, so a single title leaves the bar
     * unchanged. The tabs replace both the title and the search box. The first tab is selected
     * before the listener is attached, so the page is not called at that point. With "A,B",
     * choosing B loads "javascript:fn(1);".
     */
    @Override
    public void setTabButton(String titles, final String clickFunction) {

        if (StringUtils.isEmpty(titles))
            return;

        String[] splits = titles.split(",");
        if (splits.length < 2)
            return;

        bravivioTabBarLayout.getTitleView().setVisibility(View.GONE);
        llSearchContainer.setVisibility(View.GONE);
        segmentTab.setVisibility(View.VISIBLE);

        segmentTab.setTabData(splits);

        segmentTab.setCurrentTab(0);
        segmentTab.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                webView.loadUrl("javascript:" + clickFunction + "(" + position + ");");
            }

            @Override
            public void onTabReselect(int position) {
            }
        });

    }


    /**
     * An empty title hides only the text button. The icon and badge are left as they were.
     */
    @Override
    public void setRightButton(String title, final String clickFunction, String messageNumber) {

        if (StringUtils.isEmpty(title)) {
            tvRightButton.setVisibility(View.GONE);
            return;
        } else {
            // An "@image" suffix marks the title as an icon path. For example,
            // "icons/add.png@image" loads the icon resolved by formatUrl into the same image view
            // that setRightMenu uses. Whichever of the two calls runs last owns the click handler.
            if (title.endsWith("@image")) {
                ((ViewGroup) imgRightMenu.getParent()).setVisibility(View.VISIBLE);
                ImageUtils.displayImage(imgRightMenu, formatUrl(title.replace("@image", "")));
                imgRightMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.loadUrl("javascript:" + clickFunction + "();");
                    }
                });
            } else {
                tvRightButton.setVisibility(View.VISIBLE);
                tvRightButton.setText(title);
                tvRightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.loadUrl("javascript:" + clickFunction + "();");
                    }
                });
            }
        }
        // The badge is shown only when messageNumber parses to more than zero, and it displays the
        // string exactly as given.
        if (NumberUtils.formatToInt(messageNumber) > 0) {
            tvMessageNumber.setVisibility(View.VISIBLE);
            tvMessageNumber.setText(messageNumber);
        } else {
            tvMessageNumber.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless both the icon URL and the menu texts are given. Texts and icons are
     * split on every tap, so the popup is rebuilt each time. Icons pair with texts by position,
     * and texts without a matching icon get none. Tapping an item calls the page function with
     * that item's index.
     */
    @Override
    public void setRightMenu(String iconUrl, final String menuTexts, final String menuIcons, final String clickFunction) {

        if (StringUtils.isEmpty(menuTexts) || StringUtils.isEmpty(iconUrl))
            return;

        ((ViewGroup) imgRightMenu.getParent()).setVisibility(View.VISIBLE);
        ImageUtils.displayImage(imgRightMenu, formatUrl(iconUrl));
        imgRightMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] splitMenuText = menuTexts.split(",");
                String[] splitMenuIcon = menuIcons.split(",");


                BravivioPopupMenu bravivioPopupMenu = BravivioPopupMenu.newInstance(context).
                        setLineColor(Color.parseColor("#cccccc")).
                        setMenuWidth(DensityUtils.dip2px(180));
                for (int i = 0; i < splitMenuText.length; i++) {
                    bravivioPopupMenu.addItem(splitMenuText[i], null, i < splitMenuIcon.length ? formatUrl(splitMenuIcon[i]) : null, new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem menuItem, View view) {
                            webView.loadUrl("javascript:" + clickFunction + "(" + menuItem.getIndex() + ");");
                        }
                    });
                }
                bravivioPopupMenu.showAnchorRight(v);

            }
        });

    }

    /**
     * Replaces the title and tabs with the search box. The hint is the text before the first "@".
     * For example, "Find@readonly" shows "Find" and makes the field non-editable. A read-only
     * field calls the page function with no argument when tapped. Otherwise, the keyboard's search
     * action sends the typed text.
     */
    @Override
    public void setSearch(String searchHint, final String clickFunction) {

        bravivioTabBarLayout.getTitleView().setVisibility(View.GONE);
        llSearchContainer.setVisibility(View.VISIBLE);
        segmentTab.setVisibility(View.GONE);

        etSearch.setHint(searchHint.split("@")[0]);

        if (searchHint.endsWith("@readonly")) {
            etSearch.setInputType(InputType.TYPE_NULL);
            etSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.loadUrl("javascript:" + clickFunction + "();");
                }
            });
        } else {
            etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        ViewUtils.closeKeyboard(etSearch);
                        //转义搜索词，避免破坏单引号包裹的脚本参数
                        String keyword = String.valueOf(etSearch.getText()).replace("\\", "\\\\").replace("'", "\\'");
                        webView.loadUrl("javascript:" + clickFunction + "('" + keyword + "');");
                        return true;
                    }
                    return false;
                }
            });
        }

    }

    @Override
    public String getSearchValue() {
        // Returns an empty string rather than null when the field has no text.
        return etSearch.getText() != null ? etSearch.getText().toString() : "";
    }

    private String formatUrl(String url) {
        if (ServerRequest.htmlRoot.startsWith("file://"))
            return ServerRequest.htmlRoot + StringUtils.strip(url.split("\\?")[0], "/");
        return ServerRequest.htmlRoot + StringUtils.strip(url, "/");
    }

    /**
     * Handles only SELECT_FILE results that come back with RESULT_OK. The returned URI must
     * resolve to a path that exists, or the user gets an alert and nothing is uploaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_FILE) {
                Uri uri = data.getData();
                String path = FileUtils.getPath(context, uri);
                if (StringUtils.isEmpty(path)) {
                    alert("文件选择失败！请稍后重试！");
                    return;
                }
                File file = new File(path);
                if (!file.exists()) {
                    alert("文件不存在！");
                    return;
                }

                showProgress("正在上传中，请稍后……");
                Map<String, Object> params = new HashMap<>();
                params.put("file", file);
                // The progress dialog is hidden whether the upload succeeds or fails. On success,
                // the pending web response receives the entity once and is then cleared, so a
                // later upload cannot answer the same request again. On failure, the error is
                // shown and the response stays pending.
                OKHttpUtils.getInstance().post(ServerRequest.mainUrl + "upload", params, new SimpleHttpCallBack<BaseEntity>() {
                    @Override
                    public void onCallBackEntity(boolean isSuccess, String errorInfo, BaseEntity entity) {
                        super.onCallBackEntity(isSuccess, errorInfo, entity);
                        hideProgress();
                        if (isSuccess) {
                            if (webView.getBravivioBaseJavaScript().getWebResponse() != null) {
                                webView.getBravivioBaseJavaScript().getWebResponse().callBack(true, entity);
                                webView.getBravivioBaseJavaScript().setWebResponse(null);
                            }
                        } else {
                            AIntent.doAlert(errorInfo);
                        }
                    }
                });

            }
        }

    }


}
