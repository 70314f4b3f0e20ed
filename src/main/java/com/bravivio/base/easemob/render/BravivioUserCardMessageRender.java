/*
 * Renders shared contact cards. CHAT_ACTION_USER_CARD messages, matched case-insensitively, carry
 * an EUserEntity in their text body, which supplies the name, avatar and user code. The preview
 * states who recommended whom, and the bubble shows the name and avatar with padding that depends
 * on direction. Tapping the card opens the user profile.
 */
package com.bravivio.base.easemob.render;

import android.view.View;
import android.widget.LinearLayout;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EUserEntity;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

public class BravivioUserCardMessageRender extends BravivioBaseMessageRender{
    /**
     * The preview is worded by direction: sent cards say you recommended the user to the other
     * side, received ones say the other side recommended them.
     */
    @Override
    public CharSequence onMessageTipRender(String action, EMMessage message) {
        if (action.equalsIgnoreCase("CHAT_ACTION_USER_CARD")) {
            EUserEntity userEntity = EUserEntity.objectFromData(((EMTextMessageBody) message.getBody()).getMessage());
            if (message.direct() == EMMessage.Direct.SEND) {
                return "[你向对方推荐了"+ userEntity.getUserNickName() +"]";
            }
            return "[对方推荐了"+ userEntity.getUserNickName() +"]";
        }
        // Other actions keep the base class preview.
        return super.onMessageTipRender(action, message);
    }

    @Override
    public boolean onChatShow(String action, EMMessage message) {
        return action.equalsIgnoreCase("CHAT_ACTION_USER_CARD");
    }

    @Override
    public int getChatLayout(String action, EMMessage message) {
        return R.layout.android_base_easemob_message_user_card;
    }

    @Override
    public void onChatRender(String action, final EMMessage message, BravivioViewHolder holder, BravivioBaseChatAction chatAction) {
        final EUserEntity userEntity = EUserEntity.objectFromData(((EMTextMessageBody) message.getBody()).getMessage());
        holder.setTextView(R.id.android_base_tvName,userEntity.getUserNickName());
        holder.displayImage(R.id.android_base_imgUserHead,userEntity.getUserHeadImgUrl());
        LinearLayout llTop = holder.getView(R.id.llTop);
        LinearLayout llBottom = holder.getView(R.id.llBottom);
        // Sent cards put the wider 20dp padding on the right, received ones on the left, matching
        // the red-packet bubble.
        if (message.direct() == EMMessage.Direct.SEND) {
            llTop.setPadding(DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(20), DensityUtils.dip2px(10));
            llBottom.setPadding(DensityUtils.dip2px(10), DensityUtils.dip2px(5), DensityUtils.dip2px(20), DensityUtils.dip2px(5));
        } else {
            llTop.setPadding(DensityUtils.dip2px(20), DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(10));
            llBottom.setPadding(DensityUtils.dip2px(20), DensityUtils.dip2px(5), DensityUtils.dip2px(10), DensityUtils.dip2px(5));
        }
        holder.onClick(R.id.llTop, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the card's user code together with the message's recipient id to the
                // profile screen.
                AIntent.startUserInfo(v.getContext(),userEntity.getUserCode(), (message.getTo()));
            }
        });
        // Long-pressing either half opens this message's menu; when chatAction is null no menu is
        // bound.
        if (chatAction!=null){
            chatAction.getLongClickMenu(message.getMsgId()).bindLongClick(llTop, llBottom);
        }
    }
}
