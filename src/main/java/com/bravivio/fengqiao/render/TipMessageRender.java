/*
 * Renders system-style tip rows in the chat list, such as recall notices, "deleted for both sides"
 * notices and text messages flagged with the tipMsg attribute. For recall actions it asks the chat
 * action to remove the target message and then writes who recalled it. Plain tips can carry a
 * clickable phrase that opens a URL. The base class decides when each hook is called, and this
 * class only chooses text, visibility and layout.
 */
package com.bravivio.fengqiao.render;

import android.graphics.Color;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.extend.content.TouchableMovementMethod;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.easemob.render.BravivioBaseChatAction;
import com.bravivio.base.easemob.render.BravivioBaseMessageRender;
import com.bravivio.fengqiao.R;
import com.bravivio.fengqiao.utils.AppUtils;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;

import java.util.Map;

public class TipMessageRender extends BravivioBaseMessageRender {

    /**
     * Tip rows are never offered for forwarding, because the returned entity has doShare set to
     * false.
     */
    @Override
    public ShareEntity onShareToOther(String actionType, EMMessage message) {
        ShareEntity shareEntity = new ShareEntity();
        shareEntity.setDoShare(false);
        return shareEntity;
    }

    /**
     * A row is shown for the listed recall, delete and join action names, or for any TXT message
     * whose tipMsg attribute is true. The attribute defaults to false when missing.
     */
    @Override
    public boolean onChatShow(String actionType, EMMessage message) {
        return actionType.equals("CHAT_ACTION_CALL_BACK") || actionType.equals("callBack") || actionType.equals("callBackAll")
                || actionType.equals("CHAT_ACTION_CALL_BACK_GROUP") || actionType.equals("CHAT_ACTION_DELETE_CHAT")
                || actionType.equals("CHAT_ACTION_NEW_JOIN_GROUP")
                || (message.getBooleanAttribute("tipMsg", false) && message.getType() == EMMessage.Type.TXT);
    }

    @Override
    public CharSequence onMessageTipRender(String actionType, EMMessage message) {
        // Only the delete-chat action gets custom preview text, and the direction picks the
        // wording: received means the peer cleared the history, and sent means this user did.
        if (actionType.equals("CHAT_ACTION_DELETE_CHAT")) {
            if (message.direct() == EMMessage.Direct.RECEIVE)
                return "[对方同步清除了与你的所有聊天记录]";
            else
                return "[你同步清除了与对方的所有聊天记录]";
        }
        // Every other action keeps the base class's preview text.
        return super.onMessageTipRender(actionType, message);
    }

    @Override
    public void onChatRender(String actionType, EMMessage message, BravivioViewHolder holder, BravivioBaseChatAction action) {
        // Every branch below assumes a text body, so a message with another body type would fail
        // this cast.
        final EMTextMessageBody txtBody = (EMTextMessageBody) message.getBody();
        if (actionType.equals("callBack") || actionType.equals("CHAT_ACTION_CALL_BACK")) {
            // The body is parsed as JSON and its string form is handed to removeMessage. A body
            // that is not valid JSON makes fastjson throw here, before anything is rendered.
            String resultMsg = JSON.parse(txtBody.getMessage()).toString();

            if (action != null)
                action.removeMessage(resultMsg);

            // For received recalls the sender may supply the shown text in the tipContent
            // attribute; otherwise a default sentence is used. Sent recalls always use the fixed
            // self-wording.
            if (message.direct() == EMMessage.Direct.RECEIVE) {
                holder.setTextView(R.id.android_base_tvMessage, message.getStringAttribute("tipContent", "对方撤回了一条消息"));
            } else {
                holder.setTextView(R.id.android_base_tvMessage, "你撤回了一条消息");
            }
        } else if (actionType.equals("callBackAll") || actionType.equals("CHAT_ACTION_CALL_BACK_GROUP")) {
            // Same flow as the single recall above, but for the recall-all and group recall action
            // names, with delete wording.
            String resultMsg = JSON.parse(txtBody.getMessage()).toString();
            if (action != null)
                action.removeMessage(resultMsg);

            if (message.direct() == EMMessage.Direct.RECEIVE) {
                holder.setTextView(R.id.android_base_tvMessage, message.getStringAttribute("tipContent", "对方同步删除了一条消息"));
            } else {
                holder.setTextView(R.id.android_base_tvMessage, "你同步删除了一条消息");
            }
        } else {
            // Ordinary tip text; covers tipMsg messages and the join-group action.
            final TextView tvMessage = (TextView) holder.getView(R.id.android_base_tvMessage);
            final Map ext = message.ext();
            // A link is built only when both clickUrl and clickText are present. The first
            // occurrence handling of clickText inside the body is left to LinkBuilder.
            if (ext.containsKey("clickUrl") && ext.containsKey("clickText")) {
                // A movement method must be set, or the TextView would not deliver touches to the
                // link spans.
                tvMessage.setMovementMethod(TouchableMovementMethod.getInstance());
                tvMessage.setText(LinkBuilder.from(holder.context, txtBody.getMessage())
                        .addLink(new Link(String.valueOf(ext.get("clickText")))
                                .setTextColor(Color.parseColor("#bbbbbb")) // optional, defaults to holo blue
                                .setUnderlined(false)
                                .setOnClickListener(new Link.OnClickListener() {
                                    @Override
                                    public void onClick(String clickedText) {
                                        // ext values are read at click time and turned to strings
                                        // with String.valueOf, so a non-string value still opens.
                                        AppUtils.openUrl(tvMessage.getContext(), String.valueOf(ext.get("clickUrl")), "详情");
                                    }
                                })).build());
            } else {
                tvMessage.setText(txtBody.getMessage());
            }
        }
    }

    @Override
    public int getChatLayout(String actionType, EMMessage message) {
        return R.layout.android_base_easemob_message_tip;
    }
}
