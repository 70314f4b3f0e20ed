package com.bravivio.android.base.listener;

/**
 * 表情面板事件
 */
public interface OnBravivioFaceListener {

    /**
     * 点击了一个表情
     *
     * @param face        表情（小表情为表情名，大表情为图片路径）
     * @param isSmallFace 是否为小表情（插入输入框），否则作为图片发送
     */
    void onFaceClick(String face, boolean isSmallFace);

    /**
     * 点击了删除键
     */
    void onFaceDelete();

    /**
     * 点击了更多表情
     */
    void onMoreFace();
}
