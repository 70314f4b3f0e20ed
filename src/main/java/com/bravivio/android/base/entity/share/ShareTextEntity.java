/*
 * Adds the plain text to share to the common ShareEntity fields.
 */
package com.bravivio.android.base.entity.share;

/**
 * 分享文本
 */
public class ShareTextEntity extends ShareEntity {

    private String text;  // 文本内容

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
