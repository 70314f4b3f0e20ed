/*
 * Robolectric tests of the chat screen's input bar in group chat W001 opened by admin, plus the
 * face panel and the more-actions panel. Mentions reach the input in two ways, from the member
 * picker page through its JavaScript bridge and from a long press on a sender's avatar; sending is
 * observed through a message callback that collects the CMD alerts sent with the text. Several
 * tests take a view out of the screen and put it back to check that it keeps its state and still
 * takes later changes. The last test shows that "@" in a single chat stays plain text.
 */
package com.bravivio.base.easemob.views.layout;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bravivio.android.base.extend.adapter.BravivioPageAdapter;
import com.bravivio.android.base.extend.web.BravivioBaseJavaScript;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EFaceEntity;
import com.bravivio.base.easemob.listener.impl.BravivioMessageCallBack;
import com.bravivio.base.easemob.views.control.BravivioFaceView;
import com.bravivio.base.easemob.views.control.BravivioMoreChatActionView;
import com.bravivio.fengqiao.ChatAppTest;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat screen's input bar in a group chat. "@" mentions: the member picker page and a long press on a member's
 * avatar put "@name" into the input; sending sends the text and one alert per mentioned member, which the member's app
 * takes as "有人@我". Also the bar's face panel, and the message list's more-actions panel.
 */
public class BravivioChatEditLayoutTest extends ChatAppTest {

    /**
     * Set once per test by openGroupChat; etContent is the bar's text field inside chat.
     */
    private Application app;
    private Activity chat;
    private EditText etContent;

    @Before
    public void openGroupChat() {
        app = RuntimeEnvironment.getApplication();
        // The true flag opens W001 as a group chat; the single-chat test passes false with a user
        // code.
        chat = openChat("admin", "W001", true);
        etContent = chat.findViewById(R.id.etContent);
    }

    @Test
    public void typingAtOpensTheMemberPickerWhoseAnswerIsMentionedOnSend() {
        // Typing "@" in a group chat starts the member picker page at once, before any send.
        etContent.setText("三点开会 @");
        Intent picker = shadowOf(app).getNextStartedActivity();
        // The page URL carries the group code as benchCode, so the page lists that group's
        // members.
        assertEquals("file:///android_asset/pages/selectGroupMan.html?benchCode=W001&type=selectGroupMan",
                picker.getStringExtra("EXTRA_URL"));
        Activity page = start(picker);
        WebView webView = page.findViewById(com.bravivio.fengqiao.R.id.webView);
        ((BravivioBaseJavaScript) shadowOf(webView).getJavascriptInterface(BravivioBaseJavaScript.JS_NAME))
                .call("selectGroupUsers", "", "[\"张三,李四\",\"U002,U003\"]");
        settle();
        assertEquals("三点开会 @张三 @李四 ", etContent.getText().toString());

        // The data list holds the newest message at index 0, which is the text just sent.
        Map<String, EMMessage> alerts = sendCollectingActions();
        EMMessage text = (EMMessage) list(chat).getRecyclerView().getData().get(0);
        assertEquals("三点开会 @张三 @李四 ", ((EMTextMessageBody) text.getBody()).getMessage());
        // One alert per mentioned member is sent, each action ending with that member's code.
        assertTrue(alerts.toString(), alerts.keySet().containsAll(Arrays.asList("CHAT_ACTION_ALERT_U002", "CHAT_ACTION_ALERT_U003")));

        // 张三的应用收到这两条提醒：只有点他名的那条算"有人@我"
        signIn("zhangsan");
        // Signing in as U002 and receiving U003's alert first shows that an alert for another
        // member leaves the group's flag unset.
        EMClient.getInstance().chatManager().receiveMessage(alerts.get("CHAT_ACTION_ALERT_U003"));
        settle();
        // The flag is cached under CHAT_ACTION_ALERT plus the group code, here
        // CHAT_ACTION_ALERTW001, and reads "false" until set.
        assertEquals("false", BaseAppUtils.getCacheValue("CHAT_ACTION_ALERTW001", "false"));
        EMClient.getInstance().chatManager().receiveMessage(alerts.get("CHAT_ACTION_ALERT_U002"));
        settle();
        assertEquals("true", BaseAppUtils.getCacheValue("CHAT_ACTION_ALERTW001", "false"));
    }

