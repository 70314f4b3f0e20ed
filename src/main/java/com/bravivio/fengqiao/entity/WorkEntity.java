/*
 * Holds one work-group record with its name, area, location, member count and pending count,
 * filled from JSON by Gson through field-name matching. Static factories parse a single JSON
 * object or a JSON array string. The other methods are plain accessors with no validation.
 */
package com.bravivio.fengqiao.entity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class WorkEntity {

    private String benchDateTime;//记录时间（发布时间）
    private String userCode;//用户代码
    private int benchId;//工作群Id
    private String userDateTime;//加入时间或创建时间
    private String benchName;//名称
    private String benchArea;//工作范围
    private String benchHeadImg;//头像封面
    private String benchProvince;//所在省
    private String benchCity;//所在市
    private String benchInfo;//工作群摘要
    private String benchCode;//工作群代码
    /**
     * Like countWait below, this is an int that stays 0 when the JSON omits it, so 0 cannot tell
     * "none" apart from "not sent".
     */
    private int benchUserCount;//工作群人数
    private int countWait;//待处理数量

    /**
     * Creates a fresh Gson each time. Empty input yields null, and malformed JSON throws, with
     * nothing caught here.
     */
    public static WorkEntity objectFromData(String str) {
        return new Gson().fromJson(str, WorkEntity.class);
    }

    public static List<WorkEntity> arrayWorkEntityFromData(String str) {
        // The TypeToken subclass keeps the element type, so the result holds WorkEntity objects
        // rather than generic maps. A JSON array like [{...},{...}] becomes a two-element
        // ArrayList.
        Type listType = new TypeToken<ArrayList<WorkEntity>>() {
        }.getType();
        return new Gson().fromJson(str, listType);
    }

    public String getBenchDateTime() {
        return benchDateTime;
    }

    public void setBenchDateTime(String benchDateTime) {
        this.benchDateTime = benchDateTime;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public int getBenchId() {
        return benchId;
    }

    public void setBenchId(int benchId) {
        this.benchId = benchId;
    }

    public String getUserDateTime() {
        return userDateTime;
    }

    public void setUserDateTime(String userDateTime) {
        this.userDateTime = userDateTime;
    }

    public String getBenchName() {
        return benchName;
    }

    public void setBenchName(String benchName) {
        this.benchName = benchName;
    }

    public String getBenchArea() {
        return benchArea;
    }

    public void setBenchArea(String benchArea) {
        this.benchArea = benchArea;
    }

    public String getBenchHeadImg() {
        return benchHeadImg;
    }

    public void setBenchHeadImg(String benchHeadImg) {
        this.benchHeadImg = benchHeadImg;
    }

    public String getBenchProvince() {
        return benchProvince;
    }

    public void setBenchProvince(String benchProvince) {
        this.benchProvince = benchProvince;
    }

    public String getBenchCity() {
        return benchCity;
    }

    public void setBenchCity(String benchCity) {
        this.benchCity = benchCity;
    }

    public String getBenchInfo() {
        return benchInfo;
    }

    public void setBenchInfo(String benchInfo) {
        this.benchInfo = benchInfo;
    }

    public String getBenchCode() {
        return benchCode;
    }

    public void setBenchCode(String benchCode) {
        this.benchCode = benchCode;
    }

    public int getBenchUserCount() {
        return benchUserCount;
    }

    public void setBenchUserCount(int benchUserCount) {
        this.benchUserCount = benchUserCount;
    }

    public int getCountWait() {
        return countWait;
    }

    public void setCountWait(int countWait) {
        this.countWait = countWait;
    }
}
