// Stand-in for the Hyphenate (Easemob) IM SDK, written from this project's callers (not the vendor's code).
package com.hyphenate.chat;

import android.os.Parcel;

import com.hyphenate.chat.adapter.message.EMAVoiceMessageBody;

/**
 * 语音消息体：本地语音文件（localUrl）与时长（秒）
 */
public class EMVoiceMessageBody extends EMFileMessageBody {
    private final int length;

    public EMVoiceMessageBody(EMAVoiceMessageBody body) {
        super(body.getLocalPath());
        this.length = body.getLength();
    }

    EMVoiceMessageBody(Parcel in) {
        super(in);
        this.length = in.readInt();
    }

    /**
     * 语音时长（秒）
     */
    public int getLength() {
        return length;
    }

    @Override
    void writeTo(Parcel out) {
        super.writeTo(out);
        out.writeInt(length);
    }
}
