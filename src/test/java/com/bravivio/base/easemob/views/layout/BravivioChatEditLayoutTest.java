package com.bravivio.base.easemob.views.layout;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.bravivio.android.base.extend.web.BravivioBaseJavaScript;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.listener.impl.BravivioMessageCallBack;
import com.bravivio.fengqiao.ChatAppTest;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "@" mentions in a group chat: the member picker page and a long press on a member's avatar put "@name" into the
 * input; sending sends the text and one alert per mentioned member, which the member's app takes as "有人@我".
 */
public class BravivioChatEditLayoutTest extends ChatAppTest {

    private Application app;
    private Activity chat;
    private EditText etContent;

    @Before
    public void openGroupChat() {
        app = RuntimeEnvironment.getApplication();
        chat = openChat("admin", "W001", true);
        etContent = chat.findViewById(R.id.etContent);
    }

    @Test
    public void typingAtOpensTheMemberPickerWhoseAnswerIsMentionedOnSend() {
        etContent.setText("三点开会 @");
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals("file:///android_asset/pages/selectGroupMan.html?benchCode=W001&type=selectGroupMan",
                picker.getStringExtra("EXTRA_URL"));
        Activity page = start(picker);
        WebView webView = page.findViewById(com.bravivio.fengqiao.R.id.webView);
        ((BravivioBaseJavaScript) shadowOf(webView).getJavascriptInterface(BravivioBaseJavaScript.JS_NAME))
                .call("selectGroupUsers", "", "[\"张三,李四\",\"U002,U003\"]");
        settle();
        assertEquals("三点开会 @张三 @李四 ", etContent.getText().toString());

        final Map<String, EMMessage> alerts = new LinkedHashMap<>();
        BravivioMessageCallBack sent = new BravivioMessageCallBack() {
            @Override
            public void onSuccess(EMMessage message) {
                if (message.getType() == EMMessage.Type.CMD) alerts.put(((EMCmdMessageBody) message.getBody()).action(), message);
            }
        };
        EConfig.addMessageCallBack(sent);
        try {
            chat.findViewById(R.id.android_base_tvSend).performClick();
            settle();
        } finally {
            EConfig.removeMessageCallBack(sent);
        }
        EMMessage text = (EMMessage) list(chat).getRecyclerView().getData().get(0);
        assertEquals("三点开会 @张三 @李四 ", ((EMTextMessageBody) text.getBody()).getMessage());
        assertTrue(alerts.toString(), alerts.keySet().containsAll(Arrays.asList("CHAT_ACTION_ALERT_U002", "CHAT_ACTION_ALERT_U003")));

        // 张三的应用收到这两条提醒：只有点他名的那条算"有人@我"
        signIn("zhangsan");
        EMClient.getInstance().chatManager().receiveMessage(alerts.get("CHAT_ACTION_ALERT_U003"));
        settle();
        assertEquals("false", BaseAppUtils.getCacheValue("CHAT_ACTION_ALERTW001", "false"));
        EMClient.getInstance().chatManager().receiveMessage(alerts.get("CHAT_ACTION_ALERT_U002"));
        settle();
        assertEquals("true", BaseAppUtils.getCacheValue("CHAT_ACTION_ALERTW001", "false"));
    }

    @Test
    public void longPressOnAMembersAvatarMentionsThem() {
        EMMessage question = receive("U002", "W001", true, "明天几点出发？", "action", "text");
        assertEquals(question.getMsgId(), ((EMMessage) list(chat).getRecyclerView().getData().get(0)).getMsgId());
        list(chat).getRecyclerView().getSuperRecyclerView().findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.android_base_imgHead).performLongClick();
        assertEquals("@张三 ", etContent.getText().toString());
    }

    @Test
    public void atInASingleChatStaysPlainText() {
        Activity single = openChat("admin", "U002", false);
        EditText input = single.findViewById(R.id.etContent);
        input.setText("@");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("@", input.getText().toString());
    }

}
