/*
 * Callback contract for chat events: one call delivers a batch of received SDK messages, the other
 * the target entity when a chat session starts.
 */
package com.bravivio.base.easemob.listener;

import com.bravivio.base.easemob.entity.ETargetEntity;
import com.hyphenate.chat.EMMessage;

import java.util.List;

public interface OnBravivioChatListener {

    /**
     * 当接受到消息时触发
     *
     * @param messages
     */
    void onReceiveMessage(List<EMMessage> messages);

    /**
     * 当开始会话时触发
     *
     * @param usersTarget
     */
    void onStartChat(ETargetEntity usersTarget);

}
