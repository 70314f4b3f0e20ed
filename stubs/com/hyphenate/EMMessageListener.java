// Stand-in for the Hyphenate (Easemob) IM SDK, written from this project's callers (not the vendor's code).
package com.hyphenate;

import com.hyphenate.chat.EMMessage;

import java.util.List;

/**
 * 收到消息的监听（EMChatManager.addMessageListener 注册），在投递消息的线程上回调。
 */
public interface EMMessageListener {

    /**
     * 收到普通消息（已存入各自的会话）
     */
    void onMessageReceived(List<EMMessage> messages);

    /**
     * 收到 CMD 透传消息（不入库）
     */
    void onCmdMessageReceived(List<EMMessage> messages);
}
