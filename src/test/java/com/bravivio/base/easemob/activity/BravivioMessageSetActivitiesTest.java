/*
 * Tests the three message settings screens: chat settings, notice settings and the silent period.
 * Each test changes switches by clicking and then checks what the app does with them. It reads
 * cached values from BaseAppUtils and delivers a message with receive. It then checks the
 * notification posted for that conversation and the shadow vibrator. pickTime, notice and vibrator
 * are small helpers that drive the time picker dialog and read those shadow services.
 */
package com.bravivio.base.easemob.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.base.easemob.R;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BravivioMessageSetActivitiesTest extends EScreenTest {

    @Test
    public void chatSettingsPlayVoiceThroughTheEarpieceSetTheBackgroundAndClearAllChats() throws IOException {
        signIn("admin");
        Activity set = open("BravivioMessageChatSetActivity");
        // Turning on voice through the earpiece is stored as the string "true" under
        // KEY_IN_CALL_VOICE, and a chat opened afterwards shows its ear view.
        click(set, R.id.android_base_stInCallVoice);
        assertEquals("true", BaseAppUtils.getCacheValue("KEY_IN_CALL_VOICE", "false"));
        AIntent.startSingleChat(set, "U002");
        Activity chat = open(shadowOf(set).getNextStartedActivity());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.android_base_ear).getVisibility());

        click(set, R.id.android_base_llChatBg);
        clickPopup("从相册中选择图片");
        Activity album = open(shadowOf(set).getNextStartedActivity());
        // The album screen asks for an image for a result; the test answers with the Uri of an
        // empty temp file.
        Intent pick = shadowOf(album).getNextStartedActivityForResult().intent;
        File image = File.createTempFile("chatbg", ".png");
        shadowOf(album).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        settle();
        assertEquals("聊天背景设置成功！", ShadowToast.getTextOfLatestToast());
        // The file path of the picked image is cached under KEY_CHAT_BG, and resetting the
        // background removes that key.
        assertEquals(image.getPath(), BaseAppUtils.getCacheValue("KEY_CHAT_BG", null));
        click(set, R.id.android_base_llChatBg);
        clickPopup("重置聊天背景");
        assertNull(BaseAppUtils.getCacheValue("KEY_CHAT_BG", null));

        // One single chat with U002 and one group chat in W001 each get a message, so clearing is
        // checked for both kinds of conversation.
        EMClient.getInstance().chatManager().saveMessage(EMMessage.createTxtSendMessage("单聊消息", "U002"));
        receive("U003", "W001", "群聊消息");
        click(set, R.id.android_base_llClearAll);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("清空成功！", ShadowToast.getTextOfLatestToast());
        assertNull(EMClient.getInstance().chatManager().getConversation("U002").getLastMessage());
        assertNull(EMClient.getInstance().chatManager().getConversation("W001").getLastMessage());
    }

    @Test
    public void noticeSettingsDecideWhatAnIncomingMessageShowsAndPlays() {
        signIn("admin");
        Activity set = open("BravivioMessageNoticeSetActivity");
        assertEquals(View.GONE, set.findViewById(R.id.android_base_llJoinWhite).getVisibility()); // 应用白名单 is closed

        // Flipping the details switch from its default hides the message text, so the notification
        // shows only a generic line while vibration stays on.
        click(set, R.id.android_base_stNoticeDetails);
        receive("U002", "U001", "今晚八点集合");
        assertEquals("你收到了一条新消息", noticeText("U002"));
        assertTrue(vibrator().isVibrating());

        // Flipping details back shows the text again, and turning off vibrate stops the buzz for
        // the next message.
        click(set, R.id.android_base_stNoticeDetails);
        click(set, R.id.android_base_stVibrate);
        receive("U002", "U001", "今晚八点集合");
        assertTrue(noticeText("U002").contains("今晚八点集合"));
        assertFalse(vibrator().isVibrating());

        // With notices off, their options are hidden and a new message from U003 posts no
        // notification.
        click(set, R.id.android_base_stNotice);
        assertEquals(View.GONE, set.findViewById(R.id.android_base_llNoticeContainer).getVisibility());
        receive("U003", "U001", "在吗");
        assertNull(notice("U003"));
    }

    @Test
    public void aSilentPeriodRefusesAStopNotAfterItsStartAndSilencesIncomingMessages() throws InterruptedException {
        Calendar now = Calendar.getInstance();
        // At 23:59:20, for example, it sleeps 61000 - 20000 = 41000 ms and wakes at 00:00:01, so
        // the later 0:00–23:59 period covers the moment the message arrives.
        if (now.get(Calendar.HOUR_OF_DAY) == 23 && now.get(Calendar.MINUTE) == 59) {
            Thread.sleep(61000 - now.get(Calendar.SECOND) * 1000); // no period of one day can hold 23:59
        }
        signIn("admin");
        Activity set = open("BravivioMessageSilenceActivity");
        assertEquals(View.GONE, set.findViewById(R.id.android_base_llTimeContainer).getVisibility());
        click(set, R.id.android_base_stNotice);
        assertEquals(View.VISIBLE, set.findViewById(R.id.android_base_llTimeContainer).getVisibility());

        TextView stop = set.findViewById(R.id.android_base_tvStopTime);
        String stopBefore = stop.getText().toString();
        // A stop time equal to the start is refused with a dialog, and the stop text keeps its old
        // value.
        pickTime(set, R.id.android_base_llStartTime, 10, 0);
        assertEquals("10时00分", ((TextView) set.findViewById(R.id.android_base_tvStartTime)).getText().toString());
        pickTime(set, R.id.android_base_llStopTime, 10, 0);
        assertEquals("结束时间必须开始时间！", shadowOf(dialog()).getMessage().toString());
        assertEquals(stopBefore, stop.getText().toString());

        // A period from 0:00 to 23:59 covers the current time, so the message below arrives during
        // the silent period.
        pickTime(set, R.id.android_base_llStartTime, 0, 0);
        pickTime(set, R.id.android_base_llStopTime, 23, 59);
        assertEquals("23时59分", stop.getText().toString());
        receive("U002", "U001", "夜里的消息");
        assertTrue(noticeText("U002").contains("夜里的消息")); // still shown, but without sound or vibration
        assertFalse(vibrator().isVibrating());
    }

    private static void pickTime(Activity set, int row, int hour, int minute) {
        click(set, row);
        // The dialog opened by the row click is taken as the time picker; it is set and confirmed
        // as a user would.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** A text message arriving from the IM server. */
    private static void receive(String from, String to, String text) {
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.setFrom(from);
        message.setTo(to);
        // The conversation type is taken from the prefix: "W001" becomes a group chat and "U001" a
        // single chat.
        message.setChatType(to.startsWith("W") ? EMMessage.ChatType.GroupChat : EMMessage.ChatType.Chat);
        message.setAttribute("action", "text");
        message.addBody(new EMTextMessageBody(text));
        EMClient.getInstance().chatManager().receiveMessage(message);
        settle();
    }

    private static Notification notice(String conversationId) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are looked up by the hash code of the conversation id, which is the id the
        // test expects each conversation's notification to use.
        return shadowOf(manager).getNotification(conversationId.hashCode());
    }

    private static String noticeText(String conversationId) {
        // Reads the notification's main text; String.valueOf keeps the result a String when no
        // text is set.
        return String.valueOf(notice(conversationId).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static org.robolectric.shadows.ShadowVibrator vibrator() {
        return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
    }
}
