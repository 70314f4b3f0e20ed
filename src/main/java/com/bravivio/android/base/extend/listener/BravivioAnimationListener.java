/*
 * Implements all three AnimationListener callbacks as empty methods, so subclasses override only
 * the ones they need. Every method here does nothing.
 */
package com.bravivio.android.base.extend.listener;

import android.view.animation.Animation;

/**
 * 动画监听的空实现，只重写需要的方法
 */
public class BravivioAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
