package com.bravivio.base.easemob.listener;

import com.bravivio.base.easemob.entity.EConversationEntity;

/**
 * 会话列表的回调
 */
public interface OnBravivioConversationListener {

    /**
     * @return true 表示已处理，不再打开聊天界面
     */
    boolean onConversationClick(EConversationEntity conversationEntity);

    /**
     * 未读消息总数变化
     */
    void onUnreadChange(int unreadCount);
}
