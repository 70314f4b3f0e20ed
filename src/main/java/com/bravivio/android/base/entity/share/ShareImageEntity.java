/*
 * Adds the image address to the common ShareEntity fields; doShare still starts true.
 */
package com.bravivio.android.base.entity.share;

/**
 * 分享图片
 */
public class ShareImageEntity extends ShareEntity {

    private String imageUrl;  // 图片地址（本地路径或网络地址）

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
