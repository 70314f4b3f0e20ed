/*
 * Lazily created singleton that wraps JPushInterface's alias calls. It keeps the application
 * context, so holding it statically does not hold an activity, and it initialises JPush when it is
 * created. Every alias request gets the next number from sequence. The methods are synchronized,
 * so two threads never send the same number.
 */
package com.bravivio.base.push.receiver;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

/**
 * 推送别名：登录后把设备绑定到用户别名，退出时解除
 */
public class JPushTagAliasUtils {

    private static JPushTagAliasUtils instance;

    private final Context context;
    // 每次别名操作的序号
    private int sequence;

    private JPushTagAliasUtils(Context context) {
        this.context = context;
        JPushInterface.init(context);
    }

    /**
     * The Context passed on later calls is ignored once the instance exists.
     */
    public static synchronized JPushTagAliasUtils getInstance(Context context) {
        if (instance == null) {
            instance = new JPushTagAliasUtils(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 设置别名（与当前别名相同时不重复设置）
     */
    public synchronized void setAlias(String alias) {
        // A null alias is skipped, and so is one equal to the alias JPushInterface currently
        // reports, so repeated logins send no request.
        if (alias == null || alias.equals(JPushInterface.getAlias(context))) {
            return;
        }
        // The pre-increment means the first request carries 1, and each later one a higher number.
        JPushInterface.setAlias(context, ++sequence, alias);
    }

    /**
     * 删除别名
     */
    public synchronized void removeAlias() {
        JPushInterface.deleteAlias(context, ++sequence);
    }
}
