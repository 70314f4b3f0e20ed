// Stand-in for the Hyphenate (Easemob) IM SDK, written from this project's callers (not the vendor's code).
package com.hyphenate;

/**
 * 异步操作（登录、退出、发送消息）的结果回调。
 */
public interface EMCallBack {

    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
