/*
 * Adds the video playback address to the common ShareEntity fields.
 */
package com.bravivio.android.base.entity.share;

/**
 * 分享视频
 */
public class ShareVideoEntity extends ShareEntity {

    private String videoUrl;  // 视频播放地址

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
