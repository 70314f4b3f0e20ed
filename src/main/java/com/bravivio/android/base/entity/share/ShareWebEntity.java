/*
 * Adds the web page address to the common ShareEntity fields.
 */
package com.bravivio.android.base.entity.share;

/**
 * 分享网页
 */
public class ShareWebEntity extends ShareEntity {

    private String webUrl;  // 网页地址

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
}
