/*
 * A user profile parsed from JSON with Gson: nickname, head image, remark name and an optional
 * contact record. It extends the group-membership record, so the same object can describe a group
 * member. It derives a display name by order of preference, a full head-image address, and whether
 * the user is a friend. The static factories parse one user or a list.
 */
package com.bravivio.base.easemob.entity;

import com.bravivio.base.easemob.server.ERequestHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EUserEntity extends EGroupUserEntity implements Serializable {


    private String userNickName;    // 用户昵称
    private String userHeadImg;     // 用户头像
    private EContactEntity contact;     // 联系人信息
    /**
     * A user-level remark that is separate from the one held in EContactEntity.
     */
    private String markName;     // 备注名称



    public static EUserEntity objectFromData(String str) {
        return new Gson().fromJson(str, EUserEntity.class);
    }

    public static List<EUserEntity> arrayEUserEntityFromData(String str) {
        Type listType = new TypeToken<ArrayList<EUserEntity>>() {
        }.getType();
        return new Gson().fromJson(str, listType);
    }

    /**
     * The order is remark, then group nickname, then nickname. For example, with markName "", a
     * group nickname of "Boss" and a nickname of "Wang", it returns "Boss".
     */
    public String getUserNickName() {
        if(StringUtils.isNotEmpty(markName))
            return markName;
        if(StringUtils.isNotEmpty(getUserGNickName()))
            return getUserGNickName();
        return userNickName;
    }

    public void setUserNickName(String userNickName) {
        this.userNickName = userNickName;
    }

    public String getUserHeadImg() {
        return userHeadImg;
    }

    public String getUserHeadImgUrl() {
        // Null or "" is returned unchanged, and http or https addresses are kept. A value such as
        // "img/1.png" becomes mainUrl followed by "img/1.png".
        return  StringUtils.isEmpty(userHeadImg) ? userHeadImg : userHeadImg.startsWith("http://") || userHeadImg.startsWith("https://")
                ? userHeadImg : ERequestHelper.mainUrl + userHeadImg;
    }

    public void setUserHeadImg(String userHeadImg) {
        this.userHeadImg = userHeadImg;
    }

    public EContactEntity getContact() {
        return contact;
    }

    public void setContact(EContactEntity contact) {
        this.contact = contact;
    }

    public boolean isFriend(){
        // A contact whose contactId is 0, the value Gson leaves when the key is missing, does not
        // count as a friend.
        return  contact != null && contact.getContactId() != 0;
    }

    public String getMarkName() {
        return markName;
    }

    public void setMarkName(String markName) {
        this.markName = markName;
    }
}
