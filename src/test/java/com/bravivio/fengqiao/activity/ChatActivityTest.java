/*
 * Robolectric tests that drive the chat screen against the test server and the IM SDK. Each test
 * signs in as a user and opens a chat, either through an app entry point or through the openChat
 * helper. It then acts on views and checks titles, input state, list contents, message status and
 * the URLs the screen starts. Tests that change shared state (a mute, a global message callback,
 * the default time zone, unread counts, a conversation) undo it in a finally block or at the end,
 * because later tests reuse the same users and groups.
 */
package com.bravivio.fengqiao.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.views.control.BravivioWebView;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.activity.BravivioChatActivity;
import com.bravivio.base.easemob.listener.impl.BravivioMessageCallBack;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.bravivio.base.easemob.views.BravivioEChatListView;
import com.bravivio.fengqiao.ChatAppTest;
import com.bravivio.fengqiao.R;
import com.bravivio.fengqiao.server.ServerRequest;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatActivityTest extends ChatAppTest {

    /**
     * Path prefix for the group endpoints; addMute and removeMute are appended to it in the mute
     * test.
     */
    private static final String G = "mobile/easemob/chat/group/";

    @Test
    public void opensAGroupChatFromMainsList() {
        signIn("admin");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // Tapping the group's work row on the main screen must start the chat, which next(main)
        // returns. The title carries the member count in full-width brackets, and an unmuted
        // member gets an enabled input with the mute mask gone.
        workRow(main, "舆情值班群").performClick();
        Activity chat = next(main);
        assertEquals("舆情值班群（3）", chat.getTitle().toString());
        assertTrue(chat.findViewById(R.id.etContent).isEnabled());
        assertEquals(View.GONE, chat.findViewById(R.id.android_base_mute_mask).getVisibility());
    }

    @Test
    public void opensASingleChatThroughTheWebBridge() {
        signIn("admin");
        // Opens the profile page in the in-app browser and then starts the activity that call
        // launched, so the bridge call below runs inside a real page.
        AIntent.startBrowser(RuntimeEnvironment.getApplication(), "个人资料", ServerRequest.userUrl("U002"));
        Activity page = start(lastStarted());
        ((BravivioWebView) page.findViewById(R.id.webView)).getBravivioBaseJavaScript().call("chat", null, "[\"U002\",\"0\"]");
        // The bridge's "chat" call gets a JSON array whose first entry is the user code; once the
        // looper settles, the screen it started must be a single chat titled with that user's
        // name.
        settle();
        assertEquals("张三", next(page).getTitle().toString());
    }

    @Test
    public void aMutedMemberCannotType() {
        // U001 mutes U002 in W002 before the chat opens, so the screen loads the muted state at
        // start. The finally block lifts the mute because other tests open W002 as the same user
        // and type in it.
        post(G + "addMute", "userCode", "U001", "cgroupCode", "W002", "cgroupMembers[0]", "U002");
        try {
            Activity chat = openChat("zhangsan", "W002", true);
            // A muted member gets a disabled input, covered by the visible mute mask with its
            // notice text.
            assertFalse(chat.findViewById(R.id.etContent).isEnabled());
            assertEquals(View.VISIBLE, chat.findViewById(R.id.android_base_mute_mask).getVisibility());
            assertEquals("您已被禁言", ((TextView) chat.findViewById(R.id.android_base_mute_text)).getText().toString());
        } finally {
            post(G + "removeMute", "userCode", "U001", "cgroupCode", "W002", "cgroupMembers[0]", "U002");
        }
    }

    @Test
    public void listsTheStoredHistoryAndPullingLoadsOlderPages() {
        signIn("lisi");
        // Clearing the conversation first makes the counts exact: the 25 saved messages are its
        // whole history.
        EMClient.getInstance().chatManager().deleteConversation("U002", true);
        for (int i = 1; i <= 25; i++) {
            EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
            message.addBody(new EMTextMessageBody(String.format("H%02d", i)));
            message.setFrom("U002");
            message.setTo("U003");
            // Times rise a minute apart, so H01 is the oldest and H25 the newest; index 0 of the
            // list data holds the newest message.
            message.setMsgTime(1700000000000L + i * 60000L);
            EMClient.getInstance().chatManager().saveMessage(message);
        }
        Activity chat = openChat("lisi", "U002", false);
        BravivioEChatListView list = list(chat);
        // The first page holds the 20 newest messages, H25 down to H06.
        assertEquals(20, list.getRecyclerView().getData().size());
        assertNotNull(find(list, "H25"));

        // Scrolling to position 19, the last row of the first page, must load the older page: the
        // remaining 5 messages bring the data to 25.
        list.getRecyclerView().getSuperRecyclerView().scrollToPosition(19);
        settle();
        assertEquals(25, list.getRecyclerView().getData().size());
        // Position 24 is the oldest row; scrolling there binds it, so find can reach H01.
        list.getRecyclerView().getSuperRecyclerView().scrollToPosition(24);
        settle();
        assertNotNull(find(list, "H01"));
    }

    @Test
    public void sendsTextWithFacesAndMirrorsItToTheServer() {
        Activity chat = openChat("zhangsan", "W002", true);
        chat.findViewById(R.id.android_base_imgFace).performClick();
        settle();
        List<View> faces = new ArrayList<>();
        // Collects every face button inside the face panel; the panel must offer exactly 8.
        views(chat.findViewById(R.id.android_base_bravivioFaceView), R.id.android_base_imgFace, faces);
        assertEquals(8, faces.size());
        faces.get(0).performClick();
        // The first face inserts its code ahead of the typed text, which gives the bubble text
        // "[smile] 早上好F1".
        send(chat, " 早上好F1");

        TextView bubble = find(list(chat), "[smile] 早上好F1");
        // "[smile]" is 7 characters, so the spans in 0..7 cover only the face code, and exactly
        // one ImageSpan must draw it.
        ImageSpan[] face = ((Spanned) bubble.getText()).getSpans(0, 7, ImageSpan.class);
        assertEquals(1, face.length);
        EMMessage sent = list(chat).getRecyclerView().getData().get(0);
        assertEquals(EMMessage.Status.SUCCESS, sent.status());
        // The sent message carries a selfFrom attribute with the sender's user code.
        assertEquals("U002", sent.getStringAttribute("selfFrom", null));
        // The server's message list for W002 must hold the same text, face code included.
        assertTrue(post("work/messageList", "benchCode", "W002").getString("data").contains("[smile] 早上好F1"));
    }

    @Test
    public void groupReadReceipts() {
        Activity chat = openChat("zhangsan", "W002", true);
        send(chat, "已读测试R1");
        View own = row(find(list(chat), "已读测试R1"));
        // Right after sending, the read-count label shows one member read and one unread.
        assertEquals("1人已读 1人未读", label(own));

        EMMessage sent = list(chat).getRecyclerView().getData().get(0);
        // A CHAT_ACTION_READ_MSG command from U001 naming this message's id moves the label to two
        // read and zero unread.
        receiveCmd("U001", "W002", "CHAT_ACTION_READ_MSG", "msgId", sent.getMsgId());
        assertEquals("2人已读 0人未读", label(row(find(list(chat), "已读测试R1"))));

        row(find(list(chat), "已读测试R1")).findViewById(R.id.android_base_readCount).performClick();
        // Tapping the label opens the read list for W002, with the member codes joined by a comma.
        assertEquals(ServerRequest.chatReadList("W002", "U001,U002"), lastUrl());

        final List<EMMessage> receipts = new ArrayList<>();
        // Keeps only command messages that pass through the global send callbacks, so the receipt
        // the screen sends back can be inspected.
        BravivioMessageCallBack callBack = new BravivioMessageCallBack() {
            @Override
            public void onSuccess(EMMessage message) {
                if (message.getType() == EMMessage.Type.CMD) receipts.add(message);
            }
        };
        // The callback is registered globally; the finally block removes it, or it would keep
        // collecting in later tests.
        EConfig.addMessageCallBack(callBack);
        try {
            // Receiving a group message while its chat is open must send exactly one receipt: a
            // CHAT_ACTION_READ_MSG command to W002 whose msgId attribute is the received message's
            // id.
            EMMessage in = receive("U001", "W002", true, "已读测试R2");
            assertEquals(1, receipts.size());
            assertEquals("CHAT_ACTION_READ_MSG", ((EMCmdMessageBody) receipts.get(0).getBody()).action());
            assertEquals(in.getMsgId(), receipts.get(0).getStringAttribute("msgId", null));
            assertEquals("W002", receipts.get(0).getTo());
        } finally {
            EConfig.removeMessageCallBack(callBack);
        }
    }

    @Test
    public void receivedMessagesShowInTheOpenChatAndCountOnMain() {
        signIn("zhangsan");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // Baseline unread count for W001 before the test; a conversation that does not exist yet
        // counts as 0.
        int unread = EMClient.getInstance().chatManager().getConversation("W001") == null ? 0
                : EMClient.getInstance().chatManager().getConversation("W001").getUnreadMsgCount();
        Activity chat = openChat("zhangsan", "W002", true);

        // A message to the open chat's own group appears in its list.
        receive("U001", "W002", true, "收到了吗IN1");
        assertNotNull(find(list(chat), "收到了吗IN1"));
        try {
            // A message to a different group, W001, must raise that group's badge on the main
            // screen by exactly one.
            receive("U001", "W001", true, "收到了吗IN2");
            TextView count = (TextView) workRow(main, "舆情值班群").findViewById(R.id.tvUnread);
            assertEquals(View.VISIBLE, count.getVisibility());
            assertEquals(String.valueOf(unread + 1), count.getText().toString());
        } finally {
            // Marks W001 read so later tests start from the same count.
            EMClient.getInstance().chatManager().getConversation("W001").markAllMessagesAsRead();
        }
    }

    @Test
    public void roleZeroSendsEventsAndTheDetailsIconOpensTheInfoPages() {
        Activity chat = openChat("admin", "W001", true);
        chat.findViewById(R.id.android_base_imgAdd).performClick();
        settle();
        // As admin in W001, the add panel offers the event action, and tapping it starts the
        // send-event page for this group.
        chat.findViewById(R.id.action_shake).performClick();
        assertEquals(ServerRequest.sendEventUrl("W001"), lastUrl());
        chat.findViewById(R.id.android_base_imgDetails).performClick();
        assertEquals(ServerRequest.groupDetailsUrl("W001"), lastUrl());

        // In a single chat there is no event action, and the details icon opens the single-chat
        // info page instead of the group details.
        chat = openChat("admin", "U002", false);
        assertNull(chat.findViewById(R.id.action_shake));
        chat.findViewById(R.id.android_base_imgDetails).performClick();
        assertEquals(ServerRequest.chatSingleUrl("U002"), lastUrl());
        // A non-admin member of the same group gets no event action either.
        assertNull(openChat("zhangsan", "W001", true).findViewById(R.id.action_shake));
    }

    @Test
    public void longPressOnATextOffersCopy() {
        Activity chat = openChat("zhangsan", "W002", true);
        send(chat, "复制这段话C1");
        find(list(chat), "复制这段话C1").performLongClick();
        // The long press opens a popup menu; the click goes to the parent of the 复制 label, and the
        // text must land on the clipboard.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((View) find(menu.getContentView(), "复制").getParent()).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("复制这段话C1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aChatOpenedAgainStillShowsTheSentStatus() {
        signIn("zhangsan");
        AIntent.startChatGroup(RuntimeEnvironment.getApplication(), "W002");
        Intent intent = lastStarted();
        // The first screen is set up and destroyed before a second one opens with the same intent,
        // so the second must not depend on anything the first left behind.
        ActivityController<ChatActivity> first = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        settle();
        first.pause().stop().destroy();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        settle();
        // the first send also fetches the sender's profile, which rebinds that row as well
        send(chat, "重开之前O1");

        final List<Integer> rebound = new ArrayList<>();
        // Records the start position of each item-change notice, registered only after the first
        // send so that send's rebind is not counted.
        list(chat).getRecyclerView().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                rebound.add(positionStart);
            }
        });
        send(chat, "重开之后O2");
        // the SDK's success (after the target check) rebinds the new row with its sent state
        assertTrue(rebound.contains(0));
        assertEquals(EMMessage.Status.SUCCESS, list(chat).getRecyclerView().getData().get(0).status());
    }

    @Test
    public void aMessageWithNoTargetOnTheServerFails() {
        // U999 is a user the server does not know; the message sent to it must end in FAIL status.
        Activity chat = openChat("admin", "U999", false);
        send(chat, "无人接收N1");
        assertEquals(EMMessage.Status.FAIL, list(chat).getRecyclerView().getData().get(0).status());
    }

    @Test
    public void groupVideoCallingAloneOffersTheCallAction() {
        // Enables the group video-call function before the chat opens. Tapping the call action in
        // the add panel must then show a popup offering 视频聊天.
        openFunction(EConstant.ChatFunctionEnum.视频聊天_多人);
        Activity chat = openChat("zhangsan", "W002", true);
        chat.findViewById(R.id.android_base_imgAdd).performClick();
        settle();
        chat.findViewById(R.id.android_base_action_call).performClick();
        assertNotNull(find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "视频聊天"));
    }

    @Test
    public void aNewIntentKeepsEachConversationsListAndLeavingReleasesTheSensor() {
        signIn("zhangsan");
        // Opens a single chat with U001, then hands the same activity a new intent for group W002.
        AIntent.startSingleChat(RuntimeEnvironment.getApplication(), "U001");
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, lastStarted()).setup();
        settle();
        AIntent.startChatGroup(RuntimeEnvironment.getApplication(), "W002");
        controller.newIntent(lastStarted());
        settle();
        // ChatListViewMap keeps one list per conversation id: U001's list still points at U001,
        // and the activity's current list is the W002 entry.
        assertEquals("U001", BravivioChatActivity.ChatListViewMap.get("U001").getConversationId());
        assertSame(list(controller.get()), BravivioChatActivity.ChatListViewMap.get("W002"));
        assertEquals("W002", list(controller.get()).getConversationId());

        // After destroy, the activity must no longer be registered as a sensor listener.
        controller.pause().stop().destroy();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        assertFalse(shadowOf(sensors).hasListener(controller.get()));
    }

    @Test
    public void aGroupWhoseDetailsFailToLoadStillTakesAvatarTapsAndMessages() {
        // a host that opens admin private chat, its chat list built as the chat screen builds it
        EConfig.initConfig("YOUR_EASEMOB_APP_KEY", RuntimeEnvironment.getApplication(), ERequestHelper.mainUrl, EConstant.ChatFunctionEnum.管理员私聊);
        signIn("zhangsan");
        // A plain Activity is the host, and the list is its whole content.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BravivioEChatListView list = new BravivioEChatListView(host);
        host.setContentView(list);
        list.setConversationId("W009"); // a group the server no longer knows: its details never load
        settle();
        receive("U001", "W009", true, "未载入T1");
        // With the group details missing, tapping the sender's avatar starts nothing, so
        // lastStarted stays null.
        row(find(list, "未载入T1")).findViewById(R.id.android_base_imgHead).performClick();
        assertNull(lastStarted());
        // Sending still works, and the message is typed as a group chat without the group's
        // details.
        list.sendTextMessage("未载入T2");
        assertEquals(EMMessage.ChatType.GroupChat, list.getRecyclerView().getData().get(0).getChatType());
        host.setContentView(new View(host)); // detached: its callbacks end with the test
        // Deletes the conversation so W009 leaves no history for other tests.
        EMClient.getInstance().chatManager().deleteConversation("W009", true);
    }

    @Test
    public void anEndedCallShowsItsWholeLength() {
        TimeZone zone = TimeZone.getDefault();
        // A zone with a 5:30 offset is set so the expected text shows that the call length does
        // not depend on the default zone; the finally block restores the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            Activity chat = openChat("zhangsan", "W002", true);
            // The end-of-call action carries a JSON body with the duration in milliseconds:
            // 3725000 ms is 3725 s, that is 1 h 2 min 5 s, shown as 1:02:05.
            receive("U001", "W002", true, "{\"type\":\"voice\",\"duration\":3725000}", "action", "CHAT_ACTION_CALL_END");
            assertNotNull(find(list(chat), "聊天时长 1:02:05"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Returns the read-count text, or null when the label is hidden, so a hidden label fails any
     * equality check against a count.
     */
    private static String label(View row) {
        TextView label = row.findViewById(R.id.android_base_readCount);
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : null;
    }

    /**
     * Depth-first walk that adds every view with the given id, root included, to out in layout
     * order.
     */
    private static void views(View root, int id, List<View> out) {
        if (root.getId() == id) out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), id, out);
        }
    }
}
