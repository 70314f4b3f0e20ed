// Stand-in for the Hyphenate (Easemob) IM SDK, written from this project's callers (not the vendor's code).
package com.hyphenate.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONType;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.adapter.message.EMAImageMessageBody;
import com.hyphenate.chat.adapter.message.EMAVideoMessageBody;
import com.hyphenate.chat.adapter.message.EMAVoiceMessageBody;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 一条 IM 消息：id、发送方、接收方、会话类型、方向、时间、状态、消息体与扩展属性。
 * <p>
 * 公开的 getXxx() 就是 fastjson 的 bean 视图（JSON.toJSONString(message) 输出
 * body, chatType, direct, ext, from, msgId, msgTime, status, to, type, userName），
 * 其中 getDirect()/getStatus()/getExt() 只为此而设，代码里用 direct()/status()/ext()；
 * Parcelable 自带的 getStability() 不属于消息数据，从 JSON 中排除。
 * Parcelable：写入全部数据，读回得到一条等价的新消息（发送回调不随之传递）。
 */
@JSONType(ignores = "stability")
public class EMMessage implements Parcelable {

    public enum Type {
        TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD
    }

    public enum Direct {
        SEND, RECEIVE
    }

    public enum ChatType {
        Chat, GroupChat, ChatRoom
    }

    public enum Status {
        CREATE, INPROGRESS, SUCCESS, FAIL
    }

    private static final AtomicLong ID = new AtomicLong(System.currentTimeMillis() * 1000);

    private String msgId;
    private long msgTime;
    private String from;
    private String to;
    private Type type;
    private ChatType chatType = ChatType.Chat;
    private Direct direct;
    private Status status = Status.CREATE;
    private EMMessageBody body;
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    /**
     * 未读标记（收到的消息为 true，由会话统计未读数）
     */
    boolean unread;
    /**
     * 发送结果回调（EMChatManager.sendMessage 调用）
     */
    EMCallBack messageStatusCallback;

    private EMMessage(Type type, Direct direct) {
        this.type = type;
        this.direct = direct;
        this.msgId = String.valueOf(ID.incrementAndGet());
        this.msgTime = System.currentTimeMillis();
    }

    // ------------------------------------------------------------------ 创建消息

    /**
     * 创建一条待发送的消息（发送方为当前登录用户），消息体与接收方由调用者设置
     */
    public static EMMessage createSendMessage(Type type) {
        EMMessage message = new EMMessage(type, Direct.SEND);
        message.from = EMClient.getInstance().getCurrentUser();
        return message;
    }

    /**
     * 创建一条收到的消息（发送方、接收方用 setFrom/setTo 设置），交给 EMChatManager.receiveMessage 投递
     */
    public static EMMessage createReceiveMessage(Type type) {
        return new EMMessage(type, Direct.RECEIVE);
    }

    public static EMMessage createTxtSendMessage(String content, String to) {
        return createSendMessage(Type.TXT, new EMTextMessageBody(content), to);
    }

    public static EMMessage createImageSendMessage(String filePath, boolean sendOriginalImage, String to) {
        EMImageMessageBody body = new EMImageMessageBody(new EMAImageMessageBody(filePath, filePath));
        body.setSendOriginalImage(sendOriginalImage);
        return createSendMessage(Type.IMAGE, body, to);
    }

    public static EMMessage createVoiceSendMessage(String filePath, int timeLength, String to) {
        return createSendMessage(Type.VOICE, new EMVoiceMessageBody(new EMAVoiceMessageBody(filePath, timeLength)), to);
    }

    public static EMMessage createVideoSendMessage(String videoFilePath, String thumbPath, int timeLength, String to) {
        return createSendMessage(Type.VIDEO, new EMVideoMessageBody(new EMAVideoMessageBody(videoFilePath, thumbPath), timeLength), to);
    }

    public static EMMessage createFileSendMessage(String filePath, String to) {
        return createSendMessage(Type.FILE, new EMFileMessageBody(filePath), to);
    }

    public static EMMessage createLocationSendMessage(double latitude, double longitude, String address, String to) {
        return createSendMessage(Type.LOCATION, new EMLocationMessageBody(latitude, longitude, address), to);
    }

    private static EMMessage createSendMessage(Type type, EMMessageBody body, String to) {
        EMMessage message = createSendMessage(type);
        message.body = body;
        message.to = to;
        return message;
    }

