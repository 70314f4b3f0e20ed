/*
 * One user's membership in a group: member id, group code, state, role, join date, user code and
 * the nickname used inside that group. EUserEntity extends it, so every user object also carries
 * these fields, and EUserEntity's display name prefers userGNickName over the plain nickname.
 * getUserCode never returns null or empty, because it stores "NONE" in place of a missing code.
 */
package com.bravivio.base.easemob.entity;

import com.bravivio.android.base.entity.BaseEntity;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class EGroupUserEntity extends BaseEntity implements Serializable {

    private int memberId;           // 成员ID
    private String cgroupCode;          // 群组代码
    /**
     * userGState and userGRole are raw numbers that nothing in this class interprets.
     */
    private int userGState;         // 用户在群组中状态
    private int userGRole;          // 用户在群组中角色
    private String memberDateTime;          // 日期
    private String userCode;        // 用户代码
    /**
     * Consulted by EUserEntity.getUserNickName after the remark name and before the plain
     * nickname.
     */
    private String userGNickName;       // 用户在群组中昵称



    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public String getCgroupCode() {
        return cgroupCode;
    }

    public void setCgroupCode(String cgroupCode) {
        this.cgroupCode = cgroupCode;
    }

    public int getUserGState() {
        return userGState;
    }

    public void setUserGState(int userGState) {
        this.userGState = userGState;
    }

    public int getUserGRole() {
        return userGRole;
    }

    public void setUserGRole(int userGRole) {
        this.userGRole = userGRole;
    }

    public String getMemberDateTime() {
        return memberDateTime;
    }

    public void setMemberDateTime(String memberDateTime) {
        this.memberDateTime = memberDateTime;
    }

    public String getUserCode() {
        // The getter writes "NONE" into the field the first time it finds null or "", so later
        // reads, comparisons and serialisation all see "NONE".
        if (StringUtils.isEmpty(userCode))
            userCode = "NONE";
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getUserGNickName() {
        return userGNickName;
    }

    public void setUserGNickName(String userGNickName) {
        this.userGNickName = userGNickName;
    }
}
