/*
 * Holds one blacklist record: its numeric id and the blocked user as an EUserEntity, with plain
 * getters and setters.
 */
package com.bravivio.base.easemob.entity;

/**
 * 黑名单记录
 */
public class EBlackEntity {

    private int blackId;
    private EUserEntity targetUser;

    public int getBlackId() {
        return blackId;
    }

    public void setBlackId(int blackId) {
        this.blackId = blackId;
    }

    public EUserEntity getTargetUser() {
        return targetUser;
    }

    public void setTargetUser(EUserEntity targetUser) {
        this.targetUser = targetUser;
    }
}