    @Test
    public void longPressOnAMembersAvatarMentionsThem() {
        // The received message must be the newest row, because mentionTheSender long-presses the
        // avatar in row 0.
        EMMessage question = receive("U002", "W001", true, "明天几点出发？", "action", "text");
        assertEquals(question.getMsgId(), ((EMMessage) list(chat).getRecyclerView().getData().get(0)).getMsgId());
        mentionTheSender();
        assertEquals("@张三 ", etContent.getText().toString());
    }

    @Test
    public void aMentionDeletedWithTheDeleteKeyIsNotAlerted() {
        receive("U002", "W001", true, "明天几点出发？", "action", "text");
        mentionTheSender();
        etContent.append("八点");
        // In "@张三 八点" position 3 sits just after the mention, so one delete removes all of "@张三"
        // and leaves " 八点".
        etContent.setSelection(3);
        etContent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(" 八点", etContent.getText().toString());
        // The deleted mention is dropped from the pending alerts, so sending sends no alert to
        // U002.
        assertFalse(sendCollectingActions().containsKey("CHAT_ACTION_ALERT_U002"));
    }

    /** The bar taken out of the screen and put back (a fragment re-added): its text, actions and mentions stay. */
    @Test
    public void aReattachedBarKeepsItsTextAndActionsAndTakesMentions() {
        receive("U002", "W001", true, "明天几点出发？", "action", "text");
        etContent.append("收到");
        BravivioChatEditLayout bar = chat.findViewById(R.id.android_base_chatEdit);
        // An empty whileAway is enough: taking the bar out and putting it back is the change under
        // test.
        reattach(bar, () -> { });
        bar.findViewById(R.id.android_base_imgAdd).performClick();
        settle();
        View actions = bar.findViewById(R.id.android_base_bravivioGridPagerLayout);
        // The action grid must hold action items such as the album, not the bar's own input field.
        assertNull(actions.findViewById(R.id.etContent));
        assertNotNull(actions.findViewById(R.id.android_base_action_album));
        assertEquals("收到", bar.getText().toString());
        mentionTheSender();
        // The mention is appended after the kept text "收到", giving "收到@张三 ".
        assertEquals("收到@张三 ", bar.getText().toString());
    }

    /**
     * The face panel after a face was collected and the panel re-attached: one page per set, in the headers' order
     * (collected faces first), empty sets dropped from storage, and later changes still reach it.
     */
    @Test
    public void facePanelPagesFollowItsHeadersAcrossReattach() {
        BravivioFaceView panel = chat.findViewById(R.id.android_base_bravivioFaceView);
        // While the panel is away a face is collected and two empty sets are added; the panel must
        // pick these up when it comes back.
        reattach(panel, () -> {
            BravivioFaceView.addCollectFaceItem(app, "/sdcard/faces/ok.gif");
            BravivioFaceView.addFace(app, emptySet("Old1"), emptySet("Old2"));
        });
        assertPagesMatchHeaders(panel, "CollectFace", "SmallFace");
        // Empty sets are not kept in storage, so Old2 cannot be read back.
        assertNull(BravivioFaceView.getFace(app, "Old2"));

        BravivioFaceView.removeCollectFaceItem(app, "file:///sdcard/faces/ok.gif");
        assertPagesMatchHeaders(panel, "SmallFace");
    }

    @Test
    public void facePanelWithNoSetsStoredTakesTheFirstCollectedFace() {
        BravivioFaceView panel = chat.findViewById(R.id.android_base_bravivioFaceView);
        // Clearing the BravivioFaces preferences while away leaves no stored sets at all.
        reattach(panel, () -> app.getSharedPreferences("BravivioFaces", Context.MODE_PRIVATE).edit().clear().commit());
        BravivioFaceView.addCollectFaceItem(app, "/sdcard/faces/ok.gif");
        assertPagesMatchHeaders(panel, "CollectFace");
    }

