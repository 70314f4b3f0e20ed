/*
 * Reads a message snapshot from JSON into plain fields and rebuilds a send-style EMMessage from
 * it. objectFromData fills the enums and the body and ext maps; toEMMessage picks a create call by
 * type, restores file-body fields, overwrites identity and routing fields, then replays ext as
 * attributes. checkEMMessageBody reuses toEMMessage and returns only the body. The stored fields
 * are written after the body exists, so the defaults chosen by the create calls survive only where
 * a stored value is missing.
 */
package com.bravivio.base.easemob.entity.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMessageBody;
import com.hyphenate.chat.EMVideoMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.chat.adapter.message.EMAImageMessageBody;
import com.hyphenate.chat.adapter.message.EMAVoiceMessageBody;

import java.util.Map;

/**
 * messageEntity：fastjson 对 EMMessage 的序列化（JSON.toJSONString(message)）读回的实体，
 * 字段名与 EMMessage 的 bean 属性一致（msgId, msgTime, from, to, type, chatType, direct, status, body, ext）。
 * 本身再用 fastjson 序列化后作为收藏数据保存，toEMMessage() 据此重建一条等价的消息。
 */
public class EMessageEntity {
    private String msgId;
    private long msgTime;
    private String from;
    private String to;
    /**
     * Must be set before toEMMessage is called: a switch on a null enum throws
     * NullPointerException.
     */
    private EMMessage.Type type;
    private EMMessage.ChatType chatType;
    private EMMessage.Direct direct;
    private EMMessage.Status status;
    /**
     * 消息体的字段（随 type 不同：message / fileName, localUrl, remoteUrl, secret, thumbnail…, length, duration … / latitude, longitude, address / action）
     */
    private Map<String, Object> body;
    /**
     * toEMMessage keeps only Boolean, Integer and Long values typed; every other non-null value
     * becomes a string attribute.
     */
    private Map<String, Object> ext;

    /**
     * fastjson 解析（body、ext 保持原字段顺序）；null 或空字符串返回 null
     */
    public static EMessageEntity objectFromData(String str) {
        // Feature.OrderedField makes fastjson build ordered maps, so ext attributes are replayed
        // in the order they appear in the JSON.
        return JSON.parseObject(str, EMessageEntity.class, Feature.OrderedField);
    }

    /**
     * 按 type 重建的消息体（IMAGE / VIDEO / VOICE 等，调用方按类型强转）
     */
    public EMMessageBody checkEMMessageBody() {
        // A whole message is rebuilt on every call, so each call returns a new body object.
        return toEMMessage().getBody();
    }

