/*
 * Renders system-style notices inside the chat: recall and synced-delete notices, chat-clearing
 * and group-join actions, and any text message flagged with the tipMsg attribute. Recall actions
 * carry the id of the affected message as JSON in their body. Rendering such a notice also asks
 * the chat action to drop that message from the list. Other notices show the body text, with a
 * link when the clickText and clickUrl extensions are present. Notices are never shared.
 */
package com.bravivio.base.easemob.render;

import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.ATheme;
import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.extend.content.TouchableMovementMethod;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.easemob.R;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;

import java.util.Map;

/**
 * 自定义的 提醒数据
 */
public class BravivioTipMessageRender extends BravivioBaseMessageRender {
    @Override
    public ShareEntity onShareToOther(String action, EMMessage message) {
        ShareEntity shareEntity = new ShareEntity();
        shareEntity.setDoShare(false);
        return shareEntity;
    }

    /**
     * Besides the listed actions, any text message whose tipMsg attribute is true is shown here,
     * whatever its action.
     */
    @Override
    public boolean onChatShow(String action, EMMessage message) {
        return action.equals("CHAT_ACTION_CALL_BACK") || action.equals("callBack")
                || action.equals("callBackAll")
                || action.equals("CHAT_ACTION_CALL_BACK_GROUP")
                || action.equals("CHAT_ACTION_DELETE_CHAT")
                || action.equals("CHAT_ACTION_NEW_JOIN_GROUP")
                || (message.getBooleanAttribute("tipMsg", false) && message.getType() == EMMessage.Type.TXT);
    }

    @Override
    public CharSequence onMessageTipRender(String action, EMMessage message) {
        // Only the clear-chat action gets its own preview, worded by whether this side sent or
        // received it.
        if (action.equals("CHAT_ACTION_DELETE_CHAT")) {
            if (message.direct() == EMMessage.Direct.RECEIVE) {
                return "[对方同步清除了与你的所有聊天记录]";
            } else {
                return "[你同步清除了与对方的所有聊天记录]";
            }
        }
        return super.onMessageTipRender(action, message);
    }

    @Override
    public int getChatLayout(String action, EMMessage message) {
        return R.layout.android_base_easemob_message_tip;
    }

    @Override
    public void onChatRender(final String action, final EMMessage message, BravivioViewHolder holder, BravivioBaseChatAction chatAction) {
        EMTextMessageBody body = (EMTextMessageBody) message.getBody();
        if (action.equals("callBack") || action.equals("CHAT_ACTION_CALL_BACK")) {
            // The body is parsed as JSON and turned back into a string, so a quoted JSON string
            // such as "abc" with its quotes yields the bare id abc.
            String msgId = JSON.parse(body.getMessage()).toString();
            if (chatAction != null) {
                // Removal happens during rendering, so the recalled message is dropped whenever
                // this notice is bound. Without a chatAction, only the notice text appears.
                chatAction.removeMessage(msgId);
            }
            if (message.direct() == EMMessage.Direct.RECEIVE) {
                // Received notices prefer the sender-supplied tipContent and fall back to a fixed
                // text; sent ones always use the local wording.
                holder.setTextView(R.id.android_base_tvMessage, message.getStringAttribute("tipContent", "对方撤回了一条消息"));
            } else {
                holder.setTextView(R.id.android_base_tvMessage, "你撤回了一条消息");
            }
        } else if (action.equals("callBackAll") || action.equals("CHAT_ACTION_CALL_BACK_GROUP")) {
            String msgId = JSON.parse(body.getMessage()).toString();
            if (chatAction != null) {
                chatAction.removeMessage(msgId);
            }
            if (message.direct() == EMMessage.Direct.RECEIVE) {
                holder.setTextView(R.id.android_base_tvMessage, message.getStringAttribute("tipContent", "对方同步删除了一条消息"));
            } else {
                holder.setTextView(R.id.android_base_tvMessage, "你同步删除了一条消息");
            }
        } else {
            TextView tvMessage = holder.getView(R.id.android_base_tvMessage);
            Map<String, Object> ext = message.ext();
            // A link is added only when both extensions exist. clickText is turned into a string
            // by appending an empty string, so non-string values still match, and the matching
            // text becomes a theme-coloured link that opens clickUrl in the browser.
            if (ext.containsKey("clickUrl") && ext.containsKey("clickText")) {
                tvMessage.setMovementMethod(TouchableMovementMethod.getInstance());
                LinkBuilder linkBuilder = LinkBuilder.from(holder.context, body.getMessage());
                linkBuilder.addLink(new Link(ext.get("clickText") + "")
                        .setTextColor(ATheme.getInstance().getColorAccent())
                        .setUnderlined(false)
                        .setOnClickListener(new Link.OnClickListener() {
                            @Override
                            public void onClick(String clickedText) {
                                AIntent.startBrowser(tvMessage.getContext(), String.valueOf(ext.get("clickUrl")));
                            }
                        }));
                tvMessage.setText(linkBuilder.build());
            } else {
                // Without both extensions, the body text is shown as-is, with no link handling.
                tvMessage.setText(body.getMessage());
            }
        }
    }
}
