/*
 * Holds one static listener for the chosen location. Each set replaces the previous listener, and
 * nothing here clears it, so the getter can return a listener left over from an earlier request,
 * or null.
 */
package com.bravivio.base.map;

import com.bravivio.base.map.listener.OnBravivioSelLocationListener;

/**
 * 地图库配置：选点结果的监听（网页 selectMap 在打开选点页面前设置，选点页面确认时回调）
 */
public class MConfig {

    private static OnBravivioSelLocationListener onBravivioSelLocationListener;

    public static void setOnBravivioSelLocationListener(OnBravivioSelLocationListener listener) {
        onBravivioSelLocationListener = listener;
    }

    public static OnBravivioSelLocationListener getOnBravivioSelLocationListener() {
        return onBravivioSelLocationListener;
    }
}
