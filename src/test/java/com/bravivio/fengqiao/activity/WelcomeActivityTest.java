/*
 * Checks the splash screen's routing. Nothing starts until two seconds of main-looper time pass;
 * then login opens when no user is saved, and main opens when one is.
 */
package com.bravivio.fengqiao.activity;

import android.app.Activity;

import com.bravivio.fengqiao.AppTest;
import com.bravivio.fengqiao.FQApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class WelcomeActivityTest extends AppTest {

    private Activity afterSplash() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertNull(next(welcome));
        // Advancing the main looper by two seconds runs the delayed navigation that the splash
        // posted.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return next(welcome);
    }

    @Test
    public void opensLoginWhenNoUserIsSaved() {
        FQApplication.setUser(null);
        assertEquals(LoginActivity.class, afterSplash().getClass());
    }

    @Test
    public void opensMainWhenAUserIsSaved() {
        signIn("zhangsan");
        assertEquals(MainActivity.class, afterSplash().getClass());
    }
}
