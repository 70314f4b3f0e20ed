/*
 * Robolectric test of the blacklist screen against the server, using EScreenTest helpers. It
 * blacklists U003 with a direct post, opens the screen and checks that exactly one row is shown.
 * It then checks that tapping the row starts a page titled "个人资料". Finally it checks that the
 * long-press popup removes the entry from the list and from the server's showBlack answer.
 */
package com.bravivio.base.easemob.activity;

import android.app.Activity;
import android.content.Intent;

import com.bravivio.base.easemob.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BravivioBlackActivityTest extends EScreenTest {

    @Test
    public void listsTheBlacklistOpensTheUserPageAndALongPressRemovesOne() {
        signIn("admin");
        // The entry is added through the server, not the UI, so the screen must load it when it
        // opens.
        post("mobile/blacklist/addFinalBlackList", "userCode", "U001", "targetUserCode", "U003");
        Activity black = open("BravivioBlackActivity");
        assertEquals("黑名单列表", black.getTitle().toString());
        assertEquals(Arrays.asList("李四"), texts(black, R.id.android_base_userName));

        clickInRow(black, "李四", R.id.android_base_llItem); // this app shows user pages on the web
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("个人资料", page.getStringExtra("EXTRA_TITLE"));

        longPress(black, "李四");
        clickPopup("从黑名单中移出");
        assertEquals("移出成功！", ShadowToast.getTextOfLatestToast());
        // settle lets the reload after removal finish before the list is read again.
        settle();
        assertEquals(Collections.emptyList(), texts(black, R.id.android_base_userName));
        // The server check also leaves the blacklist empty, which this test's opening post relies
        // on the next time it runs.
        assertTrue(post("mobile/blacklist/showBlack", "userCode", "U001").getJSONArray("data").isEmpty());
    }
}
