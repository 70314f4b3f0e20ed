package com.bravivio.android.base.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * 尺寸换算与屏幕尺寸
 */
public class DensityUtils {

    private static DisplayMetrics getMetrics() {
        Resources resources = BaseAppUtils.context != null ? BaseAppUtils.context.getResources() : Resources.getSystem();
        return resources.getDisplayMetrics();
    }

    /**
     * dp 转 px（四舍五入）
     */
    public static int dip2px(float dpValue) {
        return (int) (dpValue * getMetrics().density + 0.5f);
    }

    /**
     * @return 屏幕宽度（px）
     */
    public static float getWidthInPx() {
        return getMetrics().widthPixels;
    }

    /**
     * @return 屏幕高度（px）
     */
    public static float getHeightInPx() {
        return getMetrics().heightPixels;
    }

    /**
     * @return 状态栏高度（px），系统未提供时按 24dp
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            int height = resources.getDimensionPixelSize(resId);
            if (height > 0) {
                return height;
            }
        }
        return dip2px(24);
    }
}
