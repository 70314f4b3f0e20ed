/*
 * One emoji or sticker package: its item strings, grid column and row counts, code, header, type
 * and sort position. update refreshes this object in place from another package and copies every
 * field except sortIndex, so the local order survives a refresh. isCollectFace recognises the
 * package whose code is "CollectFace".
 */
package com.bravivio.base.easemob.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EFaceEntity implements Serializable {

    /**
     * Starts as an empty list, so the getter returns non-null until a setter or update assigns
     * null.
     */
    private List<String> faceItems = new ArrayList<>();
    private boolean isSmallFace;
    private int columnCount;
    private int rowCount;
    private String faceCode;
    private int sortIndex;
    private int type;
    private String faceHead;


    public String getFaceHead() {
        return faceHead;
    }

    public void setFaceHead(String faceHead) {
        this.faceHead = faceHead;
    }

    public List<String> getFaceItems() {
        return faceItems;
    }

    public void setFaceItems(List<String> faceItems) {
        this.faceItems = faceItems;
    }

    public boolean isSmallFace() {
        return isSmallFace;
    }

    public void setSmallFace(boolean smallFace) {
        isSmallFace = smallFace;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public String getFaceCode() {
        return faceCode;
    }

    public void setFaceCode(String faceCode) {
        this.faceCode = faceCode;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The item list is taken by reference, so both objects then share one list and changes to it
     * show in both.
     */
    public void update(EFaceEntity faceEntity) {
        this.columnCount = faceEntity.getColumnCount();
        this.rowCount = faceEntity.getRowCount();
        this.faceCode = faceEntity.getFaceCode();
        this.faceItems = faceEntity.getFaceItems();
        this.isSmallFace = faceEntity.isSmallFace();
        this.faceHead = faceEntity.getFaceHead();
        this.type = faceEntity.getType();
    }

    public boolean isCollectFace() {
        // faceCode must be set first; a null code makes this call throw NullPointerException.
        return this.faceCode.equals("CollectFace");
    }
}
