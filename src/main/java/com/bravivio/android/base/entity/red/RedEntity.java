/*
 * Serializable red-packet data that travels as chat message content in Gson JSON form.
 * objectFromData rebuilds it, matching JSON keys to field names.
 */
package com.bravivio.android.base.entity.red;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 红包。作为聊天消息内容时以 Gson 的 JSON 形式收发：
 * {"redId":1,"redTitle":"…","userCode":"…","userNickName":"…","takeUserNickName":"…"}
 */
public class RedEntity implements Serializable {

    /**
     * Stays 0 when the JSON has no redId key.
     */
    private int redId;                  // 红包ID
    private String redTitle;            // 红包标题（祝福语）
    private String userCode;            // 发红包的用户代码
    private String userNickName;        // 发红包的用户昵称
    private String takeUserNickName;    // 领取红包的用户昵称

    /**
     * 由消息内容（JSON）还原红包
     */
    public static RedEntity objectFromData(String str) {
        // A new Gson is made per call. A null or empty string gives null, keys missing from the
        // JSON leave their fields at defaults, and malformed JSON throws JsonSyntaxException.
        return new Gson().fromJson(str, RedEntity.class);
    }

    public int getRedId() {
        return redId;
    }

    public void setRedId(int redId) {
        this.redId = redId;
    }

    public String getRedTitle() {
        return redTitle;
    }

    public void setRedTitle(String redTitle) {
        this.redTitle = redTitle;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getUserNickName() {
        return userNickName;
    }

    public void setUserNickName(String userNickName) {
        this.userNickName = userNickName;
    }

    public String getTakeUserNickName() {
        return takeUserNickName;
    }

    public void setTakeUserNickName(String takeUserNickName) {
        this.takeUserNickName = takeUserNickName;
    }
}
