/*
 * Wraps AMapLocationClient for a one-shot fix. Each startLocation call creates its own client, and
 * that client's listener stops and destroys it on the first callback. The listener then either
 * shows the error in a toast or forwards the fix.
 */
package com.bravivio.base.map.utils;

import android.content.Context;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.bravivio.base.map.listener.OnBravivioLocationListener;

/**
 * 地图工具：单次定位
 */
public class BravivioMapUtils {

    private Context context;

    public BravivioMapUtils(Context context) {
        this.context = context;
    }

    /**
     * 定位一次：第一个结果到达后即停止；成功的位置交给监听，失败时提示原因
     */
    public void startLocation(final OnBravivioLocationListener listener) {
        final AMapLocationClient locationClient = new AMapLocationClient(context);
        locationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // The client is stopped and released before the result is checked. This happens
                // even on failure, so no later update can reach the listener.
                locationClient.stopLocation();
                locationClient.onDestroy();
                if (aMapLocation.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
                    Toast.makeText(context, "定位失败：" + aMapLocation.getErrorInfo(), Toast.LENGTH_LONG).show();
                    return;
                }
                // A null listener is allowed; a successful fix is then simply dropped.
                if (listener != null) {
                    listener.onLocation(aMapLocation);
                }
            }
        });
        locationClient.startLocation();
    }
}
