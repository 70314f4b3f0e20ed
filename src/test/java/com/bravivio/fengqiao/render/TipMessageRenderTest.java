/*
 * Tests tip-style messages received into an open group chat. The ChatAppTest helpers open the
 * chat, inject messages with extension attributes and find rendered rows by their text. Recall and
 * delete notices carry the quoted id of the target message as their text. A tip with clickText
 * turns that substring into a link that opens clickUrl.
 */
package com.bravivio.fengqiao.render;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.bravivio.fengqiao.ChatAppTest;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class TipMessageRenderTest extends ChatAppTest {

    @Test
    public void recallAndDeleteNoticesShowAndRemoveTheirMessage() {
        Activity chat = openChat("zhangsan", "W002", true);
        EMMessage recalled = receive("U001", "W002", true, "说错了T1");
        EMMessage deleted = receive("U001", "W002", true, "删掉吧T2");
        assertNotNull(find(list(chat), "说错了T1"));

        // The body is the recalled message's id wrapped in double quotes. The recall removes the
        // original from the list and from the stored conversation, and the row shows the
        // tipContent text.
        receive("U001", "W002", true, "\"" + recalled.getMsgId() + "\"",
                "action", "CHAT_ACTION_CALL_BACK", "tipChat", true, "tipContent", "王管理撤回了一条消息T1");
        assertNull(find(list(chat), "说错了T1"));
        assertNotNull(find(list(chat), "王管理撤回了一条消息T1"));
        assertNull(EMClient.getInstance().chatManager().getConversation("W002").getMessage(recalled.getMsgId(), false));

        // With no tipContent, the delete notice shows a fixed default text in place of the removed
        // message.
        receive("U001", "W002", true, "\"" + deleted.getMsgId() + "\"", "action", "CHAT_ACTION_CALL_BACK_GROUP", "tipChat", true);
        assertNull(find(list(chat), "删掉吧T2"));
        assertNotNull(find(list(chat), "对方同步删除了一条消息"));
    }

    @Test
    public void aTipWithClickTextShowsALinkToItsUrl() {
        Activity chat = openChat("zhangsan", "W002", true);
        String url = "file:///android_asset/pages/message.html?from=tip";
        receive("U001", "W002", true, "新的值班表已发布，查看详情T3", "tipMsg", true, "clickText", "查看详情", "clickUrl", url);
        TextView tip = find(list(chat), "新的值班表已发布，查看详情T3");
        ClickableSpan[] links = ((Spanned) tip.getText()).getSpans(0, tip.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // The single link covers exactly the clickText substring inside the message text.
        assertEquals("查看详情", tip.getText().subSequence(((Spanned) tip.getText()).getSpanStart(links[0]), ((Spanned) tip.getText()).getSpanEnd(links[0])).toString());
        links[0].onClick(tip);
        assertEquals(url, lastUrl());
    }
}
