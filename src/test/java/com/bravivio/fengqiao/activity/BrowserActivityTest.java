/*
 * Checks the browser screen end to end. It covers which pages the login screen, the main drawer
 * and the chat details open and the titles they show, how error and "null" titles are handled, and
 * how URL flags shape the tab bar. It also checks that the bridge's setTabButton, setRightButton,
 * setRightMenu and setSearch build native controls whose taps load javascript: URLs back into the
 * web view. Each test opens pages through the app's own entry points and reads results from the
 * shadow web view's last loaded URL.
 */
package com.bravivio.fengqiao.activity;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.views.layout.BravivioTabBarLayout;
import com.bravivio.fengqiao.FQApplication;
import com.bravivio.fengqiao.PageTest;
import com.bravivio.fengqiao.R;
import com.bravivio.fengqiao.server.ServerRequest;
import com.bravivio.fengqiao.utils.AppUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class BrowserActivityTest extends PageTest {

    /**
     * Read per test instance, so it is the Application Robolectric made for this test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loginAndDrawerOpenTheirPagesUnderThePageTitle() {
        // Signs out, so the login screen starts with no stored user.
        FQApplication.setUser(null);
        LoginActivity login = start(new Intent(app, LoginActivity.class));
        login.findViewById(R.id.tvReset).performClick();
        // next(login) builds what the reset link started, and showPage gives the title the bar
        // shows once the page reports its own.
        assertEquals("重置密码", showPage(next(login)));

        signIn("admin");
        MainActivity main = start(new Intent(app, MainActivity.class));
        // items and titles are parallel arrays: each click must open a page whose title sits at
        // the same index.
        int[] items = {R.id.llNotice, R.id.llAbout, R.id.llReset, R.id.imgAdd, R.id.llUserInfo};
        String[] titles = {"消息通知", "关于我们", "重置密码", "创建工作群", "完善个人信息"};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            assertEquals(titles[i], showPage(next(main)));
        }
    }

    @Test
    public void chatDetailsOpenTheirPages() {
        signIn("admin");
        AIntent.startChatGroup(app, "W001");
        // The chat screen is started from the application context, so PageTest's next(app) picks
        // it up; its details button starts the browser the same way.
        ChatActivity group = next(app);
        group.findViewById(R.id.android_base_imgDetails).performClick();
        BrowserActivity info = next(app);
        // The group details page must load exactly the URL the server helper builds for that group
        // code.
        assertEquals(ServerRequest.groupDetailsUrl("W001"), shadowOf(webView(info)).getLastLoadedUrl());
        assertEquals("群聊信息", showPage(info));

        AIntent.startSingleChat(app, "U002");
        ChatActivity single = next(app);
        single.findViewById(R.id.android_base_imgDetails).performClick();
        assertEquals("聊天信息", showPage(next(app)));
    }

    @Test
    public void anErrorTitleShowsTheFailureAndANullTitleKeepsTheGivenOne() {
        // The page does not exist; the title given here shows until the page reports one.
        AppUtils.openUrl(app, ServerRequest.htmlRoot + "missing.html", "帮助");
        BrowserActivity page = next(app);
        assertEquals("帮助", title(page));
        // A reported title that reads as an HTTP error is replaced by the failure text, and the
        // string "null" falls back to the title given at start.
        shadowOf(webView(page)).getWebChromeClient().onReceivedTitle(webView(page), "404 Not Found");
        assertEquals("数据加载失败！", title(page));
        shadowOf(webView(page)).getWebChromeClient().onReceivedTitle(webView(page), "null");
        assertEquals("帮助", title(page));
    }

    @Test
    public void aFullscreenPageHasATransparentBarThatTurnsOpaqueOnScroll() {
        // With fullscreen=true the bar starts fully transparent, and its alpha rises with the
        // scroll offset up to 255: 200 px gives 120, and 1000 px gives 255.
        BrowserActivity page = open(ServerRequest.htmlRoot + "eventDetail.html?eventId=11&fullscreen=true");
        BravivioTabBarLayout bar = page.findViewById(R.id.bravivioTabBar);
        assertEquals(0, barAlpha(bar));
        webView(page).scrollTo(0, 200);
        assertEquals(120, barAlpha(bar));
        webView(page).scrollTo(0, 1000);
        assertEquals(255, barAlpha(bar));

        BrowserActivity plain = open(ServerRequest.aboutUrl());
        BravivioTabBarLayout plainBar = plain.findViewById(R.id.bravivioTabBar);
        assertEquals(255, barAlpha(plainBar));
        // On a normal page the web view starts below the bar, with a top margin equal to the bar's
        // height.
        assertEquals(plainBar.getBarHeight(), ((ViewGroup.MarginLayoutParams) webView(plain).getLayoutParams()).topMargin);
    }

    @Test
    public void backFalseHidesBackAndLightTrueGivesALightBar() {
        // back=false both hides and disables the navigation button, and light=true sets the light
        // bar colour; a page opened without the flags keeps the back button visible.
        BrowserActivity page = open(ServerRequest.htmlRoot + "message.html?back=false&light=true");
        BravivioTabBarLayout bar = page.findViewById(R.id.bravivioTabBar);
        assertEquals(View.GONE, bar.getNavigationView().getVisibility());
        assertFalse(bar.getNavigationView().isEnabled());
        assertEquals(ContextCompat.getColor(app, R.color.base_views_tab_bar_light), ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals(View.VISIBLE, open(ServerRequest.messageUrl()).findViewById(R.id.bravivioTabBar).findViewById(R.id.android_base_imgNavigation).getVisibility());
    }

    @Test
    public void setTabButtonShowsSegmentTabsAndATapCallsThePageWithTheIndex() {
        BrowserActivity page = open(ServerRequest.messageUrl());
        ViewGroup tabs = page.findViewById(R.id.segmentTab);
        // A single label shows no segment control; two or more comma-separated labels replace the
        // title with tabs.
        call(page, "setTabButton", "全部", "onTab");
        assertEquals(View.GONE, tabs.getVisibility());
        call(page, "setTabButton", "系统消息,工作消息", "onTab");
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.android_base_tvTabTitle).getVisibility());
        assertEquals("工作消息", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        // A tab tap calls the callback with the tab's zero-based index by loading a javascript:
        // URL.
        assertEquals("javascript:onTab(1);", shadowOf(webView(page)).getLastLoadedUrl());
    }

    @Test
    public void setRightButtonShowsTextOrAnImageWithItsBadge() {
        BrowserActivity page = open(ServerRequest.messageUrl());
        TextView button = page.findViewById(R.id.tvRightButton);
        TextView badge = page.findViewById(R.id.tvMessageNumber);
        // Plain text becomes a text button with no badge.
        call(page, "setRightButton", "保存", "onSave");
        assertEquals("保存", button.getText().toString());
        assertEquals(View.GONE, badge.getVisibility());
        button.performClick();
        assertEquals("javascript:onSave();", shadowOf(webView(page)).getLastLoadedUrl());

        // A label ending in @image is taken as an image path, and the fourth argument is the count
        // shown on the badge.
        call(page, "setRightButton", "img/notice.png@image", "onNotice", "3");
        View image = page.findViewById(R.id.imgRightMenu);
        assertEquals(View.VISIBLE, ((View) image.getParent()).getVisibility());
        assertEquals("3", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        image.performClick();
        assertEquals("javascript:onNotice();", shadowOf(webView(page)).getLastLoadedUrl());
    }

    @Test
    public void setRightMenuPopsUpTheItemsAndAnItemCallsThePageWithItsIndex() {
        BrowserActivity page = open(ServerRequest.messageUrl());
        // The arguments are the menu icon, the comma-separated item labels, their icons in the
        // same order, and the callback.
        call(page, "setRightMenu", "img/more.png", "全部已读,清空", "img/read.png,img/clear.png", "onMenu");
        View image = page.findViewById(R.id.imgRightMenu);
        assertEquals(View.VISIBLE, ((View) image.getParent()).getVisibility());
        image.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ((View) findText(popup.getContentView(), "清空").getParent()).performClick();
        assertEquals("javascript:onMenu(1);", shadowOf(webView(page)).getLastLoadedUrl());
    }

    @Test
    public void setSearchSearchesWithTheEscapedKeywordAndGetSearchAnswersIt() {
        BrowserActivity page = open(ServerRequest.messageUrl());
        call(page, "setSearch", "搜索消息", "onSearch");
        EditText search = page.findViewById(R.id.etSearch);
        assertEquals(View.VISIBLE, page.findViewById(R.id.llSearchContainer).getVisibility());
        assertEquals("搜索消息", search.getHint().toString());
        search.setText("it's");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The single quote is escaped with a backslash so the keyword stays one string literal
        // inside the javascript: URL.
        assertEquals("javascript:onSearch('it\\'s');", shadowOf(webView(page)).getLastLoadedUrl());
        // getSearch answers true with the keyword as typed, unescaped.
        assertEquals("true, \"it's\"", call(page, "getSearch"));

        BrowserActivity readonly = open(ServerRequest.messageUrl());
        // The @readonly suffix turns a tap on the box into a call of the callback with no
        // arguments, instead of typing.
        call(readonly, "setSearch", "搜索消息@readonly", "onOpenSearch");
        readonly.findViewById(R.id.etSearch).performClick();
        assertEquals("javascript:onOpenSearch();", shadowOf(webView(readonly)).getLastLoadedUrl());
    }

    private static int barAlpha(View bar) {
        // The bar's background must be a solid ColorDrawable, and only the alpha of its colour is
        // compared.
        return Color.alpha(((ColorDrawable) bar.getBackground()).getColor());
    }

    private static View findText(View view, String text) {
        // contentEquals compares against any CharSequence, styled text included; unlike
        // AppTest.find, this search does not check visibility.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
