/*
 * Holds the fields of a video message as a Gson data object, parsed from JSON either as one object
 * or as an array. The two static check methods work on the SDK's video body instead. For the video
 * and for its thumbnail, they pick a local file when it exists on disk and the remote URL
 * otherwise. The renderer's gallery code uses them to build its path lists.
 */
package com.bravivio.base.easemob.entity.message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hyphenate.chat.EMVideoMessageBody;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * videosEntity
 */
public class EMVideoEntity {
    private int duration;
    private String fileName;
    private String localThumb;
    private String localUrl;
    private String remoteUrl;
    private String secret;
    private String thumbnailSecret;
    private String thumbnailUrl;
    private int videoFileLength;


    /**
     * Gson fills fields by matching JSON keys to field names; keys with no matching field are
     * ignored, and missing keys leave their fields at the defaults (null or 0).
     */
    public static EMVideoEntity objectFromData(String str) {
        return new Gson().fromJson(str, EMVideoEntity.class);
    }

    public static List<EMVideoEntity> arrayEMVideoEntityFromData(String str) {

        // The anonymous TypeToken subclass keeps the ArrayList<EMVideoEntity> type at runtime,
        // which a plain class literal would lose to erasure, so Gson builds entities instead of
        // maps.
        Type listType = new TypeToken<ArrayList<EMVideoEntity>>() {
        }.getType();

        return new Gson().fromJson(str, listType);
    }

    public int getDuration() {
        return this.duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLocalThumb() {
        return this.localThumb;
    }

    public void setLocalThumb(String localThumb) {
        this.localThumb = localThumb;
    }

    public String getLocalUrl() {
        return this.localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getRemoteUrl() {
        return this.remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getSecret() {
        return this.secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getThumbnailSecret() {
        return this.thumbnailSecret;
    }

    public void setThumbnailSecret(String thumbnailSecret) {
        this.thumbnailSecret = thumbnailSecret;
    }

    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getVideoFileLength() {
        return this.videoFileLength;
    }

    public void setVideoFileLength(int videoFileLength) {
        this.videoFileLength = videoFileLength;
    }

    public static String checkVideoUrl(EMVideoMessageBody body) {
        // The local path is checked on disk at every call: a downloaded video gives its absolute
        // path, while a deleted or never-downloaded one falls back to the remote URL.
        File file = new File(body.getLocalUrl());
        if (file.exists()) {
            return file.getAbsolutePath();
        } else {
            return body.getRemoteUrl();
        }
    }

    public static String checkVideoThumbUrl(EMVideoMessageBody body) {
        // The thumbnail follows the same rule: the local thumb file if it exists, else the
        // thumbnail URL.
        File file = new File(body.getLocalThumb());
        if (file.exists()) {
            return file.getAbsolutePath();
        } else {
            return body.getThumbnailUrl();
        }
    }
}
