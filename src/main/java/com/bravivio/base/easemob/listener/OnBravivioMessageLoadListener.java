/*
 * Reports the load lifecycle of one message's content, keyed by message id: a start, then either
 * done or fail.
 */
package com.bravivio.base.easemob.listener;

/**
 * 消息内容（图片、文件等）加载状态
 */
public interface OnBravivioMessageLoadListener {

    void onStartLoad(String msgId);

    void onLoadDone(String msgId);

    void onLoadFail(String msgId);
}
