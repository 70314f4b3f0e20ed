// Stand-in for the Hyphenate (Easemob) IM SDK, written from this project's callers (not the vendor's code).
package com.hyphenate.chat;

import android.os.Parcel;

/**
 * CMD 透传消息体：只带一个行为名 action
 */
public class EMCmdMessageBody extends EMMessageBody {
    private final String action;

    public EMCmdMessageBody(String action) {
        this.action = action;
    }

    EMCmdMessageBody(Parcel in) {
        this.action = in.readString();
    }

    public String action() {
        return action;
    }

    /**
     * fastjson bean 视图："action"
     */
    public String getAction() {
        return action;
    }

    @Override
    void writeTo(Parcel out) {
        out.writeString(action);
    }
}
