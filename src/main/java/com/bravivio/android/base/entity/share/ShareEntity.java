/*
 * Base for share payloads, holding the common title, description, thumbnail and the doShare
 * switch. Subclasses each add the one address or text their kind of share needs, and every
 * instance starts with doShare true until a caller turns it off.
 */
package com.bravivio.android.base.entity.share;

import java.io.Serializable;

/**
 * 分享给其他应用的内容。doShare 默认为 true；为 false 时不提供“分享到其他应用”。
 */
public class ShareEntity implements Serializable {

    /**
     * The initializer gives true to every new instance, subclasses included, so a payload must opt
     * out explicitly.
     */
    private boolean doShare = true;  // 是否允许分享到其他应用
    private String title;            // 标题
    private String content;          // 描述
    private String thumbUrl;         // 缩略图地址

    public ShareEntity() {
    }

    public boolean isDoShare() {
        return doShare;
    }

    public void setDoShare(boolean doShare) {
        this.doShare = doShare;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }
}
