/*
 * Holds one event record as delivered in JSON, with Gson filling the private fields by matching
 * JSON keys to field names. Two static factories turn a JSON object string into one instance or a
 * JSON array string into a list. The remaining methods are plain getters and setters with no
 * checks or conversions.
 */
package com.bravivio.fengqiao.entity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class EventEntity {

    /**
     * WorkEventRender prints one star per unit of this value, and Gson leaves it at 0 when the key
     * is absent, as it does for the other int fields.
     */
    private int eventLevel;//事件的危险或重要程度
    private int eventState;//事件状态
    private String eventName;//事件名称
    private int eventId;//事件Id
    private String eventInfo;//事件摘要
    private String eventDateTime;//当前记录时间
    private String eventFirstTime;//事件首发时间
    private String eventSource;//事件来源
    private String userCode;//用户代码
    private String eventStateStr;//事件状态描述
    private String eventSourceUrl;//事件原始链接
    private String benchCode;//事件来自的工作群代码

    /**
     * A new Gson is built on every call. Gson returns null for empty input and throws
     * JsonSyntaxException on malformed JSON, so callers get either outcome unchanged.
     */
    public static EventEntity objectFromData(String str) {
        return new Gson().fromJson(str, EventEntity.class);
    }

    public static List<EventEntity> arrayEventEntityFromData(String str) {
        // The anonymous TypeToken subclass keeps the generic type ArrayList<EventEntity>, which a
        // Class literal cannot carry. Without it, Gson would fill the list with maps instead of
        // EventEntity objects.
        Type listType = new TypeToken<ArrayList<EventEntity>>() {
        }.getType();
        return new Gson().fromJson(str, listType);
    }

    public int getEventLevel() {
        return eventLevel;
    }

    public void setEventLevel(int eventLevel) {
        this.eventLevel = eventLevel;
    }

    public int getEventState() {
        return eventState;
    }

    public void setEventState(int eventState) {
        this.eventState = eventState;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public String getEventInfo() {
        return eventInfo;
    }

    public void setEventInfo(String eventInfo) {
        this.eventInfo = eventInfo;
    }

    public String getEventDateTime() {
        return eventDateTime;
    }

    public void setEventDateTime(String eventDateTime) {
        this.eventDateTime = eventDateTime;
    }

    public String getEventFirstTime() {
        return eventFirstTime;
    }

    public void setEventFirstTime(String eventFirstTime) {
        this.eventFirstTime = eventFirstTime;
    }

    public String getEventSource() {
        return eventSource;
    }

    public void setEventSource(String eventSource) {
        this.eventSource = eventSource;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getEventStateStr() {
        return eventStateStr;
    }

    public void setEventStateStr(String eventStateStr) {
        this.eventStateStr = eventStateStr;
    }

    public String getEventSourceUrl() {
        return eventSourceUrl;
    }

    public void setEventSourceUrl(String eventSourceUrl) {
        this.eventSourceUrl = eventSourceUrl;
    }

    public String getBenchCode() {
        return benchCode;
    }

    public void setBenchCode(String benchCode) {
        this.benchCode = benchCode;
    }
}
