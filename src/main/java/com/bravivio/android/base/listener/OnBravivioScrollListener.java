/*
 * Callback for scroll position changes that receives the current and previous horizontal and
 * vertical offsets.
 */
package com.bravivio.android.base.listener;

/**
 * 控件滚动监听（参数同 View.onScrollChanged）
 */
public interface OnBravivioScrollListener {

    void onScrollChanged(int l, int t, int oldl, int oldt);
}
