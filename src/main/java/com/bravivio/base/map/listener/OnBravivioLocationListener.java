/*
 * Callback for a location fix; BravivioMapUtils calls it only when the error code is
 * LOCATION_SUCCESS.
 */
package com.bravivio.base.map.listener;

import com.amap.api.location.AMapLocation;

/**
 * 定位结果（只回调成功的定位）
 */
public interface OnBravivioLocationListener {

    void onLocation(AMapLocation aMapLocation);
}
