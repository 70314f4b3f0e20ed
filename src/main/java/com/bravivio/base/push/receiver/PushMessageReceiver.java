/*
 * Passes every push Intent that arrives to the listener in PHConfig and does nothing while no
 * listener is set. The broadcast is stopped only when the listener returns true and the broadcast
 * is ordered.
 */
package com.bravivio.base.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravivio.base.push.PHConfig;

/**
 * 推送消息接收者：把每个到达的推送 Intent 交给 PHConfig 的 OnPushListener。
 * 清单中以推送服务（JPush）自己的广播 action 注册：收到自定义消息、收到通知，category 为应用包名。
 */
public class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PHConfig.OnPushListener listener = PHConfig.getOnPushListener();
        if (listener == null) {
            return;
        }
        // abortBroadcast has an effect only on ordered broadcasts. For a normal broadcast the
        // listener's true changes nothing.
        if (listener.onPush(context, intent) && isOrderedBroadcast()) {
            abortBroadcast();
        }
    }
}
