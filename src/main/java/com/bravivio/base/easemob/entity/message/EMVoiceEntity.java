/*
 * Chooses the playback source for a voice message body, returning the absolute local file path
 * when the file exists and the remote URL otherwise.
 */
package com.bravivio.base.easemob.entity.message;

import com.hyphenate.chat.EMVoiceMessageBody;

import java.io.File;

/**
 * voiceEntity：语音消息体的地址选择
 */
public class EMVoiceEntity {

    /**
     * Prefers the local file whenever it exists on disk and otherwise falls back to the remote
     * URL.
     */
    public static String checkVoiceUrl(EMVoiceMessageBody body) {
        File file = new File(body.getLocalUrl());
        if (file.exists()) {
            return file.getAbsolutePath();
        } else {
            return body.getRemoteUrl();
        }
    }
}
