/*
 * Holds process-wide settings for the base library in static fields that other classes read when
 * they need them: a slide-back touch width, the JavaScript bridge class for web pages, a pending
 * web title and a location provider. The width and title getters fall back to defaults when
 * nothing was set. The bridge class and the location listener stay null until some code sets them,
 * so callers must check those two.
 */
package com.bravivio.android.base;

import com.bravivio.android.base.entity.BaseLocationEntity;
import com.bravivio.android.base.extend.web.BravivioBaseJavaScript;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 基础库全局配置（在 Application.onCreate 中设置）
 */
public class AConfig {

    /**
     * 未设置时，侧滑返回的起始触摸区域宽度（dp）
     */
    private static final int DEFAULT_SLIDE_MAX_TOUCH_X_DP = 30;

    /**
     * -1 means "not set"; any negative value passed to setSlideMaxTouchX also falls back to the
     * default.
     */
    private static int slideMaxTouchX = -1;

    private static Class<? extends BravivioBaseJavaScript> targetJavaScriptClass;

    private static String webTitle;

    private static OnLocationListener onLocationListener;

    /**
     * 侧滑返回页面（BravivioBaseSlidingActivity）中，手指按下位置距左边缘不超过该值（px）时才可滑动关闭
     */
    public static void setSlideMaxTouchX(int px) {
        slideMaxTouchX = px;
    }

    /**
     * @return 侧滑返回的起始触摸区域宽度（px），未设置时为 30dp
     */
    public static int getSlideMaxTouchX() {
        // Any negative value, including the initial -1, gives the 30dp default, converted by
        // DensityUtils.dip2px on every call rather than cached.
        if (slideMaxTouchX < 0) {
            return DensityUtils.dip2px(DEFAULT_SLIDE_MAX_TOUCH_X_DP);
        }
        return slideMaxTouchX;
    }

    /**
     * 网页 JS 调用的目标类（其 public 方法供网页调用）
     */
    public static void setTargetJavaScriptClass(Class<? extends BravivioBaseJavaScript> cls) {
        targetJavaScriptClass = cls;
    }

    public static Class<? extends BravivioBaseJavaScript> getTargetJavaScriptClass() {
        return targetJavaScriptClass;
    }

    /**
     * 网页打开前显示的默认标题：最近一次 AIntent.startBrowser(context, title, url) 传入的标题，没有时为应用名称
     */
    public static String getWebTitle() {
        // An empty title counts as unset, the same as null, so it falls through to the application
        // name.
        if (StringUtils.isNotEmpty(webTitle)) {
            return webTitle;
        }
        // Returns an empty string while BaseAppUtils.context is still null, for example before
        // BaseApplication.onCreate has run.
        return BaseAppUtils.context != null ? BaseAppUtils.getApplicationName(BaseAppUtils.context) : "";
    }

    /**
     * 由 AIntent.startBrowser 设置；null 恢复为应用名称
     */
    public static void setWebTitle(String title) {
        webTitle = title;
    }

    /**
     * 定位提供者（由定位模块或应用设置），例如创建群时附带位置
     */
    public static OnLocationListener getOnLocationListener() {
        return onLocationListener;
    }

    public static void setOnLocationListener(OnLocationListener listener) {
        onLocationListener = listener;
    }

    /**
     * 发起一次定位
     */
    public interface OnLocationListener {
        void startLocation(OnLocationCallBack callBack);
    }

    /**
     * 定位结果
     */
    public interface OnLocationCallBack {
        void onLocation(BaseLocationEntity baseLocationEntity);
    }
}
