// Stand-in for the Hyphenate (Easemob) IM SDK, written from this project's callers (not the vendor's code).
package com.hyphenate;

/**
 * EMConnectionListener.onDisconnected 的错误码
 */
public class EMError {

    /**
     * 账号在另一台设备登录
     */
    public static final int USER_LOGIN_ANOTHER_DEVICE = 206;

    /**
     * 账号已被服务端删除
     */
    public static final int USER_REMOVED = 207;
}
