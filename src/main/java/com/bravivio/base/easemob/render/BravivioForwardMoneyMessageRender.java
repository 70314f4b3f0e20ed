/*
 * Renders money-transfer messages as a card with the app name, the amount, the details and, once
 * settled, a state label. They are picked out by the action strings for a transfer and for its
 * confirmation. The transfer data is parsed from the text body, and its state lives in the message
 * attributes "forwardState" (0 means pending) and "forwardStateStr". While a transfer is pending,
 * each render asks the server for its state and writes the answer back into the message.
 * Confirming in the details screen marks the message received and sends a confirmation message to
 * the conversation.
 */
package com.bravivio.base.easemob.render;

import android.view.View;
import android.widget.LinearLayout;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.BaseEntity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioForwardMoneyListener;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EConversationEntity;
import com.bravivio.base.easemob.entity.EForwardMoneyEntity;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

/**
 * 转账消息的处理器
 */
public class BravivioForwardMoneyMessageRender extends BravivioBaseMessageRender {

    @Override
    public CharSequence onMessageTipRender(String action, EMMessage emMessage) {
        // Preview text for the conversation list, chosen by action and by direction; any other
        // action falls back to the base render.
        if (action.equals("CHAT_ACTION_FORWARD_MONEY")) {
            if (emMessage.direct() == EMMessage.Direct.SEND) {
                return "[你向对方发起了转账]";
            } else {
                return "[对方向你发起了转账]";
            }
        } else if (action.equals("CHAT_ACTION_FORWARD_MONEY_CONFIRM")) {
            if (emMessage.direct() == EMMessage.Direct.SEND) {
                return "[你确认了对方的转账]";
            } else {
                return "[对方确认了你的转账]";
            }
        }
        return super.onMessageTipRender(action, emMessage);
    }

    @Override
    public boolean onChatShow(String action, EMMessage emMessage) {
        return action.equals("CHAT_ACTION_FORWARD_MONEY") || action.equals("CHAT_ACTION_FORWARD_MONEY_CONFIRM");
    }

    @Override
    public int getChatLayout(String action, EMMessage emMessage) {
        return R.layout.android_base_easemob_message_forward_money;
    }

    @Override
    public void onChatRender(final String action, final EMMessage message, final BravivioViewHolder holder, BravivioBaseChatAction baseChatAction) {
        // The text body holds the serialized transfer, which is parsed into EForwardMoneyEntity.
        EMTextMessageBody chatBody = (EMTextMessageBody) message.getBody();
        final EForwardMoneyEntity forwardMoneyEntity = EForwardMoneyEntity.objectFromData(chatBody.getMessage());
        final View llRedContainer = holder.getView(R.id.android_base_llRedContainer);
        // A missing attribute reads as 0, so a new message is treated as pending. The red
        // container is enabled only in that state.
        int forwardState = message.getIntAttribute("forwardState", 0);
        llRedContainer.setEnabled(forwardState == 0);
        LinearLayout llTop = holder.getView(R.id.llTop);
        LinearLayout llBottom = holder.getView(R.id.llBottom);
        // On sent messages both rows get the wider 20dp padding on the right; on received messages
        // they get it on the left.
        if (message.direct() == EMMessage.Direct.SEND) {
            llTop.setPadding(DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(20), DensityUtils.dip2px(10));
            llBottom.setPadding(DensityUtils.dip2px(10), DensityUtils.dip2px(5), DensityUtils.dip2px(20), DensityUtils.dip2px(5));
        } else {
            llTop.setPadding(DensityUtils.dip2px(20), DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(10));
            llBottom.setPadding(DensityUtils.dip2px(20), DensityUtils.dip2px(5), DensityUtils.dip2px(10), DensityUtils.dip2px(5));
        }
        holder.setTextView(R.id.tvAppTip, BaseAppUtils.getApplicationName(holder.context) + "转账");
        holder.setTextView(R.id.tvContent, forwardMoneyEntity.getForwardDetails());
        holder.setTextView(R.id.android_base_tvRedState, "￥" + forwardMoneyEntity.getForwardMoney());
        // A settled transfer message shows "state-details", e.g. "已收款-" followed by the details,
        // while a settled confirmation shows only the state string.
        if (forwardState != 0) {
            if (action.equals("CHAT_ACTION_FORWARD_MONEY")) {
                holder.setTextView(R.id.tvContent, message.getStringAttribute("forwardStateStr", "") + "-" + forwardMoneyEntity.getForwardDetails());
            } else {
                holder.setTextView(R.id.tvContent, message.getStringAttribute("forwardStateStr", ""));
            }
        }
        if (baseChatAction != null) {
            baseChatAction.getLongClickMenu(message.getMsgId()).bindLongClick(llBottom, llTop);
        }
        holder.onClick(R.id.llTop, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The details screen is opened with the transfer id. On confirmation the message
                // takes the returned state and "已收款", and a CHAT_ACTION_FORWARD_MONEY_CONFIRM
                // message with the same transfer data is sent to the conversation's id.
                AIntent.startForwardMoneyDetails(v.getContext(), forwardMoneyEntity.getForwardId(), new OnBravivioForwardMoneyListener() {
                    @Override
                    public void onConfirmForwardMoney(BaseEntity forwardDetailsModel) {
                        message.setAttribute("forwardState", forwardDetailsModel.getInt("forwardState"));
                        message.setAttribute("forwardStateStr", "已收款");
                        //需要发个消息告诉接收人
                        EMessage.sendOtherMessage(EMMessage.ChatType.Chat, EConversationEntity.getConversionId(message), "CHAT_ACTION_FORWARD_MONEY_CONFIRM", forwardMoneyEntity);
                    }
                });
            }
        });
        // Only pending transfers trigger a server check, so settled ones need no request when they
        // render again.
        if (forwardState == 0) {
            //待领取，及时更新状态
            ERequestHelper.checkForwardMoneyState(forwardMoneyEntity.getForwardId(), new SimpleHttpCallBack<Integer>() {
                @Override
                public void onCallBackEntity(boolean success, String msg, Integer obj) {
                    super.onCallBackEntity(success, msg, obj);
                    // On success the server's state code and message text replace the stored
                    // attributes and the message is saved, so the next render takes the settled
                    // path. A failed call leaves everything unchanged.
                    if (success) {
                        llRedContainer.setEnabled(obj.intValue() == 0);
                        message.setAttribute("forwardState", obj.intValue());
                        message.setAttribute("forwardStateStr", msg);
                        EMClient.getInstance().chatManager().updateMessage(message);
                        // A settled result updates the visible text at once, in the same
                        // "state-details" form used on render.
                        if (obj.intValue() != 0) {
                            holder.setTextView(R.id.tvContent, msg + "-" + forwardMoneyEntity.getForwardDetails());
                        }
                    }
                }
            });
        }
    }
}
