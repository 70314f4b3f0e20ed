// Stand-in for the Hyphenate (Easemob) IM SDK, written from this project's callers (not the vendor's code).
package com.hyphenate.chat.adapter.message;

/**
 * 视频消息体的底层数据：本地视频路径与本地缩略图路径（供 EMVideoMessageBody 构造）。
 */
public class EMAVideoMessageBody {
    private final String localPath;
    private final String thumbnailPath;

    public EMAVideoMessageBody(String localPath, String thumbnailPath) {
        this.localPath = localPath;
        this.thumbnailPath = thumbnailPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }
}
