// Stand-in for the Hyphenate (Easemob) IM SDK, written from this project's callers (not the vendor's code).
package com.hyphenate.chat;

import android.os.Parcel;

import com.hyphenate.chat.adapter.message.EMAImageMessageBody;

/**
 * 图片消息体：本地图片（localUrl）与本地缩略图（thumbnailLocalPath）、远程缩略图地址、是否发送原图。
 */
public class EMImageMessageBody extends EMFileMessageBody {
    private String thumbnailLocalPath;
    private String thumbnailUrl;
    private String thumbnailSecret;
    private boolean sendOriginalImage;

    public EMImageMessageBody(EMAImageMessageBody body) {
        super(body.getLocalPath());
        this.thumbnailLocalPath = body.getThumbnailPath() == null ? "" : body.getThumbnailPath();
    }

    EMImageMessageBody(Parcel in) {
        super(in);
        this.thumbnailLocalPath = in.readString();
        this.thumbnailUrl = in.readString();
        this.thumbnailSecret = in.readString();
        this.sendOriginalImage = in.readInt() != 0;
    }

    /**
     * 本地缩略图路径，不会为 null
     */
    public String getThumbnailLocalPath() {
        return thumbnailLocalPath;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getThumbnailSecret() {
        return thumbnailSecret;
    }

    public void setThumbnailSecret(String thumbnailSecret) {
        this.thumbnailSecret = thumbnailSecret;
    }

    public boolean isSendOriginalImage() {
        return sendOriginalImage;
    }

    public void setSendOriginalImage(boolean sendOriginalImage) {
        this.sendOriginalImage = sendOriginalImage;
    }

    @Override
    void writeTo(Parcel out) {
        super.writeTo(out);
        out.writeString(thumbnailLocalPath);
        out.writeString(thumbnailUrl);
        out.writeString(thumbnailSecret);
        out.writeInt(sendOriginalImage ? 1 : 0);
    }
}
