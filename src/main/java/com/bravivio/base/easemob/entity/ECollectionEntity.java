/*
 * Carries one favourite record as plain fields: a numeric id, the saved message as a JSON string,
 * its time as text, and the other user's code.
 */
package com.bravivio.base.easemob.entity;

/**
 * 收藏记录（collectionData 为收藏消息的 JSON）
 */
public class ECollectionEntity {

    private int collectionId;
    /**
     * When this JSON came from serializing an EMessageEntity, EMessageEntity.objectFromData can
     * read it back and toEMMessage can rebuild the message.
     */
    private String collectionData;
    private String collectionDateTime;
    private String targetUserCode;

    public int getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    public String getCollectionData() {
        return collectionData;
    }

    public void setCollectionData(String collectionData) {
        this.collectionData = collectionData;
    }

    public String getCollectionDateTime() {
        return collectionDateTime;
    }

    public void setCollectionDateTime(String collectionDateTime) {
        this.collectionDateTime = collectionDateTime;
    }

    public String getTargetUserCode() {
        return targetUserCode;
    }

    public void setTargetUserCode(String targetUserCode) {
        this.targetUserCode = targetUserCode;
    }
}
