// Stand-in for the Hyphenate (Easemob) IM SDK, written from this project's callers (not the vendor's code).
package com.hyphenate.chat;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 聊天管理：会话与消息保存在本进程内存中（每个登录用户一份）。
 * 消息所属的会话 id = EMMessage.getUserName()：发出的消息是接收方 to；收到的单聊消息是发送方，群聊/聊天室是 to。
 * receiveMessage 是唯一的收消息入口，扮演 IM 服务端的角色。
 */
public class EMChatManager {

    /**
     * onError 的错误码：附件上传失败
     */
    private static final int UPLOAD_FAILED = 602;

    /**
     * 登录用户 → (会话 id → 会话)
     */
    private final Map<String, Map<String, EMConversation>> stores = new HashMap<>();
    private final List<EMMessageListener> messageListeners = new CopyOnWriteArrayList<>();

    EMChatManager() {
    }

    /**
     * 会话不存在时返回 null
     */
    public synchronized EMConversation getConversation(String id) {
        return id == null ? null : store().get(id);
    }

    /**
     * 当前用户的全部会话（副本）
     */
    public synchronized Map<String, EMConversation> getAllConversations() {
        return new LinkedHashMap<>(store());
    }

    /**
     * 删除会话及其消息（消息只保存在会话里，deleteMessages 两种取值效果相同）；会话存在时返回 true
     */
    public synchronized boolean deleteConversation(String id, boolean deleteMessages) {
        return store().remove(id) != null;
    }

    /**
     * 把消息存入它的会话（不发送），会话不存在时创建
     */
    public synchronized void saveMessage(EMMessage message) {
        EMConversation conversation = conversationOf(message);
        if (conversation != null) {
            conversation.addMessage(message);
        }
    }

    /**
     * 用这条消息替换会话里同 id 的消息；找到并更新时返回 true
     */
    public synchronized boolean updateMessage(EMMessage message) {
        for (EMConversation conversation : store().values()) {
            if (conversation.contains(message.getMsgId())) {
                conversation.addMessage(message);
                return true;
            }
        }
        return false;
    }

    /**
     * 发送消息：非 CMD 消息存入其会话（会话 id 为 to），发出后状态置为 SUCCESS，回调 setMessageStatusCallback
     * 设置的 onSuccess。带本地文件的消息体（文件、图片、语音、视频）先把文件（视频还有缩略图）上传到 IM 文件服务
     * （ERequestHelper.uploadFile），远程地址改为 ERequestHelper.mainUrl + 返回的 filePath（图片的缩略图地址同原图），
     * 上传期间状态为 INPROGRESS，上传的回答到来后（主线程）才回调；上传失败时状态为 FAIL，回调 onError。
     * 其他消息在当前线程回调。
     */
    public void sendMessage(final EMMessage message) {
        synchronized (this) {
            message.setDirection(EMMessage.Direct.SEND);
            message.setStatus(EMMessage.Status.INPROGRESS);
            if (message.getType() != EMMessage.Type.CMD) {
                saveMessage(message);
            }
        }
        // Messages without a readable local file finish here at once, on the calling thread, with
        // no network step; the Hyphenate SDK sends every message asynchronously through its own
        // server and calls the status callback later from its own thread.
        if (!(message.getBody() instanceof EMFileMessageBody)
                || !new File(((EMFileMessageBody) message.getBody()).getLocalUrl()).isFile()) {
            sent(message, null);
            return;
        }
        final EMFileMessageBody body = (EMFileMessageBody) message.getBody();
        ERequestHelper.uploadFile(body.getLocalUrl(), new OKHttpUtils.HttpCallBack() {
            @Override
            public void onCallBack(boolean isSuccess, String msg, Object data) {
                if (!isSuccess) {
                    sent(message, msg);
                    return;
                }
                body.setRemoteUrl(uploadedUrl(data));
                if (body instanceof EMImageMessageBody) {
                    ((EMImageMessageBody) body).setThumbnailUrl(body.getRemoteUrl());
                }
                if (!(body instanceof EMVideoMessageBody) || !new File(((EMVideoMessageBody) body).getLocalThumb()).isFile()) {
                    sent(message, null);
                    return;
                }
                ERequestHelper.uploadFile(((EMVideoMessageBody) body).getLocalThumb(), new OKHttpUtils.HttpCallBack() {
                    @Override
                    public void onCallBack(boolean isSuccess, String msg, Object data) {
                        if (isSuccess) {
                            ((EMVideoMessageBody) body).setThumbnailUrl(uploadedUrl(data));
                        }
                        sent(message, isSuccess ? null : msg);
                    }
                });
            }
        });
    }

    private static String uploadedUrl(Object data) {
        return ERequestHelper.mainUrl + ((JSONObject) data).getString("filePath");
    }

    /**
     * 发送结束：error 为 null 时成功（SUCCESS + onSuccess），否则 FAIL + onError
     */
    private void sent(EMMessage message, String error) {
        message.setStatus(error == null ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL);
        EMCallBack callback = message.messageStatusCallback;
        if (callback == null) {
            return;
        }
        if (error == null) {
            callback.onSuccess();
        } else {
            callback.onError(UPLOAD_FAILED, error);
        }
    }

    /**
     * IM 服务端投递一条消息给当前用户（唯一的收消息入口）。普通消息：方向置为 RECEIVE、标为未读、存入其会话，
     * 然后回调 onMessageReceived；CMD 消息不入库，回调 onCmdMessageReceived。监听器在调用线程上回调。
     */
    public void receiveMessage(EMMessage message) {
        message.setDirection(EMMessage.Direct.RECEIVE);
        message.setStatus(EMMessage.Status.SUCCESS);
        List<EMMessage> messages = new ArrayList<>();
        messages.add(message);
        if (message.getType() == EMMessage.Type.CMD) {
            for (EMMessageListener listener : messageListeners) {
                listener.onCmdMessageReceived(messages);
            }
            return;
        }
        message.unread = true;
        saveMessage(message);
        for (EMMessageListener listener : messageListeners) {
            listener.onMessageReceived(messages);
        }
    }

    public void addMessageListener(EMMessageListener listener) {
        if (!messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    public void removeMessageListener(EMMessageListener listener) {
        messageListeners.remove(listener);
    }

    /**
     * 当前登录用户的会话表（未登录时用 "" 这一份）
     */
    private Map<String, EMConversation> store() {
        String user = EMClient.getInstance().getCurrentUser();
        String key = user == null ? "" : user;
        Map<String, EMConversation> store = stores.get(key);
        if (store == null) {
            store = new LinkedHashMap<>();
            stores.put(key, store);
        }
        return store;
    }

    /**
     * 消息所属的会话，不存在时按消息的聊天类型创建；会话 id 为空时返回 null
     */
    private EMConversation conversationOf(EMMessage message) {
        String id = message.getUserName();
        if (id == null) {
            return null;
        }
        EMConversation conversation = store().get(id);
        if (conversation == null) {
            conversation = new EMConversation(EMConversation.msgType2ConversationType(message.getMsgId(), message.getChatType()));
            store().put(id, conversation);
        }
        return conversation;
    }
}
