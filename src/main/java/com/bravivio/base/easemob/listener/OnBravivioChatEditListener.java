package com.bravivio.base.easemob.listener;

/**
 * 聊天输入栏的回调
 */
public interface OnBravivioChatEditListener {

    /**
     * 点击发送文字
     */
    void onSendTextContent(CharSequence content);

    /**
     * 点击“更多表情”
     */
    void onLoadMoreFace();
}
