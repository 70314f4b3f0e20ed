/*
 * Tests the group list screen. As zhangsan, it checks the two joined groups in order and that the
 * create entry is hidden. It then filters the list by search and checks that a tap starts the chat
 * with the group code and chat type. As admin, it creates a group through the create and
 * member-picker screens, checks the groups list shows it, and verifies it on the server before
 * deleting it.
 */
package com.bravivio.base.easemob.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.AConstant;
import com.bravivio.base.easemob.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BravivioChatGroupActivityTest extends EScreenTest {

    @Test
    public void listsMyGroupsSearchesThemAndOpensTheGroupChat() {
        signIn("zhangsan");
        Activity groups = open("BravivioChatGroupActivity");
        // The order matters: the assertion compares the full list, not a set.
        assertEquals(Arrays.asList("舆情值班群", "应急处置群"), texts(groups, R.id.android_base_userName));
        assertEquals(Arrays.asList("我加入的群"), texts(groups, R.id.android_base_tvTip));

        Menu menu = shadowOf(groups).getOptionsMenu();
        assertFalse(menu.findItem(R.id.android_base_add).isVisible()); // 创建群 is closed in this app
        menu.findItem(R.id.android_base_contact_search).expandActionView();
        ((SearchView) menu.findItem(R.id.android_base_contact_search).getActionView()).setQuery("应急", false);
        settle();
        assertEquals(Arrays.asList("应急处置群"), texts(groups, R.id.android_base_userName));

        clickInRow(groups, "应急处置群", R.id.android_base_llItem);
        Intent chat = shadowOf(groups).getNextStartedActivity();
        assertEquals("com.bravivio.fengqiao.action.BravivioChatActivity", chat.getAction());
        // The group code W002 is passed as the conversation id, and the chat type must be 1 for
        // this group.
        assertEquals("W002", chat.getStringExtra(AConstant.BravivioChatActivity.EXTRA_CONVERSATION_ID.name()));
        assertEquals(1, chat.getIntExtra(AConstant.BravivioChatActivity.EXTRA_CHAT_TYPE.name(), -1));
    }

    @Test
    public void createsAGroupWithPickedMembersAndTheListShowsIt() {
        signIn("admin");
        Activity groups = open("BravivioChatGroupActivity");
        Activity create = open("BravivioChatGroupCreateActivity");
        // Pressing create with an empty name only shows the toast; the page stays open.
        click(create, R.id.android_base_create);
        assertEquals("请输入群名称！", ShadowToast.getTextOfLatestToast());

        ((EditText) create.findViewById(R.id.android_base_etName)).setText("防汛值守群");
        ((EditText) create.findViewById(R.id.android_base_etDetails)).setText("汛期值守");
        click(create, R.id.android_base_llMembers);
        // The picker is started for a result. The test opens that intent itself and later feeds
        // the picker's result back into the create page.
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        Activity picker = open(pick);
        clickInRow(picker, "李四", R.id.android_base_llItem);
        shadowOf(picker).clickMenuItem(R.id.android_base_ok);
        // After the result arrives the create page lists the picked names, here only "李四".
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("李四", ((TextView) create.findViewById(R.id.android_base_tvMembers)).getText().toString());

        click(create, R.id.android_base_create);
        assertEquals("群组创建成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(create.isFinishing());
        settle();
        // The groups page opened earlier shows the new group last after settle, so it must reload
        // once the create page finishes.
        assertEquals(Arrays.asList("舆情值班群", "应急处置群", "防汛值守群"), texts(groups, R.id.android_base_userName));

        // The group is looked up as U003, the picked member, and taken from the end of that list.
        // countUser 2 counts the creator and the one picked member.
        JSONArray lisiGroups = post("mobile/easemob/chat/group/showAllGroup", "userCode", "U003").getJSONArray("data");
        JSONObject group = lisiGroups.getJSONObject(lisiGroups.size() - 1);
        assertEquals("防汛值守群", group.getString("cgroupName"));
        assertEquals("汛期值守", group.getString("cgroupDetails"));
        assertEquals(2, group.getIntValue("countUser"));
        // The group is deleted so later tests again see only the two original groups.
        post("mobile/easemob/chat/group/deleteGroup", "userCode", "U001", "cgroupCode", group.getString("cgroupCode"));
    }
}
