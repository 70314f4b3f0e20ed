// Stand-in for the Hyphenate (Easemob) IM SDK, written from this project's callers (not the vendor's code).
package com.hyphenate.chat;

import android.os.Parcel;

/**
 * 消息体基类。子类：文本、位置、CMD、文件（图片、语音、视频继承文件消息体）。
 * 各子类的公开 getter 就是 fastjson 序列化出的 body 字段。
 */
public abstract class EMMessageBody {

    EMMessageBody() {
    }

    /**
     * 写入 Parcel（EMMessage.writeToParcel 调用；读回由各子类的 Parcel 构造方法完成）
     */
    abstract void writeTo(Parcel out);
}