    // ------------------------------------------------------------------ 扩展属性

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public void setAttribute(String key, boolean value) {
        attributes.put(key, value);
    }

    public void setAttribute(String key, int value) {
        attributes.put(key, value);
    }

    public void setAttribute(String key, long value) {
        attributes.put(key, value);
    }

    /**
     * 非字符串的值转为字符串返回；没有该属性时返回 defaultValue
     */
    public String getStringAttribute(String key, String defaultValue) {
        Object value = attributes.get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    /**
     * 没有该属性或不是数字时返回 defaultValue
     */
    public int getIntAttribute(String key, int defaultValue) {
        Object value = attributes.get(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    /**
     * 没有该属性或不是布尔值时返回 defaultValue
     */
    public boolean getBooleanAttribute(String key, boolean defaultValue) {
        Object value = attributes.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /**
     * 全部扩展属性（副本）
     */
    public Map<String, Object> ext() {
        return new LinkedHashMap<>(attributes);
    }

    /**
     * fastjson bean 视图："ext"
     */
    public Map<String, Object> getExt() {
        return ext();
    }

    // ------------------------------------------------------------------ 标识与地址

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    /**
     * 会话对方（即会话 id）：单聊收到的消息是发送方，其余（发出的消息、群聊、聊天室）是接收方 to
     */
    public String getUserName() {
        if (chatType == ChatType.Chat && direct == Direct.RECEIVE) {
            return from;
        }
        return to;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public Direct direct() {
        return direct;
    }

    /**
     * fastjson bean 视图："direct"
     */
    public Direct getDirect() {
        return direct;
    }

    public void setDirection(Direct direct) {
        this.direct = direct;
    }

    public Status status() {
        return status;
    }

    /**
     * fastjson bean 视图："status"
     */
    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    // ------------------------------------------------------------------ 类型与消息体

    public Type getType() {
        return type;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public void addBody(EMMessageBody body) {
        this.body = body;
    }

    public void setMessageStatusCallback(EMCallBack callback) {
        this.messageStatusCallback = callback;
    }

    // ------------------------------------------------------------------ Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(msgId);
        out.writeLong(msgTime);
        out.writeString(from);
        out.writeString(to);
        out.writeString(type == null ? null : type.name());
        out.writeString(chatType == null ? null : chatType.name());
        out.writeString(direct == null ? null : direct.name());
        out.writeString(status == null ? null : status.name());
        out.writeInt(unread ? 1 : 0);
        out.writeInt(attributes.size());
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            out.writeString(entry.getKey());
            out.writeValue(entry.getValue());
        }
        out.writeInt(body == null ? 0 : 1);
        if (body != null) {
            body.writeTo(out);
        }
    }

    private EMMessage(Parcel in) {
        msgId = in.readString();
        msgTime = in.readLong();
        from = in.readString();
        to = in.readString();
        String name = in.readString();
        type = name == null ? null : Type.valueOf(name);
        name = in.readString();
        chatType = name == null ? null : ChatType.valueOf(name);
        name = in.readString();
        direct = name == null ? null : Direct.valueOf(name);
        name = in.readString();
        status = name == null ? null : Status.valueOf(name);
        unread = in.readInt() != 0;
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            attributes.put(key, in.readValue(EMMessage.class.getClassLoader()));
        }
        if (in.readInt() != 0) {
            body = readBody(type, in);
        }
    }

    private static EMMessageBody readBody(Type type, Parcel in) {
        switch (type) {
            case TXT:
                return new EMTextMessageBody(in);
            case IMAGE:
                return new EMImageMessageBody(in);
            case VIDEO:
                return new EMVideoMessageBody(in);
            case LOCATION:
                return new EMLocationMessageBody(in);
            case VOICE:
                return new EMVoiceMessageBody(in);
            case FILE:
                return new EMFileMessageBody(in);
            default:
                return new EMCmdMessageBody(in);
        }
    }

    public static final Creator<EMMessage> CREATOR = new Creator<EMMessage>() {
        @Override
        public EMMessage createFromParcel(Parcel in) {
            return new EMMessage(in);
        }

        @Override
        public EMMessage[] newArray(int size) {
            return new EMMessage[size];
        }
    };
}