    /**
     * 重建一条等价的 EMMessage：消息体、id、收发方、会话类型、方向、时间、状态与全部扩展属性
     */
    public EMMessage toEMMessage() {
        // A missing body becomes an empty JSONObject, so the reads below give null for strings, 0
        // for numbers and false for booleans instead of failing.
        JSONObject data = body == null ? new JSONObject() : new JSONObject(body);
        // Read once up front because the image, voice, video and file branches all start from the
        // local path.
        String localUrl = data.getString("localUrl");
        EMMessage message;
        switch (type) {
            case TXT:
                message = EMMessage.createTxtSendMessage(data.getString("message"), to);
                break;
            case IMAGE:
                // The image body is built from local image and local thumbnail paths; thumbnail
                // URL, thumbnail secret and the original-image flag are then copied from the
                // stored body.
                EMImageMessageBody imageBody = new EMImageMessageBody(new EMAImageMessageBody(localUrl, data.getString("thumbnailLocalPath")));
                imageBody.setThumbnailUrl(data.getString("thumbnailUrl"));
                imageBody.setThumbnailSecret(data.getString("thumbnailSecret"));
                imageBody.setSendOriginalImage(data.getBooleanValue("sendOriginalImage"));
                message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
                message.addBody(imageBody);
                break;
            case VOICE:
                // createSendMessage returns a VOICE message with no body, so one is added by hand
                // with the stored length; a missing length becomes 0.
                message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
                message.addBody(new EMVoiceMessageBody(new EMAVoiceMessageBody(localUrl, data.getIntValue("length"))));
                break;
            case VIDEO:
                // Example: body {localUrl: a.mp4, localThumb: t.jpg, duration: 12} gives a video
                // message with those paths and duration 12; the body is then cast back to set
                // thumbnail URL and secret.
                message = EMMessage.createVideoSendMessage(localUrl, data.getString("localThumb"), data.getIntValue("duration"), to);
                EMVideoMessageBody videoBody = (EMVideoMessageBody) message.getBody();
                videoBody.setThumbnailUrl(data.getString("thumbnailUrl"));
                videoBody.setThumbnailSecret(data.getString("thumbnailSecret"));
                break;
            case FILE:
                message = EMMessage.createFileSendMessage(localUrl, to);
                break;
            case LOCATION:
                // Missing coordinates read as 0.0 and a missing address as null.
                message = EMMessage.createLocationSendMessage(data.getDoubleValue("latitude"), data.getDoubleValue("longitude"), data.getString("address"), to);
                break;
            default:
                // Every type without its own case, CMD included, is rebuilt as a command message
                // whose action comes from the stored body.
                message = EMMessage.createSendMessage(EMMessage.Type.CMD);
                message.addBody(new EMCmdMessageBody(data.getString("action")));
                break;
        }
        // Runs on whatever body the branch produced whenever it is a file body, so file name,
        // remote URL and secret are restored in one place for all file-based types.
        if (message.getBody() instanceof EMFileMessageBody) {
            EMFileMessageBody fileBody = (EMFileMessageBody) message.getBody();
            fileBody.setFileName(data.getString("fileName"));
            fileBody.setRemoteUrl(data.getString("remoteUrl"));
            fileBody.setSecret(data.getString("secret"));
        }
        // These overwrite what the create call set; to is set again because the IMAGE, VOICE and
        // command branches never received it.
        message.setMsgId(msgId);
        message.setMsgTime(msgTime);
        message.setFrom(from);
        message.setTo(to);
        // Null enums are skipped so the create call's values stay; a stored RECEIVE direction
        // turns the rebuilt message back into a received one.
        if (chatType != null) {
            message.setChatType(chatType);
        }
        if (direct != null) {
            message.setDirection(direct);
        }
        if (status != null) {
            message.setStatus(status);
        }
        if (ext != null) {
            for (Map.Entry<String, Object> entry : ext.entrySet()) {
                Object value = entry.getValue();
                // Example: ext {a: true, n: 7, big: 5000000000, d: 2.5} sets a as boolean, n as
                // int, big as long (fastjson reads it as Long because it exceeds int range) and d
                // as the string "2.5".
                if (value instanceof Boolean) {
                    message.setAttribute(entry.getKey(), (Boolean) value);
                } else if (value instanceof Integer) {
                    message.setAttribute(entry.getKey(), (Integer) value);
                } else if (value instanceof Long) {
                    message.setAttribute(entry.getKey(), (Long) value);
                } else if (value != null) {
                    message.setAttribute(entry.getKey(), value.toString());
                }
            }
        }
        return message;
    }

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

    public EMMessage.Type getType() {
        return type;
    }

    public void setType(EMMessage.Type type) {
        this.type = type;
    }

    public EMMessage.ChatType getChatType() {
        return chatType;
    }

    public void setChatType(EMMessage.ChatType chatType) {
        this.chatType = chatType;
    }

    public EMMessage.Direct getDirect() {
        return direct;
    }

    public void setDirect(EMMessage.Direct direct) {
        this.direct = direct;
    }

    public EMMessage.Status getStatus() {
        return status;
    }

    public void setStatus(EMMessage.Status status) {
        this.status = status;
    }

    public Map<String, Object> getBody() {
        return body;
    }

    public void setBody(Map<String, Object> body) {
        this.body = body;
    }

    public Map<String, Object> getExt() {
        return ext;
    }

    public void setExt(Map<String, Object> ext) {
        this.ext = ext;
    }
}
