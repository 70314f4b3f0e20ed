// Stand-in for the Hyphenate (Easemob) IM SDK, written from this project's callers (not the vendor's code).
package com.hyphenate;

/**
 * IM 连接状态监听：登录成功后 onConnected；IM 服务端断开当前账号时 onDisconnected(错误码，见 EMError)。
 */
public interface EMConnectionListener {

    void onConnected();

    void onDisconnected(int errorCode);
}
