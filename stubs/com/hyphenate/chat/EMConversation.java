// Stand-in for the Hyphenate (Easemob) IM SDK, written from this project's callers (not the vendor's code).
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个会话（单聊对方 / 群 / 聊天室）在内存中的消息：按消息时间升序保存，同一 msgId 只存一条。
 * 未读数 = 未读标记仍在的消息数。扩展字段 extField（如置顶标记 "TOP..."）默认 ""。
 */
public class EMConversation {

    public enum EMConversationType {
        Chat, GroupChat, ChatRoom
    }

    private final EMConversationType type;
    private final List<EMMessage> messages = new ArrayList<>();
    private String extField = "";

    EMConversation(EMConversationType type) {
        this.type = type;
    }

    /**
     * 消息的会话类型由其聊天类型决定
     */
    public static EMConversationType msgType2ConversationType(String msgId, EMMessage.ChatType chatType) {
        if (chatType == EMMessage.ChatType.GroupChat) {
            return EMConversationType.GroupChat;
        } else if (chatType == EMMessage.ChatType.ChatRoom) {
            return EMConversationType.ChatRoom;
        }
        return EMConversationType.Chat;
    }

    public EMConversationType getType() {
        return type;
    }

    public synchronized int getUnreadMsgCount() {
        int count = 0;
        for (EMMessage message : messages) {
            if (message.unread) {
                count++;
            }
        }
        return count;
    }

    public synchronized void markAllMessagesAsRead() {
        for (EMMessage message : messages) {
            message.unread = false;
        }
    }

    /**
     * 分页历史：startMsgId 为空时取最新的 pageSize 条，否则取 startMsgId 之前（更早）的 pageSize 条；
     * 按时间升序返回新的列表。startMsgId 不在本会话时返回空列表。
     */
    public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        // Only the in-memory list is read, so history is gone when the process ends; the Hyphenate
        // SDK reads this history from its local database.
        int end = messages.size();
        if (startMsgId != null && !startMsgId.isEmpty()) {
            end = indexOf(startMsgId);
            if (end < 0) {
                return new ArrayList<>();
            }
        }
        int start = Math.max(0, end - pageSize);
        return new ArrayList<>(messages.subList(start, end));
    }

    /**
     * 按 id 取消息，没有时返回 null；markAsRead 为 true 时同时清除它的未读标记
     */
    public synchronized EMMessage getMessage(String msgId, boolean markAsRead) {
        int index = indexOf(msgId);
        if (index < 0) {
            return null;
        }
        EMMessage message = messages.get(index);
        if (markAsRead) {
            message.unread = false;
        }
        return message;
    }

    public synchronized void removeMessage(String msgId) {
        int index = indexOf(msgId);
        if (index >= 0) {
            messages.remove(index);
        }
    }

    public synchronized void clearAllMessages() {
        messages.clear();
    }

    /**
     * 最新一条消息，没有消息时为 null
     */
    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public synchronized String getExtField() {
        return extField;
    }

    public synchronized void setExtField(String extField) {
        this.extField = extField == null ? "" : extField;
    }

    /**
     * 存入消息：同 id 的旧消息被替换，按消息时间插入（时间相同的排在后面）
     */
    synchronized void addMessage(EMMessage message) {
        removeMessage(message.getMsgId());
        int index = messages.size();
        while (index > 0 && messages.get(index - 1).getMsgTime() > message.getMsgTime()) {
            index--;
        }
        messages.add(index, message);
    }

    synchronized boolean contains(String msgId) {
        return indexOf(msgId) >= 0;
    }

    private int indexOf(String msgId) {
        for (int i = 0; i < messages.size(); i++) {
            String id = messages.get(i).getMsgId();
            if (id != null && id.equals(msgId)) {
                return i;
            }
        }
        return -1;
    }
}
