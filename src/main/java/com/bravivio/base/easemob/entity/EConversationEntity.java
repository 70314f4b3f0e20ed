/*
 * One row of a conversation list: the chat target, last message text and time, unread count, and
 * group and received flags. The unread count is read live from the Hyphenate chat manager whenever
 * it holds a conversation under conversationId, and the stored field is only the fallback. Pinning
 * is encoded as a "TOP" prefix in extField. Two getters, for the message text and for extField,
 * replace missing values and write the replacement back. The static getConversionId derives the id
 * a message belongs to.
 */
package com.bravivio.base.easemob.entity;

import com.bravivio.base.easemob.EMessage;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class EConversationEntity implements Serializable {

    private ETargetEntity target;
    /**
     * A CharSequence rather than a String, so styled text such as spans can be kept.
     */
    private CharSequence lastMessage;
    private int unreadCount;
    private String lastDateTime;
    private String conversationId;
    private long lastTime;
    private String extField;
    private boolean group;
    private boolean receive;


    public ETargetEntity getTarget() {
        return target;
    }

    public void setTarget(ETargetEntity target) {
        this.target = target;
    }

    /**
     * Lazily stores the placeholder, so after the first read the field is no longer empty.
     */
    public CharSequence getLastMessage() {
        if (StringUtils.isEmpty(lastMessage)) {
            lastMessage = "暂无消息";
        }
        return lastMessage;
    }

    public void setLastMessage(CharSequence lastMessage) {
        this.lastMessage = lastMessage;
    }

    public int getUnreadCount() {
        // Queried on every call; the SDK count wins, and unreadCount is returned only when the SDK
        // has no conversation under that id.
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(conversationId);
        if (conversation != null) {
            return conversation.getUnreadMsgCount();
        }
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getLastDateTime() {
        return lastDateTime;
    }

    public void setLastDateTime(String lastDateTime) {
        this.lastDateTime = lastDateTime;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public String getExtField() {
        // Normalises null to "" and keeps it, so callers never see null here.
        if (extField == null)
            extField = "";
        return extField;
    }

    public void setExtField(String extField) {
        this.extField = extField;
    }

    public boolean isTop() {
        // True for values such as "TOP" or "TOP1"; false for "" or "xTOP".
        return StringUtils.isNotEmpty(getExtField()) && this.getExtField().startsWith("TOP");
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public boolean isReceive() {
        return receive;
    }

    public void setReceive(boolean receive) {
        this.receive = receive;
    }

    /**
     * Group and chat-room messages are addressed to the group, so getTo is the conversation id.
     * For one-to-one chats the id comes from EMessage.getMsgUserName.
     */
    public static String getConversionId(EMMessage message) {
        if (message.getChatType() == EMMessage.ChatType.GroupChat || message.getChatType() == EMMessage.ChatType.ChatRoom) {
            return message.getTo();
        } else {
            return EMessage.getMsgUserName(message);
        }
    }


}
