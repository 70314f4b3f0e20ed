/*
 * Drives the group member screens, seen as the signed-in admin on group W001. The first test
 * covers the member picker and the plain member list. The other two cover the admin list and the
 * mute list: each adds U003 through the picker and checks the change on the server with post, then
 * removes U003 again from a long-press pop-up. pickLisi ties a list screen to the picker: the menu
 * starts the picker for a result, and the picker's result intent is fed back to the screen that
 * asked.
 */
package com.bravivio.base.easemob.activity;

import android.app.Activity;
import android.widget.CheckBox;

import com.bravivio.base.easemob.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BravivioChatGroupUsersActivityTest extends EScreenTest {

    @Test
    public void picksMembersButNotTheReadOnlyRoleAndOffersNoClosedActions() {
        signIn("admin");
        // Picker mode: EXTRA_CHECK turns on check boxes, and EXTRA_READ_ONLY_ROLE lists the roles
        // whose rows cannot be ticked, here role 2 only.
        Activity users = open("BravivioChatGroupUsersActivity", "EXTRA_GROUP_CODE", "W001", "EXTRA_CHECK", true,
                "EXTRA_READ_ONLY_ROLE", new int[]{2});
        assertEquals(Arrays.asList("王管理", "张三", "李四"), texts(users, R.id.android_base_userName));
        clickInRow(users, "王管理", R.id.android_base_llItem); // the owner (role 2) can't be picked
        clickInRow(users, "李四", R.id.android_base_llItem);
        assertFalse(((CheckBox) rowOf(users, "王管理").findViewById(R.id.android_base_checkBox)).isChecked());
        assertTrue(((CheckBox) rowOf(users, "李四").findViewById(R.id.android_base_checkBox)).isChecked());
        shadowOf(users).clickMenuItem(R.id.android_base_ok);
        assertTrue(users.isFinishing());
        // Only U003 comes back, because the tap on the role-2 row above left its box unticked.
        assertArrayEquals(new String[]{"U003"}, shadowOf(users).getResultIntent().getStringArrayExtra("RESULT_USER_CODE"));

        // 群组加好友 and 群组踢好友 are closed: the plain list has no add item and no remove on long press
        Activity members = open("BravivioChatGroupUsersActivity", "EXTRA_GROUP_CODE", "W001");
        assertNull(shadowOf(members).getOptionsMenu().findItem(R.id.android_base_add));
        assertFalse(rowOf(members, "李四").isLongClickable());
    }

    @Test
    public void theOwnerAppointsAndRemovesAnAdmin() {
        signIn("admin");
        Activity admins = open("BravivioChatGroupAdminsActivity", "EXTRA_GROUP_CODE", "W001");
        // The admin list holds two names before anyone is appointed; the third name appears only
        // after the picker returns.
        assertEquals(Arrays.asList("王管理", "张三"), texts(admins, R.id.android_base_userName));
        pickLisi(admins);
        assertEquals(Arrays.asList("王管理", "张三", "李四"), texts(admins, R.id.android_base_userName));
        // The server is asked directly, so the test proves that U003 was made a manager and not
        // only drawn in the list.
        assertTrue(post("chat/user/showTargets", "userCode", "U003", "conversationId", "W001", "code[0]", "U003")
                .getJSONArray("data").getJSONObject(0).getBooleanValue("manager"));

        longPress(admins, "李四");
        clickPopup("移除管理员");
        assertEquals(Arrays.asList("王管理", "张三"), texts(admins, R.id.android_base_userName));
    }

    @Test
    public void theOwnerMutesAndUnmutesAMember() {
        signIn("admin");
        Activity mutes = open("BravivioChatGroupMuteActivity", "EXTRA_GROUP_CODE", "W001");
        // W001 starts with nobody muted, so the first name in the list can only come from the pick
        // below.
        assertEquals(Collections.emptyList(), texts(mutes, R.id.android_base_userName));
        pickLisi(mutes);
        assertEquals(Arrays.asList("李四"), texts(mutes, R.id.android_base_userName));
        // Once muted, U003 gets the server's muted message when a mute check is made for W001.
        assertEquals("您已被禁言", post("chat/group/checkMute", "userCode", "U003", "cgroupCode", "W001").getString("msg"));

        longPress(mutes, "李四");
        clickPopup("解除禁言");
        assertEquals(Collections.emptyList(), texts(mutes, R.id.android_base_userName));
        // After the pop-up action the server reports U003 as not muted, matching the emptied list.
        assertFalse(post("chat/group/checkMute", "userCode", "U003", "cgroupCode", "W001").getBooleanValue("data"));
    }

    /** Menu "添加" opens the member picker; picks 李四 there and hands the result back. */
    private static void pickLisi(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.android_base_add);
        // The request the list screen made is taken so that the same intent can be used to open
        // the picker and, later, to route its answer back.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        Activity picker = open(pick.intent);
        clickInRow(picker, "李四", R.id.android_base_llItem);
        shadowOf(picker).clickMenuItem(R.id.android_base_ok);
        // The picker's own result intent is handed back with RESULT_OK, as the framework would do
        // after the picker finishes.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // Lets the screen handle the result and reload its list before the caller reads names.
        settle();
    }
}
