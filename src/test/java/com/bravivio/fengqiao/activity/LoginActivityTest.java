/*
 * Drives the login screen under Robolectric. Each test starts signed out of both the app and the
 * IM client, fills the account and password fields, taps login and then checks the latest toast,
 * the saved user, the IM user and the next screen started. Every action is followed by settle() so
 * that posted work and server replies finish before the assertions.
 */
package com.bravivio.fengqiao.activity;

import android.app.Activity;
import android.widget.EditText;

import com.bravivio.android.base.activity.BravivioBrowserActivity;
import com.bravivio.fengqiao.AppTest;
import com.bravivio.fengqiao.FQApplication;
import com.bravivio.fengqiao.R;
import com.hyphenate.chat.EMClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {

    private LoginActivity login;

    @Before
    public void openLogin() {
        // Clearing the saved user and the IM session first stops a sign-in left by an earlier test
        // from sending the screen straight on or changing which user the assertions see.
        FQApplication.setUser(null);
        EMClient.getInstance().logout(true);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle();
    }

    /**
     * Both fields are filled before the click because the click handler reads them. The settle
     * afterwards lets the request's answer and its toast arrive.
     */
    private void tryLogin(String userName, String password) {
        ((EditText) login.findViewById(R.id.etUserName)).setText(userName);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.tvLogin).performClick();
        settle();
    }

    @Test
    public void emptyFieldsShowTheirHints() {
        tryLogin("", "123456");
        assertEquals("请输入登录账号！", ShadowToast.getTextOfLatestToast());
        // The password here is a single space, yet the empty-password hint still shows, so blank
        // input counts as missing.
        tryLogin("zhangsan", " ");
        assertEquals("请输入登录密码！", ShadowToast.getTextOfLatestToast());
        // Neither failed check starts another screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordToastsTheServersReason() {
        tryLogin("zhangsan", "654321");
        assertEquals("密码错误！", ShadowToast.getTextOfLatestToast());
        assertNull(FQApplication.getLoginUser());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void rightPasswordSignsInSavesTheUserAndOpensMain() {
        tryLogin("lisi", "123456");
        assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
        // A successful sign-in logs the IM client in as the account's user code rather than its
        // login name, and it finishes the login screen after opening main.
        assertEquals("U003", EMClient.getInstance().getCurrentUser());
        assertEquals("李四", FQApplication.getLoginUser().getUserNickName());
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class, next(login).getClass());
    }

    @Test
    public void resetLinkOpensTheBrowserAtLoginPwd() {
        login.findViewById(R.id.tvReset).performClick();
        Activity browser = next(login);
        assertEquals(BrowserActivity.class, browser.getClass());
        assertEquals("file:///android_asset/pages/loginPwd.html",
                browser.getIntent().getStringExtra(BravivioBrowserActivity.EXTRA_URL));
    }
}
