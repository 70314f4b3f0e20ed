/*
 * Tests the main screen: the work-group list built from IM conversations, the side drawer and its
 * items, logout, the push-driven badge refresh and the version check. The helpers sign in through
 * AppTest, mark every stored conversation read, build the activity and settle. receive() injects a
 * group message from U002 so the list re-sorts and counts it as unread. Rows are read from the
 * RecyclerView inside the recyclerView id, which is a SwipeRefreshLayout. text() returns null for
 * hidden views, so a hidden badge and an empty badge can be told apart.
 */
package com.bravivio.fengqiao.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.activity.BravivioBrowserActivity;
import com.bravivio.fengqiao.AppTest;
import com.bravivio.fengqiao.FQApplication;
import com.bravivio.fengqiao.R;
import com.bravivio.fengqiao.entity.UserEntity;
import com.bravivio.fengqiao.entity.WorkEntity;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    private MainActivity main;

    /** Signs in and opens the main screen with every conversation of the user read. */
    private void openMain(String userName) {
        // Signs in first so that the activity built afterwards finds a saved user.
        signIn(userName);
        openMain();
    }

    /**
     * Everything is marked read before the screen is built, so unread counts start at zero and any
     * count asserted later comes only from messages received in the test.
     */
    private void openMain() {
        for (EMConversation conversation : EMClient.getInstance().chatManager().getAllConversations().values()) {
            conversation.markAllMessagesAsRead();
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    /**
     * A receive message with the GroupChat type and the group code as recipient lands in the
     * conversation named by that code. The settle lets the activity's listener refresh and re-sort
     * the list.
     */
    private static void receive(String group, String text) {
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.setFrom("U002");
        message.setTo(group);
        message.setChatType(EMMessage.ChatType.GroupChat);
        message.addBody(new EMTextMessageBody(text));
        EMClient.getInstance().chatManager().receiveMessage(message);
        settle();
    }

    /**
     * Position counts the laid-out child rows from the top of the RecyclerView found inside the
     * wrapper.
     */
    private View row(int position) {
        RecyclerView list = find(main.findViewById(R.id.recyclerView), RecyclerView.class);
        return list.getChildAt(position);
    }

    /**
     * Returns null when the view is INVISIBLE or GONE, so assertNull means the field is hidden,
     * not that it is blank.
     */
    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }


    private Intent clickInDrawer(int id) {
        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        // The drawer is opened without animation so its items can take the click at once. The
        // method returns the intent the click started, or null when the item starts nothing.
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void listShowsTheGroupsNewestConversationFirstAndATapOpensItsChat() {
        // The newly messaged group W002 moves to the top with an unread count of 1. The other
        // group keeps its member and to-do subtitle and shows no badge.
        openMain("admin");
        receive("W002", "应急处置群的新消息");
        assertEquals("应急处置群", text(row(0), R.id.tvWorkName));
        assertEquals("2人", text(row(0), R.id.tvSubtitle));
        assertEquals("1", text(row(0), R.id.tvUnread));
        assertEquals("舆情值班群", text(row(1), R.id.tvWorkName));
        assertEquals("3人  共1条待办事件！", text(row(1), R.id.tvSubtitle));
        assertNull(text(row(1), R.id.tvUnread));

        // Tapping a row clears its badge at once and opens the chat for that group's code.
        row(0).performClick();
        assertNull(text(row(0), R.id.tvUnread));
        ChatActivity chat = next(main);
        assertEquals("W002", chat.getIntent().getStringExtra(AConstant.BravivioChatActivity.EXTRA_CONVERSATION_ID.name()));
    }

    @Test
    public void worksWithoutMessagesOrWithEqualLastTimesSortWithoutBreakingTheComparator() {
        // 32 works (TimSort merges runs from 32 on): every other one has no conversation, the rest share a last time
        EMClient.getInstance().login("T029", "bravivio", null);
        // With the IM client signed in as T029, only the conversations saved in this loop exist.
        List<WorkEntity> works = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            WorkEntity work = new WorkEntity();
            work.setBenchCode("T" + i);
            works.add(work);
            // Odd indices get one group message each at time 1000, so they tie on last time. Even
            // indices have no conversation at all.
            if (i % 2 == 1) {
                EMMessage message = EMMessage.createTxtSendMessage("消息", work.getBenchCode());
                message.setChatType(EMMessage.ChatType.GroupChat);
                message.setMsgTime(1000);
                EMClient.getInstance().chatManager().saveMessage(message);
            }
        }
        // The activity is built without setup, so onCreate never loads works. The conversations
        // field and the private sortData method are then driven directly by reflection.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        ReflectionHelpers.setField(main, "conversations", EMClient.getInstance().chatManager().getAllConversations());
        ReflectionHelpers.callInstanceMethod(main, "sortData", ReflectionHelpers.ClassParameter.from(List.class, works));
        // The expected order puts the 16 works with a conversation first, in their original order,
        // then the 16 without one. For example, i=0 expects T1, i=15 expects T31, i=16 expects T0
        // and i=31 expects T30. This proves that ties keep their order and that works without a
        // conversation go last.
        for (int i = 0; i < 32; i++) {
            assertEquals("T" + (i < 16 ? 2 * i + 1 : 2 * (i - 16)), works.get(i).getBenchCode());
        }
    }

    @Test
    public void aRowReboundToAWorkWithoutAConversationShowsNoUnreadCount() {
        signIn("admin");
        EMClient.getInstance().login("T037", "bravivio", null); // an IM user with no conversations yet
        // The app user is admin, but the IM session is T037, so the message received next is the
        // only conversation.
        openMain();
        receive("W002", "应急处置群的新消息");
        assertEquals("应急处置群", text(row(0), R.id.tvWorkName));
        assertEquals("1", text(row(0), R.id.tvUnread));

        // After the conversation is deleted, onNewMessage re-sorts the list. The top row then
        // binds the other work, and its badge must not carry over the old count of 1.
        EMClient.getInstance().chatManager().deleteConversation("W002", true);
        main.onNewMessage(0);
        settle();
        assertEquals("舆情值班群", text(row(0), R.id.tvWorkName));
        assertNull(text(row(0), R.id.tvUnread));
        assertNull(text(row(1), R.id.tvUnread));
    }

    @Test
    public void pullToRefreshReloadsTheList() {
        openMain("zhangsan");
        receive("W001", "舆情值班群的新消息");
        assertEquals("1", text(row(0), R.id.tvUnread));
        // read on another screen: the list only shows it after a reload
        EMClient.getInstance().chatManager().getConversation("W001").markAllMessagesAsRead();
        assertEquals("1", text(row(0), R.id.tvUnread));

        // The recyclerView id names the SwipeRefreshLayout that wraps the list, not the list
        // itself.
        SwipeRefreshLayout swipe = main.findViewById(R.id.recyclerView);
        long t = SystemClock.uptimeMillis();
        // A touch-down at y 10 followed by moves from 40 to 400 in 30-pixel steps drags far enough
        // down to trigger a refresh. All events reuse the time t.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 400; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(swipe.isRefreshing());
        // the spinner's animation end (which then calls the refresh listener) is only delivered when views are drawn
        ReflectionHelpers.<Animation.AnimationListener>getField(swipe, "mRefreshListener").onAnimationEnd(null);
        // The settle runs the reload started by the listener, which re-reads unread counts and
        // stops the spinner.
        settle();
        assertFalse(swipe.isRefreshing());
        assertNull(text(row(0), R.id.tvUnread));
    }

    @Test
    public void drawerShowsTheUserFromUserInfoAndTheNoticeBadge() {
        // The saved user is given an old nickname and department. The drawer still shows the
        // current values, so it takes them from the user-info request rather than the saved copy.
        UserEntity stale = signIn("admin");
        stale.setUserNickName("旧昵称");
        stale.setDepartmentName("旧部门");
        FQApplication.setUser(stale);
        openMain();
        assertEquals("王管理", text(main.getWindow().getDecorView(), R.id.tvUserName));
        assertEquals("管理员", text(main.getWindow().getDecorView(), R.id.tvPosition));
        assertEquals("指挥中心【主任】", text(main.getWindow().getDecorView(), R.id.tvDepart));
        // For admin, the notice item and the user badge both show 3.
        assertEquals("3", text(main.getWindow().getDecorView(), R.id.tvNoticeTip));
        assertEquals("3", text(main.getWindow().getDecorView(), R.id.tvUserTip));
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgAdd).getVisibility());

        // Reopening as zhangsan hides the notice badge and the add-group button that admin sees.
        openMain("zhangsan");
        assertNull(text(main.getWindow().getDecorView(), R.id.tvNoticeTip));
        assertEquals(View.GONE, main.findViewById(R.id.imgAdd).getVisibility());
    }

    @Test
    public void drawerItemsOpenWhatTheCodeSays() {
        openMain("admin");
        String pages = "file:///android_asset/pages/";
        assertEquals(pages + "message.html", clickInDrawer(R.id.llNotice).getStringExtra(BravivioBrowserActivity.EXTRA_URL));
        assertEquals(pages + "aboutUs.html", clickInDrawer(R.id.llAbout).getStringExtra(BravivioBrowserActivity.EXTRA_URL));
        assertEquals(pages + "loginPwd.html", clickInDrawer(R.id.llReset).getStringExtra(BravivioBrowserActivity.EXTRA_URL));
        assertEquals(pages + "editInfo.html", clickInDrawer(R.id.llUserInfo).getStringExtra(BravivioBrowserActivity.EXTRA_URL));
        // The group-create page receives the signed-in user's code as its userCode query
        // parameter.
        assertEquals(pages + "groupCreate.html?userCode=U001", clickInDrawer(R.id.imgAdd).getStringExtra(BravivioBrowserActivity.EXTRA_URL));
        Intent noticeSet = clickInDrawer(R.id.llNoticeSet);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, noticeSet.getAction());
        assertEquals(main.getPackageName(), noticeSet.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // The clear item starts no screen and only toasts.
        assertNull(clickInDrawer(R.id.llClear));
        assertEquals("清除成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitAsksThenLogsOutAndReturnsToLogin() {
        openMain("admin");
        // Exit starts nothing at first; it shows a confirmation dialog.
        assertNull(clickInDrawer(R.id.llExit));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出当前登录吗？", shadowOf(confirm).getMessage().toString());
        // The push alias stays set while the user is signed in, and confirming clears it together
        // with the app user and the IM user.
        assertEquals("User1", JPushInterface.getAlias(main));

        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("退出成功！", ShadowToast.getTextOfLatestToast());
        assertNull(JPushInterface.getAlias(main));
        assertNull(FQApplication.getLoginUser());
        assertNull(EMClient.getInstance().getCurrentUser());
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class, next(main).getClass());
    }

    @Test
    public void anArrivingPushRefreshesTheNoticeBadge() {
        openMain("admin");
        assertEquals("User1", JPushInterface.getAlias(main));
        TextView tip = main.findViewById(R.id.tvNoticeTip);
        // The badge is hidden first so the later assertion proves that the broadcast reloaded it.
        tip.setVisibility(View.GONE);

        // A JPush custom-message broadcast addressed to this package; the main screen's receiver
        // fetches the notice count again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED")
                .addCategory(main.getPackageName()).setPackage(main.getPackageName()).putExtra("message", "新的通知"));
        settle();
        assertEquals("3", text(main.getWindow().getDecorView(), R.id.tvNoticeTip));
    }

    @Test
    public void checksTheVersionOnLoginMainAndFromTheDrawer() {
        // the installed app is older than the server's newest (versionCode 1)
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).setLongVersionCode(0);
        // Signed out, the login screen stays open and runs its own version check on start.
        FQApplication.setUser(null);
        Robolectric.buildActivity(LoginActivity.class).setup();
        settle();
        AlertDialog newVersion = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(newVersion).getTitle().toString());
        assertEquals("最新版本：1.0", shadowOf(newVersion).getMessage().toString());
        newVersion.dismiss();

        openMain("zhangsan");
        // Opening main shows a new version dialog rather than reusing the dismissed one.
        assertNotSame(newVersion, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("发现新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Setting the version code to 1 matches the newest, so the drawer's check toasts instead
        // of showing a dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).setLongVersionCode(1);
        clickInDrawer(R.id.llCheckVersion);
        settle();
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
    }
}
