/*
 * Static holder for the single push listener, which PushMessageReceiver reads on every broadcast.
 * Setting it again replaces the old listener, and while it is unset, pushes are ignored. The
 * boolean that onPush returns decides whether an ordered broadcast is stopped.
 */
package com.bravivio.base.push;

import android.content.Context;
import android.content.Intent;

/**
 * 推送配置：到达的推送（PushMessageReceiver 收到的 Intent）交给这里设置的监听处理
 */
public class PHConfig {

    private static OnPushListener onPushListener;

    public static void setOnPushListener(OnPushListener listener) {
        onPushListener = listener;
    }

    public static OnPushListener getOnPushListener() {
        return onPushListener;
    }

    /**
     * 推送到达监听
     */
    public interface OnPushListener {
        /**
         * @param context 接收者的上下文
         * @param intent  推送的 Intent（推送内容在其 extras 中）
         * @return true 表示已处理，有序广播不再传给其他接收者
         */
        boolean onPush(Context context, Intent intent);
    }
}
