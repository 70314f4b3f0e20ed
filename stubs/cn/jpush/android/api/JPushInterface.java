/*
 * Stand-in for the JPush push SDK's JPushInterface (cn.jpush.android.api), written from this project's callers
 * (com.bravivio.base.push.receiver.JPushTagAliasUtils). The real SDK talks to the push vendor's servers; this one
 * sends nothing and only keeps the device alias in memory.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    private static volatile String alias;

    /**
     * 初始化推送服务（此处无操作）
     */
    public static void init(Context context) {
    }

    /**
     * 设置别名
     *
     * @param sequence 调用方的操作序号
     */
    public static void setAlias(Context context, int sequence, String alias) {
        // The alias is only kept in memory here. The JPush SDK sends it to its push servers
        // asynchronously and reports the result, with the same sequence, through its receiver
        // callback.
        JPushInterface.alias = alias;
    }

    /**
     * 删除别名
     *
     * @param sequence 调用方的操作序号
     */
    public static void deleteAlias(Context context, int sequence) {
        JPushInterface.alias = null;
    }

    /**
     * @return 当前别名，没有时为 null
     */
    public static String getAlias(Context context) {
        return alias;
    }
}
