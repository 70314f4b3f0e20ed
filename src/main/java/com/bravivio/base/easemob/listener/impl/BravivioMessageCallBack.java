/*
 * Adapts the SDK's EMCallBack. Its three callbacks are final and empty, so subclasses cannot
 * handle them and override the variants that carry the message instead. Those variants run only
 * when a caller invokes them directly.
 */
package com.bravivio.base.easemob.listener.impl;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMMessage;

public class BravivioMessageCallBack implements EMCallBack {

    @Override
    public final void onSuccess() {

    }

    @Override
    public final void onError(int code, String error) {

    }

    @Override
    public final void onProgress(int progress, String status) {

    }

    public void onSuccess(EMMessage message) {

    }

    public void onError(EMMessage message, int code, String error) {

    }

    public void onProgress(EMMessage message, int progress, String status) {

    }
}
