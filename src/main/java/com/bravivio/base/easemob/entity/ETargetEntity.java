/*
 * Describes one chat target, either a user or a group, with a display name, an avatar URL, a
 * member count and several role or state flags. It implements Serializable, so whole instances can
 * be written with Java serialization.
 */
package com.bravivio.base.easemob.entity;

import java.io.Serializable;

/**
 * 聊天对象（用户或群组），由 showTargets 查询
 */
public class ETargetEntity implements Serializable {

    /**
     * The conversation list passes its conversation id as the query to showTargets and caches the
     * first result under that id, so this code matches the conversation id there.
     */
    private String code;
    private String name;
    /**
     * Shown as the row avatar in the conversation list, which falls back to a default head image.
     */
    private String headImgUrl;
    /**
     * 1 为群组
     */
    private int type;
    private int countUser;
    /**
     * Stored apart from type; nothing here keeps group and type == 1 in step, so whoever fills the
     * entity must set both.
     */
    private boolean group;
    private boolean owner;
    private boolean manager;
    private boolean mute;
    private boolean server;
    private boolean removed;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCountUser() {
        return countUser;
    }

    public void setCountUser(int countUser) {
        this.countUser = countUser;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    public boolean isManager() {
        return manager;
    }

    public void setManager(boolean manager) {
        this.manager = manager;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean isServer() {
        return server;
    }

    public void setServer(boolean server) {
        this.server = server;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }
}
