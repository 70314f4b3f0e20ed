/*
 * Tests the forward screen, which sends a saved text message, with an optional note, to one of the
 * signed-in user's recent conversations. receive puts an incoming message into the IM client so
 * that a conversation exists to pick. openForward saves the message to be sent, passes it as a
 * parcel in the screen's bundle and starts the screen. lastTexts reads a conversation's newest
 * messages from the local database to check what was sent. The second test mutes the user in a
 * group and checks that nothing is sent there.
 */
package com.bravivio.base.easemob.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.base.easemob.R;
import com.bravivio.fengqiao.AppTest;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BravivioForwardActivityTest extends AppTest {

    /** The IM server delivers a text message to the signed-in user. */
    static void receive(String from, String to, EMMessage.ChatType chatType, String text) {
        // Builds a received text message with action=text and passes it to receiveMessage, so the
        // app sees it as just delivered.
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.setFrom(from);
        message.setTo(to);
        message.setChatType(chatType);
        message.setAttribute("action", "text");
        message.addBody(new EMTextMessageBody(text));
        EMClient.getInstance().chatManager().receiveMessage(message);
    }

    /** Opens the forward screen for a text message as the collection screen's 分享给朋友 does. */
    static BravivioForwardActivity openForward(String text) {
        // The message is addressed to "NONE" and saved, so a conversation for it exists; the test
        // then checks that this conversation is never offered as a target.
        EMMessage message = EMMessage.createTxtSendMessage(text, "NONE");
        message.setAttribute("action", "text");
        EMClient.getInstance().chatManager().saveMessage(message);
        Bundle bundle = new Bundle();
        // The message travels as a parcel under the EXTRA_MESSAGE key name, the key the forward
        // screen reads.
        bundle.putParcelable(AConstant.BravivioForwardActivity.EXTRA_MESSAGE.name(), message);
        AIntent.startForward(RuntimeEnvironment.getApplication(), bundle);
        return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Texts of the last n messages of a conversation, oldest first. */
    static String lastTexts(String conversationId, int n) {
        List<EMMessage> messages = EMClient.getInstance().chatManager().getConversation(conversationId).loadMoreMsgFromDB(null, n);
        StringBuilder texts = new StringBuilder();
        // Each text is followed by '|', so one message such as "今晚加班" gives "今晚加班|" with a
        // trailing bar.
        for (EMMessage message : messages) texts.append(((EMTextMessageBody) message.getBody()).getMessage()).append('|');
        return texts.toString();
    }

    @Test
    public void sendsTheMessageAndNoteToARecentConversation() {
        signIn("admin");
        receive("U002", "U001", EMMessage.ChatType.Chat, "明天谁值班？");
        BravivioForwardActivity screen = openForward("转发：道路积水通报");
        View root = screen.getWindow().getDecorView();

        ShareViews.text(root, "明天谁值班？");                     // the conversation's last message tip
        assertTrue(ShareViews.withText(root, "NONE").isEmpty());  // the message's own holder is not a target
        // Tapping a conversation opens a pop-up panel showing the target's name and the message,
        // with a field for an extra note.
        ShareViews.click(root, "张三");
        View panel = ShareViews.popup();
        assertEquals("张三", ((TextView) panel.findViewById(R.id.android_base_tvName)).getText().toString());
        ShareViews.text(panel, "转发：道路积水通报");
        ((EditText) panel.findViewById(R.id.android_base_etTip)).setText("请关注");
        panel.findViewById(R.id.android_base_send).performClick();
        settle();

        // each is sent when its own answer comes back, so the two may land in either order
        String[] texts = lastTexts("U002", 2).split("\\|");
        // Sorting the two texts makes the check pass whichever order they arrived in.
        Arrays.sort(texts);
        assertEquals("[请关注, 转发：道路积水通报]", Arrays.toString(texts));
        List<EMMessage> lastTwo = EMClient.getInstance().chatManager().getConversation("U002").loadMoreMsgFromDB(null, 2);
        // The forwarded message is whichever of the two is not the note: if the first is "请关注",
        // the second is taken, and otherwise the first.
        EMMessage forwarded = lastTwo.get(((EMTextMessageBody) lastTwo.get(0).getBody()).getMessage().equals("请关注") ? 1 : 0);
        assertEquals(EMMessage.Status.SUCCESS, forwarded.status());
        // The forwarded message is marked with a "forward" attribute naming the sender, U001.
        assertEquals("U001", forwarded.getStringAttribute("forward", null));
        assertEquals("转发成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        // Opening the single chat with U002 checks that both messages are drawn there too.
        AIntent.startSingleChat(RuntimeEnvironment.getApplication(), "U002");
        Activity chat = start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ShareViews.text(chat.getWindow().getDecorView(), "转发：道路积水通报");
        ShareViews.text(chat.getWindow().getDecorView(), "请关注");
    }

    @Test
    public void refusesAGroupWhereTheUserIsMuted() {
        signIn("zhangsan");
        // U001 mutes U002 in group W002 on the server; the finally block lifts the mute again.
        post("mobile/easemob/chat/group/addMute", "userCode", "U001", "cgroupCode", "W002", "cgroupMembers[0]", "U002");
        try {
            receive("U001", "W002", EMMessage.ChatType.GroupChat, "今晚加班");
            BravivioForwardActivity screen = openForward("转发：不该发出");
            ShareViews.click(screen.getWindow().getDecorView(), "应急处置群");
            settle();
            // Picking the group shows the muted dialog instead of the send panel.
            assertEquals("您已被禁言！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // Only the received message is in W002, so nothing was forwarded.
            assertEquals("今晚加班|", lastTexts("W002", 1));
            screen.finish();
        } finally {
            post("mobile/easemob/chat/group/removeMute", "userCode", "U001", "cgroupCode", "W002", "cgroupMembers[0]", "U002");
        }
    }
}
