/*
 * Abstract adapter for chat-edit callbacks with empty defaults for loading more faces, sending an
 * image file, and sending a voice file with its duration.
 */
package com.bravivio.base.easemob.listener.impl;

import com.bravivio.base.easemob.listener.OnBravivioChatEditListener;

import java.io.File;

public abstract class OnBravivioChatEditImpl implements OnBravivioChatEditListener {


    @Override
    public void onLoadMoreFace() {

    }

    public void onSendImageFile(File image) {

    }

    public void onSendVoiceFile(File file, int duration) {

    }
}
