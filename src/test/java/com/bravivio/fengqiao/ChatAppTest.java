/*
 * Adds chat steps to AppTest. openChat signs in, asks AIntent to start a chat from the application
 * context, and builds the newest recorded intent. send and deliver feed a message in from either
 * side, then settle so the list has redrawn. lastStarted, lastUrl and lastAlert read what the app
 * recorded last. list, row and workRow walk the view tree to the chat list and to the rows around
 * a found view.
 */
package com.bravivio.fengqiao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBrowserActivity;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.activity.BravivioChatActivity;
import com.bravivio.base.easemob.views.BravivioEChatListView;
import com.bravivio.fengqiao.activity.ChatActivity;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Chat helpers for the tests: open a chat as the app's screens do (AIntent), type and send, deliver messages from the
 * IM server (the SDK stand-in's receiveMessage), and find what the chat list shows.
 */
public abstract class ChatAppTest extends AppTest {

    /** The cached chat lists belong to an earlier test's Application (whose chats AppTest closed): start without them. */
    @Before
    public void dropCachedChatLists() {
        BravivioChatActivity.ChatListViewMap.clear();
    }

    protected static ChatActivity openChat(String user, String code, boolean group) {
        signIn(user);
        Context app = RuntimeEnvironment.getApplication();
        if (group) AIntent.startChatGroup(app, code);
        else AIntent.startSingleChat(app, code);
        // lastStarted drains every recorded start, so only the chat screen AIntent has just asked
        // for gets built.
        return start(lastStarted());
    }

    /** The screen started last (earlier ones dropped), not started here. */
    protected static Intent lastStarted() {
        Intent last = null;
        // Each call removes one recorded intent and the loop keeps the last non-null one, so an
        // empty record gives null.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) last = next;
        return last;
    }

    protected static String lastUrl() {
        Intent intent = lastStarted();
        // Only browser starts carry EXTRA_URL; any other started screen gives null here.
        return intent == null ? null : intent.getStringExtra(BravivioBrowserActivity.EXTRA_URL);
    }

    protected static String lastAlert() {
        // String.valueOf turns a dialog without a message into the text "null", not a null
        // reference.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    protected static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.etContent)).append(text);
        chat.findViewById(R.id.android_base_tvSend).performClick();
        settle();
    }

    /** A message the IM server delivers to the signed-in user; attributes as key, value pairs. */
    protected static EMMessage receive(String from, String to, boolean group, String text, Object... attrs) {
        // createReceiveMessage marks the message as incoming, so the chat shows it as coming from
        // the other side.
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.addBody(new EMTextMessageBody(text));
        return deliver(message, from, to, group, attrs);
    }

    protected static EMMessage receiveCmd(String from, String to, String action, Object... attrs) {
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.CMD);
        message.addBody(new EMCmdMessageBody(action));
        // Command messages are always delivered with the group chat type.
        return deliver(message, from, to, true, attrs);
    }

    /** Delivers a message built by the test from the IM server, as receive does. */
    protected static EMMessage deliver(EMMessage message, String from, String to, boolean group, Object... attrs) {
        message.setFrom(from);
        message.setTo(to);
        message.setChatType(group ? EMMessage.ChatType.GroupChat : EMMessage.ChatType.Chat);
        // The attribute pairs become a map through map() and are handed to EConfig.pullAttr
        // together with the message before the SDK sees it.
        EConfig.pullAttr(message, map(attrs));
        // The chat manager gets the message as if the server had sent it. settle then lets
        // listeners' posted UI work, and any server calls they start, finish.
        EMClient.getInstance().chatManager().receiveMessage(message);
        settle();
        return message;
    }

    protected static BravivioEChatListView list(Activity chat) {
        // The list view is the container's first child.
        return (BravivioEChatListView) ((ViewGroup) chat.findViewById(R.id.android_base_chatListContainer)).getChildAt(0);
    }

    /** The chat row (message bubble and its labels) that holds the view. */
    protected static View row(View inRow) {
        View view = inRow;
        while (view.getId() != R.id.android_base_rootTouch) view = (View) view.getParent();
        return view;
    }

    /** Main's list row of a work group. */
    protected static View workRow(Activity main, String workName) {
        // find matches only visible TextViews with exactly this text, so the work name must be
        // showing on the main screen.
        View view = find(main.getWindow().getDecorView(), workName);
        while (view.getId() != R.id.llItem) view = (View) view.getParent();
        return view;
    }
}
