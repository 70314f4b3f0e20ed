/*
 * Picks the path to show for an image message body: the local file when it exists on disk, else
 * the remote URL, for the full image and the thumbnail alike.
 */
package com.bravivio.base.easemob.entity.message;

import com.hyphenate.chat.EMImageMessageBody;

import java.io.File;

/**
 * imageEntity：图片消息体的地址选择
 */
public class EMImageEntity {

    /**
     * Prefers the local file whenever it exists on disk and otherwise falls back to the remote
     * URL.
     */
    public static String checkImageUrl(EMImageMessageBody body) {
        // The stored local path is wrapped in File only to test for existence; the absolute form
        // is returned so callers get a full file path.
        File file = new File(body.getLocalUrl());
        if (file.exists()) {
            return file.getAbsolutePath();
        } else {
            return body.getRemoteUrl();
        }
    }

    /**
     * Same rule for the thumbnail: use the local thumbnail file if present, else the remote
     * thumbnail URL.
     */
    public static String checkImageThumbUrl(EMImageMessageBody body) {
        File file = new File(body.getThumbnailLocalPath());
        if (file.exists()) {
            return file.getAbsolutePath();
        } else {
            return body.getThumbnailUrl();
        }
    }
}
