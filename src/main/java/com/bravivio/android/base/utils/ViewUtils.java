/*
 * Small helpers that change a view's margins, focus, soft keyboard and background, and that return
 * at once on a null view. Margins change only when the LayoutParams are MarginLayoutParams.
 * Keyboard calls go through the InputMethodManager system service, and the ripple background is
 * read from the view's theme.
 */
package com.bravivio.android.base.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

/**
 * 视图工具
 */
public class ViewUtils {

    /**
     * 设置左、上外边距（负数表示该边不变）
     */
    public static void setMargins(View view, int left, int top) {
        // Passing -1 for right and bottom keeps those sides, so only left and top change.
        setMargins(view, left, top, -1, -1);
    }

    /**
     * 设置外边距（负数表示该边不变）；父布局的 LayoutParams 须支持外边距
     */
    public static void setMargins(View view, int left, int top, int right, int bottom) {
        if (view == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // A negative value keeps the current margin and zero clears it. For example, (10, -1, 0,
        // -1) sets left to 10 and right to 0, and leaves top and bottom as they were.
        params.setMargins(left < 0 ? params.leftMargin : left,
                top < 0 ? params.topMargin : top,
                right < 0 ? params.rightMargin : right,
                bottom < 0 ? params.bottomMargin : bottom);
        // Setting the params back makes the view request a new layout, which editing the object
        // alone does not do.
        view.setLayoutParams(params);
    }

    /**
     * 关闭软键盘
     */
    public static void closeKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 让 view 获得焦点并打开软键盘
     */
    public static void openKeyboard(View view) {
        if (view == null) {
            return;
        }
        view.setFocusable(true);
        // The view must be focusable in touch mode for requestFocus to succeed while the device is
        // in touch mode.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * 设置系统的点击水波纹背景（?attr/selectableItemBackground）
     */
    public static void setViewSelectableItemBackground(View view) {
        if (view == null) {
            return;
        }
        // The attribute is resolved from the view context's theme. Recycling in finally releases
        // the TypedArray even if setBackground throws.
        TypedArray a = view.getContext().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        try {
            view.setBackground(a.getDrawable(0));
        } finally {
            a.recycle();
        }
    }
}
