/*
 * Receives recording-button events: gesture state changes while the button is held, a cancel, or a
 * finished file with its length in seconds.
 */
package com.bravivio.base.easemob.listener;

import java.io.File;

/**
 * 录音按钮的回调
 */
public interface OnBravivioRecordVoiceListener {

    /**
     * @param state 0 录音中（松开发送），1 松开将取消，-1 手势结束
     */
    void onRecording(int state);

    void onRecordCancel();

    /**
     * @return true 时录音控件丢弃这段录音
     */
    boolean onRecordSuccess(File file, int seconds);
}
