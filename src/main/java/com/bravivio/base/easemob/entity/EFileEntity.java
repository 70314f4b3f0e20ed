/*
 * Holds the single path string returned for an uploaded file, exposed through a plain getter and
 * setter.
 */
package com.bravivio.base.easemob.entity;

/**
 * 文件上传结果（filePath 为相对 ERequestHelper.mainUrl 的路径）
 */
public class EFileEntity {

    private String filePath;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
