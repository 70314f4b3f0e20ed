/*
 * A group chat record built from server JSON with Gson, holding the group's name, image,
 * description, location, member list, role counts and the viewer's own standing. It extends
 * EUserEntity, so it also carries the inherited user code and nickname fields. isOwner treats that
 * inherited code as the owner and compares it with the user logged into the Hyphenate client. Two
 * values are derived rather than stored: getCgroupImageUrl prefixes the server base address, and
 * isAllMute reads cgroupState. Every other accessor is a plain field getter or setter.
 */
package com.bravivio.base.easemob.entity;

import com.bravivio.base.easemob.server.ERequestHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hyphenate.chat.EMClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class EChatGroupEntity extends EUserEntity {

    private String cgroupTag;
    private String cgroupDateTime;
    private int cgroupCount;
    private String cgroupName;
    private String cgroupImage;
    private int cgroupId;
    private String cgroupDetails;
    private int userId;
    /**
     * Members parse as EUserEntity, so each one resolves its own display name and head image
     * address.
     */
    private List<EUserEntity> joinGroup;
    /**
     * countUser, countAdmin and countMute come as sent by the server; nothing here recomputes them
     * from joinGroup.
     */
    private int countUser;
    private int countAdmin;
    private int countMute;
    /**
     * The viewing user's own membership record in this group, as the server supplies it.
     */
    private EUserEntity currUser;
    /**
     * admin and joined are server-side flags about the viewing user and are not derived from
     * currUser or joinGroup.
     */
    private boolean admin;
    private boolean joined;
    private double cgroupLatitude;      // 纬度
    private double cgroupLongitude;         // 经度
    private String cgroupAddress;       // 群组地址
    /**
     * Only the value 1 is interpreted, as the whole group being muted; other values carry no
     * meaning in this class.
     */
    private int cgroupState;        // 群组状态

    /**
     * Gson fills fields by matching JSON keys to field names, including inherited ones. It returns
     * null for null or empty input and throws JsonSyntaxException for malformed JSON.
     */
    public static EChatGroupEntity objectFromData(String str) {
        return new Gson().fromJson(str, EChatGroupEntity.class);
    }

    public static List<EChatGroupEntity> arrayEChatGroupEntityFromData(String str) {
        // The anonymous TypeToken subclass keeps the generic element type, so the items come out
        // as EChatGroupEntity rather than maps.
        Type listType = new TypeToken<ArrayList<EChatGroupEntity>>() {
        }.getType();
        return new Gson().fromJson(str, listType);
    }

    public String getCgroupTag() {
        return cgroupTag;
    }

    public void setCgroupTag(String cgroupTag) {
        this.cgroupTag = cgroupTag;
    }

    public String getCgroupDateTime() {
        return cgroupDateTime;
    }

    public void setCgroupDateTime(String cgroupDateTime) {
        this.cgroupDateTime = cgroupDateTime;
    }

    public int getCgroupCount() {
        return cgroupCount;
    }

    public void setCgroupCount(int cgroupCount) {
        this.cgroupCount = cgroupCount;
    }

    public String getCgroupImage() {
        return cgroupImage;
    }

    /**
     * Joins ERequestHelper.mainUrl and the stored path exactly as they are, for example the base
     * followed by "g/1.png"; it performs no emptiness or scheme check.
     */
    public String getCgroupImageUrl() {
        return ERequestHelper.mainUrl + cgroupImage;
    }


    public void setCgroupImage(String cgroupImage) {
        this.cgroupImage = cgroupImage;
    }

    public String getCgroupName() {
        return cgroupName;
    }

    public void setCgroupName(String cgroupName) {
        this.cgroupName = cgroupName;
    }

    public int getCgroupId() {
        return cgroupId;
    }

    public void setCgroupId(int cgroupId) {
        this.cgroupId = cgroupId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getCgroupDetails() {
        return cgroupDetails;
    }

    public void setCgroupDetails(String cgroupDetails) {
        this.cgroupDetails = cgroupDetails;
    }

    public List<EUserEntity> getJoinGroup() {
        return joinGroup;
    }

    public void setJoinGroup(List<EUserEntity> joinGroup) {
        this.joinGroup = joinGroup;
    }

    public int getCountUser() {
        return countUser;
    }

    public void setCountUser(int countUser) {
        this.countUser = countUser;
    }

    public int getCountAdmin() {
        return countAdmin;
    }

    public void setCountAdmin(int countAdmin) {
        this.countAdmin = countAdmin;
    }

    public int getCountMute() {
        return countMute;
    }

    public void setCountMute(int countMute) {
        this.countMute = countMute;
    }

    /**
     * getUserCode turns an empty code into "NONE" and never returns null, so this comparison
     * cannot throw. A group parsed without a code is not owned unless the current user is "NONE".
     */
    public boolean isOwner() {
        return this.getUserCode().equals(EMClient.getInstance().getCurrentUser());
    }


    public EUserEntity getCurrUser() {
        return currUser;
    }

    public void setCurrUser(EUserEntity currUser) {
        this.currUser = currUser;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isJoined() {
        return joined;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }


    public double getCgroupLatitude() {
        return cgroupLatitude;
    }

    public void setCgroupLatitude(double cgroupLatitude) {
        this.cgroupLatitude = cgroupLatitude;
    }

    public double getCgroupLongitude() {
        return cgroupLongitude;
    }

    public void setCgroupLongitude(double cgroupLongitude) {
        this.cgroupLongitude = cgroupLongitude;
    }

    public String getCgroupAddress() {
        return cgroupAddress;
    }

    public void setCgroupAddress(String cgroupAddress) {
        this.cgroupAddress = cgroupAddress;
    }

    public int getCgroupState() {
        return cgroupState;
    }

    public void setCgroupState(int cgroupState) {
        this.cgroupState = cgroupState;
    }

    /**
     * For example, cgroupState 1 gives true, while 0 or 2 gives false.
     */
    public boolean isAllMute() {
        return cgroupState == 1;
    }
}
