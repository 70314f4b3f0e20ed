/*
 * A contact link between a source user and the user they follow or are followed by. It holds both
 * user objects and their numeric ids, a group id, a remark name with its pinyin abbreviation, a
 * verification message, a state and a date. It derives a display name that falls back to the
 * source user's nickname, and a single upper-case index letter taken from the abbreviation.
 * Everything else is a plain accessor, and the class is Serializable so it can travel in Intent
 * extras.
 */
package com.bravivio.base.easemob.entity;

import java.io.Serializable;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class EContactEntity implements Serializable {

    private EUserEntity pUser;       // 关注或被关注者
    private EUserEntity sUser;       // 源用户
    /**
     * A contact-group id, kept apart from any chat group.
     */
    private int groupId;         // 分组Id
    private String markName;        // 备注名称
    private String markNameLetter;        // 备注名称,拼音缩写
    private String checkMessage;        // 验证消息
    private int contactState;       // 联系人状态
    private String contactDateTime;     // 日期
    /**
     * The ids are stored separately from pUser and sUser; nothing here keeps the two in step.
     */
    private int pUserId;         // 关注或被关注者
    private int sUserId;         // 源用户
    private int contactId;        // 联系人ID



    public EUserEntity getpUser() {
        return pUser;
    }

    public void setpUser(EUserEntity pUser) {
        this.pUser = pUser;
    }

    public EUserEntity getsUser() {
        return sUser;
    }

    public void setsUser(EUserEntity sUser) {
        this.sUser = sUser;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /**
     * An empty remark falls back to sUser's own display name, which in turn prefers that user's
     * remark and group nickname. For example, with markName "" and sUser nickname "Li", it returns
     * "Li". With sUser also null, it returns null.
     */
    public String getMarkName() {
        return  StringUtils.isEmpty(markName) ? sUser != null ? sUser.getUserNickName() : null :markName;
    }

    public void setMarkName(String markName) {
        this.markName = markName;
    }

    public String getMarkNameLetter() {
        return markNameLetter;
    }

    public void setMarkNameLetter(String markNameLetter) {
        this.markNameLetter = markNameLetter;
    }

    public String getCheckMessage() {
        return checkMessage;
    }

    public void setCheckMessage(String checkMessage) {
        this.checkMessage = checkMessage;
    }

    public int getContactState() {
        return contactState;
    }

    public void setContactState(int contactState) {
        this.contactState = contactState;
    }

    public String getContactDateTime() {
        return contactDateTime;
    }

    public void setContactDateTime(String contactDateTime) {
        this.contactDateTime = contactDateTime;
    }

    public int getpUserId() {
        return pUserId;
    }

    public void setpUserId(int pUserId) {
        this.pUserId = pUserId;
    }

    public int getsUserId() {
        return sUserId;
    }

    public void setsUserId(int sUserId) {
        this.sUserId = sUserId;
    }

    public int getContactId() {
        return contactId;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }


    /**
     * Null or empty gives "#". Otherwise the first character is upper-cased and kept only if it is
     * an ASCII letter. For example, "zs" gives "Z", "a" gives "A" and "3x" gives "#". Both
     * branches yield the same single character.
     */
    public String getFirstLetter() {
        if(StringUtils.isEmpty(markNameLetter))
            return "#";
        String firstMark = markNameLetter.length() == 1 ?  markNameLetter.toUpperCase() : markNameLetter.substring(0,1).toUpperCase();
        return Pattern.matches("[a-zA-Z]", firstMark) ?  firstMark: "#";
    }
}
