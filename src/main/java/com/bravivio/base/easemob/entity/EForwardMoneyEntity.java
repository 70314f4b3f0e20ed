/*
 * A record of a money forward between two users, built from server JSON with Gson. It holds the
 * amount, an order code, a state, detail text, creation and update times, and both users' numeric
 * ids and string codes. The two static factories parse one object or a list. All other members are
 * plain accessors, and being Serializable the record can be placed in an Intent or Bundle extra.
 */
package com.bravivio.base.easemob.entity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class EForwardMoneyEntity implements Serializable {


    /**
     * forwardId, userId and targetUserId stay 0 when the JSON lacks them.
     */
    private int forwardId;
    private String orderCode;
    private int userId;
    private int targetUserId;
    private String forwardDetails;
    /**
     * Stored as a double exactly as parsed; no rounding or currency handling happens here.
     */
    private double forwardMoney;
    /**
     * A raw state number that this class does not interpret.
     */
    private int forwardState;
    /**
     * Both times stay strings as received and are never parsed here.
     */
    private String forwardUpdateTime;
    private String forwardDateTime;
    /**
     * Hyphenate-style string codes, held alongside the numeric ids; nothing links the two pairs.
     */
    private String userCode;
    private String targetUserCode;

    /**
     * Keys are matched to field names exactly; absent keys leave 0 or null, and empty input gives
     * null.
     */
    public static EForwardMoneyEntity objectFromData(String str) {
        return new Gson().fromJson(str, EForwardMoneyEntity.class);
    }

    public static List<EForwardMoneyEntity> arrayEForwardMoneyEntityFromData(String str) {
        // The anonymous TypeToken subclass keeps the generic type, so the items become
        // EForwardMoneyEntity rather than maps.
        Type listType = new TypeToken<ArrayList<EForwardMoneyEntity>>() {
        }.getType();
        return new Gson().fromJson(str, listType);
    }

    public int getForwardId() {
        return forwardId;
    }

    public void setForwardId(int forwardId) {
        this.forwardId = forwardId;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getTargetUserId() {
        return targetUserId;
    }

    public void setTargetUserId(int targetUserId) {
        this.targetUserId = targetUserId;
    }

    public String getForwardDetails() {
        return forwardDetails;
    }

    public void setForwardDetails(String forwardDetails) {
        this.forwardDetails = forwardDetails;
    }

    public double getForwardMoney() {
        return forwardMoney;
    }

    public void setForwardMoney(double forwardMoney) {
        this.forwardMoney = forwardMoney;
    }

    public int getForwardState() {
        return forwardState;
    }

    public void setForwardState(int forwardState) {
        this.forwardState = forwardState;
    }

    public String getForwardUpdateTime() {
        return forwardUpdateTime;
    }

    public void setForwardUpdateTime(String forwardUpdateTime) {
        this.forwardUpdateTime = forwardUpdateTime;
    }

    public String getForwardDateTime() {
        return forwardDateTime;
    }

    public void setForwardDateTime(String forwardDateTime) {
        this.forwardDateTime = forwardDateTime;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getTargetUserCode() {
        return targetUserCode;
    }

    public void setTargetUserCode(String targetUserCode) {
        this.targetUserCode = targetUserCode;
    }
}