    @Test
    public void holdingFaceDeleteStopsWhenTheTouchIsCancelled() {
        etContent.setText("一二三四五六七八九十");
        etContent.setSelection(etContent.length());
        View delete = chat.findViewById(R.id.android_base_imgDel);
        // The long press starts repeated deletes, and 100 ms of looper time lets some of them run.
        delete.performLongClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        long now = SystemClock.uptimeMillis();
        delete.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        String left = etContent.getText().toString();
        // Some of the ten characters must be gone, or the repeat never ran and the cancel would
        // prove nothing.
        assertTrue(left, left.length() < 10);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // After the cancel, 300 more ms must delete nothing: the repeat stopped with the touch.
        assertEquals(left, etContent.getText().toString());
    }

    @Test
    public void moreActionsPanelOpensAgainAfterClosing() {
        // A panel shown, closed and shown again must be showing, so a close does not stop it from
        // opening later.
        BravivioMoreChatActionView more = new BravivioMoreChatActionView(chat);
        more.show();
        more.close();
        more.show();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private void mentionTheSender() {
        // Row 0 is the newest message; its avatar's long press puts "@name " into the input.
        list(chat).getRecyclerView().getSuperRecyclerView().findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.android_base_imgHead).performLongClick();
    }

    /** Sends what is typed; returns the action (CMD) messages sent with it, by action. */
    private Map<String, EMMessage> sendCollectingActions() {
        // CMD messages are keyed by their action in the order they were sent.
        final Map<String, EMMessage> actions = new LinkedHashMap<>();
        BravivioMessageCallBack sent = new BravivioMessageCallBack() {
            @Override
            public void onSuccess(EMMessage message) {
                if (message.getType() == EMMessage.Type.CMD) actions.put(((EMCmdMessageBody) message.getBody()).action(), message);
            }
        };
        // The callback is added only for this send and removed in finally, so it never sees
        // messages from later tests even when the send throws.
        EConfig.addMessageCallBack(sent);
        try {
            chat.findViewById(R.id.android_base_tvSend).performClick();
            settle();
        } finally {
            EConfig.removeMessageCallBack(sent);
        }
        return actions;
    }

    /** Takes the view out of its parent and puts it back, running whileAway in between. */
    private static void reattach(View view, Runnable whileAway) {
        ViewGroup parent = (ViewGroup) view.getParent();
        // The index is kept so the view goes back to its own place among its siblings.
        int at = parent.indexOfChild(view);
        parent.removeView(view);
        whileAway.run();
        parent.addView(view, at);
    }

    private static EFaceEntity emptySet(String code) {
        EFaceEntity set = new EFaceEntity();
        set.setFaceCode(code);
        // Any column count works; assertPagesMatchHeaders compares each page's span count with its
        // set's column count.
        set.setColumnCount(4);
        return set;
    }

    /** Pages, headers and the panel's sets name the same sets in the same order (a page by its column count). */
    private static void assertPagesMatchHeaders(BravivioFaceView panel, String... codes) {
        List<EFaceEntity> faces = panel.getFaces();
        List<View> pages = ((BravivioPageAdapter) ((ViewPager) panel.findViewById(R.id.android_base_viewPager)).getAdapter()).getItems();
        ViewGroup heads = panel.findViewById(R.id.android_base_llFaceHead);
        assertEquals(codes.length, faces.size());
        assertEquals(codes.length, pages.size());
        // Each set owns two header children, and the even one carries the set itself as its tag.
        assertEquals(2 * codes.length, heads.getChildCount());
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], faces.get(i).getFaceCode());
            assertSame(faces.get(i), heads.getChildAt(2 * i).getTag());
            RecyclerView grid = ((BravivioFaceView.FaceListView) pages.get(i)).getSuperRecyclerView();
            // A page's grid must use its set's column count as the span count of its
            // GridLayoutManager.
            assertEquals(faces.get(i).getColumnCount(), ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        }
    }

    @Test
    public void atInASingleChatStaysPlainText() {
        Activity single = openChat("admin", "U002", false);
        EditText input = single.findViewById(R.id.etContent);
        // In a single chat "@" starts no activity and stays in the input as typed.
        input.setText("@");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("@", input.getText().toString());
    }

}
