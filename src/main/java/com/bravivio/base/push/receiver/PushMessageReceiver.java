package com.bravivio.base.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravivio.base.push.PHConfig;

/**
 * 推送消息接收者：把每个到达的推送 Intent 交给 PHConfig 的 OnPushListener。
 * 清单中以 ACTION_RECEIVE_MESSAGE 为 intent-filter 的 action 注册（不对外导出）。
 */
public class PushMessageReceiver extends BroadcastReceiver {

    /**
     * 推送到达的广播 action
     */
    public static final String ACTION_RECEIVE_MESSAGE = "com.bravivio.base.push.RECEIVE_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        PHConfig.OnPushListener listener = PHConfig.getOnPushListener();
        if (listener == null) {
            return;
        }
        if (listener.onPush(context, intent) && isOrderedBroadcast()) {
            abortBroadcast();
        }
    }
}
