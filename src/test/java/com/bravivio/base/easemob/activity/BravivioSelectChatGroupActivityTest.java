/*
 * Robolectric tests of the group picker. It is reached from a collected item through the forward
 * screen, lists the signed-in user's groups, narrows them by a search typed in the title bar, and
 * on OK finishes with the ticked groups. The forward screen then opens a confirm panel whose send
 * button posts the collected text into the group's conversation. Other tests check that the result
 * intent lines each group's name and image up with its code, and that codes passed in
 * EXTRA_CHECKED start ticked.
 */
package com.bravivio.base.easemob.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.AIntent;
import com.bravivio.base.easemob.R;
import com.bravivio.fengqiao.AppTest;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BravivioSelectChatGroupActivityTest extends AppTest {

    @Test
    public void fromACollectedItemSearchesThenSendsToTheCheckedGroup() {
        signIn("admin");
        // Stores the item on the server for U001 and returns its record; the collectionId in it is
        // used at the end to delete the item again, so the server's collection is left as it was
        // found.
        JSONObject saved = BravivioCollectionActivityTest.collect("U001", "收藏：值班安排");
        BravivioCollectionActivity collection = BravivioCollectionActivityTest.openCollection();
        ShareViews.longClick(collection.getWindow().getDecorView(), "收藏：值班安排");
        ShareViews.click(ShareViews.popup(), "分享给朋友");
        // next(...) starts whatever activity the previous screen launched, so each step needs the
        // click before it to have started a screen.
        BravivioForwardActivity forward = next(collection);
        ShareViews.click(forward.getWindow().getDecorView(), "选择群组");
        BravivioSelectChatGroupActivity picker = next(forward);
        View root = picker.getWindow().getDecorView();
        // All three groups must show before the search, so one missing afterwards proves the
        // filter worked rather than that the list was empty.
        ShareViews.text(root, "舆情值班群");
        ShareViews.text(root, "应急处置群");
        ShareViews.text(root, "我创建的群");

        SearchView search = BravivioSelectContactActivityTest.searchView(picker);
        View searchButton = search.findViewById(androidx.appcompat.R.id.search_button);
        assertTrue(searchButton.isShown());   // the search icon sits in the title bar
        searchButton.performClick();
        assertEquals("搜索", picker.getTitle().toString());
        // With submit false only the query text changes; settle lets the filtering finish before
        // the rows are read.
        search.setQuery("应急", false);
        settle();
        assertTrue(ShareViews.withText(root, "舆情值班群").isEmpty());
        ShareViews.click(root, "应急处置群");
        // OK must finish the picker with RESULT_OK, and the forward screen answers that result by
        // showing its confirm panel.
        shadowOf(picker).clickMenuItem(R.id.android_base_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());

        // The newest showing popup is now the forward screen's confirm panel, which names the
        // group that was ticked.
        View panel = ShareViews.popup();
        assertEquals("应急处置群", ((TextView) panel.findViewById(R.id.android_base_tvName)).getText().toString());
        panel.findViewById(R.id.android_base_send).performClick();
        settle();
        // W002 is the code of the emergency group, as the result check in the second test shows,
        // so the text must land in that group conversation.
        assertEquals("收藏：值班安排|", BravivioForwardActivityTest.lastTexts("W002", 1));
        EMMessage sent = EMClient.getInstance().chatManager().getConversation("W002").getLastMessage();
        assertEquals(EMMessage.ChatType.GroupChat, sent.getChatType());
        assertTrue(forward.isFinishing());
        // Removes the item by the id returned when it was collected, so later runs start from the
        // same server data.
        post("chat/collection/delete", "userCode", "U001", "collectionId[0]", saved.getIntValue("collectionId"));
    }

    @Test
    public void eachPickComesBackWithItsNameAndImageAtItsCodesIndex() {
        signIn("admin");
        AIntent.startSelectGroup(RuntimeEnvironment.getApplication());
        // startSelectGroup only launches an intent from the application context; the shadow hands
        // that intent back so the test can start the picker itself.
        BravivioSelectChatGroupActivity picker = start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ShareViews.click(picker.getWindow().getDecorView(), "舆情值班群");
        ShareViews.click(picker.getWindow().getDecorView(), "应急处置群");
        shadowOf(picker).clickMenuItem(R.id.android_base_ok);
        // The two picks may come back in either order, so assertLinedUp finds each code's index
        // and checks the name there instead of a fixed position.
        ShareViews.assertLinedUp(shadowOf(picker).getResultIntent(), "RESULT_CHECKED_GROUP_", "W001", "舆情值班群", "W002", "应急处置群");
    }

    @Test
    public void preselectedGroupsShowTicked() {
        signIn("zhangsan");
        // The picker is started by its action with W002 in EXTRA_CHECKED, so only that group's row
        // may start ticked.
        Activity picker = start(new Intent("com.bravivio.fengqiao.action.BravivioSelectChatGroupActivity")
                .putExtra(BravivioSelectChatGroupActivity.EXTRA_CHECKED, new String[]{"W002"}));
        assertTrue(BravivioSelectContactActivityTest.ticked(picker, "应急处置群"));
        assertFalse(BravivioSelectContactActivityTest.ticked(picker, "舆情值班群"));
    }
}
