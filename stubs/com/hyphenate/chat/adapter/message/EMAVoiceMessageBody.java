// Stand-in for the Hyphenate (Easemob) IM SDK, written from this project's callers (not the vendor's code).
package com.hyphenate.chat.adapter.message;

/**
 * 语音消息体的底层数据：本地语音文件路径与时长（秒）（供 EMVoiceMessageBody 构造）。
 */
public class EMAVoiceMessageBody {
    private final String localPath;
    private final int length;

    public EMAVoiceMessageBody(String localPath, int length) {
        this.localPath = localPath;
        this.length = length;
    }

    public String getLocalPath() {
        return localPath;
    }

    public int getLength() {
        return length;
    }
}
