/*
 * Wraps a list of received EMMessage objects in one event object, so each subscriber gets the
 * whole batch in a single delivery.
 */
package com.bravivio.base.easemob.entity;

import com.hyphenate.chat.EMMessage;

import java.util.List;

/**
 * 收到新消息的事件（EventBus），由 EConfig 在收到消息时发出，聊天列表视图接收
 */
public class EData {

    private List<EMMessage> messages;

    public EData(List<EMMessage> messages) {
        this.messages = messages;
    }

    public List<EMMessage> getMessages() {
        return messages;
    }
}
