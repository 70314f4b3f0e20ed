/*
 * Caches the theme accent colour in a singleton. init reads it from a page's theme; otherwise
 * getColorAccent reads it once from the application context and keeps that value.
 */
package com.bravivio.android.base;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import com.bravivio.android.base.utils.BaseAppUtils;

/**
 * 主题色：init(Activity) 从页面主题读取 colorAccent，供没有页面主题可读的地方（消息渲染等）使用
 */
public class ATheme {

    private static final int DEFAULT_COLOR_ACCENT = Color.parseColor("#2699FA");

    private static final ATheme INSTANCE = new ATheme();

    /**
     * Boxed so that null can mean "not read yet".
     */
    private Integer colorAccent;

    private ATheme() {
    }

    public static ATheme getInstance() {
        return INSTANCE;
    }

    /**
     * 从页面主题读取主题色
     */
    public void init(Activity activity) {
        colorAccent = readColorAccent(activity);
    }

    /**
     * @return 主题强调色；未 init 时从应用主题读取
     */
    public int getColorAccent() {
        if (colorAccent == null) {
            // Cached on first use, even when it is the default because there is no context; a
            // later init still replaces it.
            colorAccent = readColorAccent(BaseAppUtils.context);
        }
        return colorAccent;
    }

    private static int readColorAccent(Context context) {
        if (context == null) {
            return DEFAULT_COLOR_ACCENT;
        }
        // The TypedArray is recycled in finally, so it is released even if getColor throws.
        TypedArray a = context.obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.colorAccent});
        try {
            return a.getColor(0, DEFAULT_COLOR_ACCENT);
        } finally {
            a.recycle();
        }
    }
}
