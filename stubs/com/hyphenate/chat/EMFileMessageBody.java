// Stand-in for the Hyphenate (Easemob) IM SDK, written from this project's callers (not the vendor's code).
package com.hyphenate.chat;

import android.os.Parcel;

import java.io.File;

/**
 * 文件消息体（FILE 类型消息直接使用它），也是图片、语音、视频消息体的父类。
 * 本地路径原样保存，getLocalUrl() 不会返回 null（没有时为 ""）；远程地址就是消息里设置的值。
 */
public class EMFileMessageBody extends EMMessageBody {
    private String fileName;
    private String localUrl;
    private String remoteUrl;
    private String secret;

    EMFileMessageBody(String localPath) {
        this.localUrl = localPath == null ? "" : localPath;
        this.fileName = new File(this.localUrl).getName();
    }

    EMFileMessageBody(Parcel in) {
        this.fileName = in.readString();
        this.localUrl = in.readString();
        this.remoteUrl = in.readString();
        this.secret = in.readString();
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl == null ? "" : localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    @Override
    void writeTo(Parcel out) {
        out.writeString(fileName);
        out.writeString(localUrl);
        out.writeString(remoteUrl);
        out.writeString(secret);
    }
}
