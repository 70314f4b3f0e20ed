// Stand-in for the Hyphenate (Easemob) IM SDK, written from this project's callers (not the vendor's code).
package com.hyphenate.chat;

import android.os.Parcel;

import com.hyphenate.chat.adapter.message.EMAVideoMessageBody;

import java.io.File;

/**
 * 视频消息体：本地视频（localUrl）、本地缩略图（localThumb，不会为 null）、远程缩略图地址、时长（秒）、视频文件大小（字节）。
 */
public class EMVideoMessageBody extends EMFileMessageBody {
    private String localThumb;
    private String thumbnailUrl;
    private String thumbnailSecret;
    private final int duration;
    private final long videoFileLength;

    public EMVideoMessageBody(EMAVideoMessageBody body) {
        // Duration is always 0 here, while the SDK reads it from the wrapped body.
        this(body, 0);
    }

    EMVideoMessageBody(EMAVideoMessageBody body, int duration) {
        super(body.getLocalPath());
        this.localThumb = body.getThumbnailPath() == null ? "" : body.getThumbnailPath();
        this.duration = duration;
        // Measured from the local file at construction, while the SDK reads the size from the
        // wrapped body.
        this.videoFileLength = new File(getLocalUrl()).length();
    }

    EMVideoMessageBody(Parcel in) {
        super(in);
        this.localThumb = in.readString();
        this.thumbnailUrl = in.readString();
        this.thumbnailSecret = in.readString();
        this.duration = in.readInt();
        this.videoFileLength = in.readLong();
    }

    public String getLocalThumb() {
        return localThumb;
    }

    public void setLocalThumb(String localThumb) {
        this.localThumb = localThumb == null ? "" : localThumb;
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

    /**
     * 视频时长（秒）
     */
    public int getDuration() {
        return duration;
    }

    /**
     * 本地视频文件大小（字节），文件不存在时为 0
     */
    public long getVideoFileLength() {
        return videoFileLength;
    }

    @Override
    void writeTo(Parcel out) {
        super.writeTo(out);
        out.writeString(localThumb);
        out.writeString(thumbnailUrl);
        out.writeString(thumbnailSecret);
        out.writeInt(duration);
        out.writeLong(videoFileLength);
    }
}
