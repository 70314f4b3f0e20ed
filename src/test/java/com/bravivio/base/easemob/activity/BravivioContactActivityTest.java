/*
 * Tests the friend screens: the friend list with its search and letter index, the add-friend form,
 * and the new-friends list of requests. Each test prepares the server with post and signs in. It
 * then works the screen through EScreenTest's helpers and checks both the screen and the server's
 * records. The server and the EConfig listener are shared between tests, so each test undoes what
 * it changed in finally blocks or closing posts. requestsTo and contactOf read server rows for
 * those checks.
 */
package com.bravivio.base.easemob.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.AIntent;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BravivioContactActivityTest extends EScreenTest {

    @Test
    public void listsFriendsSearchesThemAndKeepsTheClosedAddItemHidden() {
        signIn("admin");
        Activity contacts = open("BravivioContactActivity");
        assertEquals(Arrays.asList("李四", "张三"), texts(contacts, R.id.android_base_userName));

        Menu menu = shadowOf(contacts).getOptionsMenu();
        // The add item is in the menu but hidden, so findItem finds it and only its visibility is
        // checked.
        assertFalse(menu.findItem(R.id.android_base_add).isVisible()); // 添加好友 is closed in this app
        menu.findItem(R.id.android_base_contact_search).expandActionView();
        // Opening the search action view changes the title to the search title, and closing it
        // below brings back the list title.
        assertEquals("搜索", contacts.getTitle().toString());
        SearchView search = (SearchView) menu.findItem(R.id.android_base_contact_search).getActionView();
        // Submitting "张" narrows the list to the one friend whose name holds it.
        search.setQuery("张", true);
        settle();
        assertEquals(Arrays.asList("张三"), texts(contacts, R.id.android_base_userName));

        // The query is cleared without submitting before close is pressed, so the full list comes
        // back from closing search and not from a new query.
        search.setQuery("", false);
        search.findViewById(androidx.appcompat.R.id.search_close_btn).performClick();
        settle();
        assertEquals("我的好友", contacts.getTitle().toString());
        assertEquals(Arrays.asList("李四", "张三"), texts(contacts, R.id.android_base_userName));

        // taken off the window and put back (as a pager does): still one list, still told of changes
        ViewGroup list = contacts.findViewById(R.id.android_base_bravivioContactView);
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        settle();
        // After being taken off and put back, the list view still has one child and not a second
        // copy, and its EventBus registration is still in place.
        assertEquals(1, list.getChildCount());
        assertTrue(EventBus.getDefault().isRegistered(list));
    }

    @Test
    public void theLetterIndexPutsAOneLetterRemarkUnderItsCapital() {
        // Turns the letter index on before the screen opens, so rows are grouped under letter
        // headers.
        openFunction(EConstant.ChatFunctionEnum.好友字母索引);
        // Gives U001's entry for U002 the one-letter remark "z". The header L comes from the other
        // friend, and the remark file lands under the capital Z, not under a lower-case header.
        post("mobile/easemob/contact/setContactState", "userCode", "U001", "targetUserCode", "U002", "contactId", 1, "markName", "z");
        try {
            signIn("admin");
            Activity contacts = open("BravivioContactActivity");
            assertEquals(Arrays.asList("L", "Z"), texts(contacts, R.id.android_base_tvLetter));
        } finally {
            // Sets the remark back to empty so the other tests see the default names.
            post("mobile/easemob/contact/setContactState", "userCode", "U001", "targetUserCode", "U002", "contactId", 1, "markName", "");
        }
    }

    @Test
    public void sendsAFriendRequestWithANote() {
        signIn("zhangsan");
        AIntent.startDoAddContact(RuntimeEnvironment.getApplication(), "U003");
        Activity add = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        EditText message = add.findViewById(R.id.android_base_etMessage);
        EditText markName = add.findViewById(R.id.android_base_etMarkName);
        // The form opens with a note built from the sender's name and a remark taken from the
        // target's name.
        assertEquals("我是张三", message.getText().toString());
        assertEquals("李四", markName.getText().toString());

        // With the remark emptied, sending is refused with a toast and no request reaches U003.
        markName.setText("");
        click(add, R.id.android_base_add_contact);
        assertEquals("请输入备注名！", ShadowToast.getTextOfLatestToast());
        assertTrue(requestsTo("U003").isEmpty());

        markName.setText("小李");
        message.setText("我是张三，一起值班");
        click(add, R.id.android_base_add_contact);
        // Success is reported in a dialog, and the form closes only once its positive button is
        // pressed.
        assertEquals("好友请求已发送，请等待对方验证！", shadowOf(dialog()).getMessage().toString());
        JSONObject request = requestsTo("U003").get(0);
        assertEquals("我是张三，一起值班", request.getString("checkMessage"));
        assertEquals("小李", request.getString("markName"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(add.isFinishing());

        // The pending request is dismissed on the server so later tests find no request waiting at
        // U003.
        post("mobile/easemob/contact/missContact", "userCode", "U003", "contactId", request.getIntValue("contactId"));
    }

    @Test
    public void newFriendsAgreesWithARemarkOrIgnoresAndRefreshesTheUnreadCount() {
        // Seeds two requests to U003, one from U002 and one from U001; these are the two unread
        // requests counted below.
        post("mobile/easemob/contact/addContact", "userCode", "U002", "sUserCode", "U003", "checkMessage", "我是张三");
        post("mobile/easemob/contact/addContact", "userCode", "U001", "sUserCode", "U003", "checkMessage", "我是王管理");
        final List<Integer> unread = new ArrayList<>();
        // Records every count passed to onNewContact, so the test can follow the unread figure as
        // each request is handled.
        EConfig.setOnChatListener(new EConfig.OnChatListener() {
            @Override
            public void onNewContact(int count) {
                unread.add(count);
            }

            @Override
            public void onNewMessage(int count) {
            }
        });
        try {
            signIn("lisi");
            Activity newFriends = open("BravivioContactNewActivity");
            // newest first; the last is lisi's own request to admin, still waiting
            assertEquals(Arrays.asList("王管理", "张三", "王管理"), texts(newFriends, R.id.android_base_userName));
            assertEquals(Arrays.asList("等待对方同意"), texts(newFriends, R.id.android_base_tip));
            // The count is 2 because only the two incoming requests are unread; U003's own
            // outgoing request is not counted.
            assertEquals(Arrays.asList(2), unread);

            clickInRow(newFriends, "张三", R.id.android_base_tvAction);
            // Agreeing asks for a remark, filled in with the sender's name, here replaced by 老张.
            assertEquals("张三", promptInput().getText().toString());
            promptInput().setText("老张");
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(Arrays.asList("已添加", "等待对方同意"), texts(newFriends, R.id.android_base_tip));
            // Agreeing drops the unread count from 2 to 1; ignoring the other request below drops
            // it to 0.
            assertEquals(Arrays.asList(2, 1), unread);
            // The remark typed in the prompt is stored on U003's contact row for U002.
            assertEquals("老张", contactOf("U003", "U002").getString("markName"));

            clickInRow(newFriends, "王管理", R.id.android_base_tvMiss);
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(Arrays.asList("已忽略", "已添加", "等待对方同意"), texts(newFriends, R.id.android_base_tip));
            assertEquals(Arrays.asList(2, 1, 0), unread);
        } finally {
            // The listener is cleared and the friendship made by agreeing is deleted, so later
            // tests start from the seeded state.
            EConfig.setOnChatListener(null);
            post("mobile/easemob/contact/deleteContact", "userCode", "U003", "targetUserCode", "U002");
        }
    }

    private static List<JSONObject> requestsTo(String userCode) {
        List<JSONObject> requests = new ArrayList<>();
        for (Object row : post("mobile/easemob/contact/checkContact", "userCode", userCode).getJSONArray("data")) {
            JSONObject request = (JSONObject) row;
            // Keeps rows whose contactState is 0 and whose sUser is the asked user, which the
            // tests treat as requests still waiting at that user.
            if (request.getIntValue("contactState") == 0 && request.getJSONObject("sUser").getString("userCode").equals(userCode)) {
                requests.add(request);
            }
        }
        return requests;
    }

    private static JSONObject contactOf(String me, String other) {
        JSONArray list = post("mobile/easemob/contact/showContact", "userCode", me).getJSONArray("data");
        for (Object row : list) {
            if (((JSONObject) row).getJSONObject("sUser").getString("userCode").equals(other)) return (JSONObject) row;
        }
        // A missing contact fails the test with the other user's code as the message.
        throw new AssertionError(other);
    }
}
