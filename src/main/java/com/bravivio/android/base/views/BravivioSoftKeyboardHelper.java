/*
 * Detects the soft keyboard opening and closing by watching global layouts and comparing the
 * window's visible display frame with the root height. The constructor registers the listener at
 * once, and an attach-state listener re-registers it on attach and removes it on detach. Each
 * layout updates per-instance state and notifies the registered listeners. The last measured
 * height is kept in a static field shared by all instances and read by getKeyboardHeight.
 */
package com.bravivio.android.base.views;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * 软键盘开关监听：根据窗口可见区域的变化判断软键盘的打开与关闭，并记下键盘高度。
 * 监听随 root 进出窗口自动注册与注销。
 */
public class BravivioSoftKeyboardHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * 最近一次打开的键盘高度（像素），0 为还没有量到
     */
    private static int keyboardHeight;

    private final View rootView;
    private final List<SoftKeyboardStateListener> listeners = new ArrayList<>();
    private boolean isSoftKeyboardOpened;
    private int openedHeight;
    /**
     * 键盘关闭时窗口底部被遮住的高度（如导航栏），量键盘高度时扣除
     */
    private int closedBottomInset = -1;

    public BravivioSoftKeyboardHelper(View rootView) {
        this.rootView = rootView;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // 注销后重新进入窗口时再注册（注册过的不会重复回调，先移除再加）
                v.getViewTreeObserver().removeOnGlobalLayoutListener(BravivioSoftKeyboardHelper.this);
                v.getViewTreeObserver().addOnGlobalLayoutListener(BravivioSoftKeyboardHelper.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(BravivioSoftKeyboardHelper.this);
            }
        });
    }

    @Override
    public void onGlobalLayout() {
        int rootHeight = rootView.getRootView().getHeight();
        if (rootHeight <= 0) {
            return;
        }
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int bottomInset = Math.max(rootHeight - visible.bottom, 0);
        // The baseline only ever moves down, so the smallest inset seen is taken as the
        // keyboard-closed state. If the first layout already has the keyboard open, heights are
        // measured against that inset until a smaller one appears.
        if (closedBottomInset < 0 || bottomInset < closedBottomInset) {
            closedBottomInset = bottomInset;
        }
        // Example: with a root of 2000, a visible bottom of 1900 while closed gives a baseline of
        // 100. A visible bottom of 1100 then gives an inset of 900 and a height of 800, which is
        // above 500, so the keyboard counts as open at 800.
        int height = bottomInset - closedBottomInset;
        // 被遮住的高度超过窗口的 1/4 视为键盘打开
        boolean opened = height > rootHeight / 4;
        if (opened && (!isSoftKeyboardOpened || height != openedHeight)) {
            // 键盘打开，或打开时高度变了（如切换输入法）
            isSoftKeyboardOpened = true;
            openedHeight = height;
            keyboardHeight = height;
            // Iterating a copy lets a listener add listeners during the callback without a
            // ConcurrentModificationException. The same listener added twice is called twice.
            for (SoftKeyboardStateListener listener : new ArrayList<>(listeners)) {
                listener.onSoftKeyboardOpened(height);
            }
        } else if (!opened && isSoftKeyboardOpened) {
            isSoftKeyboardOpened = false;
            for (SoftKeyboardStateListener listener : new ArrayList<>(listeners)) {
                listener.onSoftKeyboardClosed();
            }
        }
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
    }

    /**
     * @return 最近一次量到的键盘高度（像素）；还没有量到时为 260dp 的默认值
     */
    public static int getKeyboardHeight() {
        if (keyboardHeight > 0) {
            return keyboardHeight;
        }
        // 260dp is rounded to pixels with the system density. For example, density 3 gives 780.5,
        // which becomes 780.
        return (int) (260 * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }
}
