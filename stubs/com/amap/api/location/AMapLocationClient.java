// Stand-in for the AMap location SDK's com.amap.api.location.AMapLocationClient, written from its callers in this
// project (the map library's BravivioMapUtils, for WebJavaScript.getLocation and the select-address screen). It locates
// with the device's own android.location.LocationManager: startLocation() answers once, with the newest last known fix
// of the enabled providers, or with the next fix when there is none yet; address fields come from
// android.location.Geocoder when it answers. Results reach the AMapLocationListener on the main thread; failures carry
// an error code and text (AMapLocation.getErrorCode() != LOCATION_SUCCESS).
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

public class AMapLocationClient {

    /**
     * 等待新位置时，每个定位来源的最短更新间隔（毫秒）
     */
    private static final long UPDATE_INTERVAL = 2000;

    private final Context context;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener locationListener;

    private final LocationListener updateListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            stopLocation();
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener locationListener) {
        this.locationListener = locationListener;
    }

    /**
     * 开始定位（回答一次）
     */
    public void startLocation() {
        // This answers once, with the newest last known fix of any enabled provider, or else with
        // the first fresh fix. The AMap client, by default, keeps locating at an interval until
        // stopLocation unless its option asks for a single fix.
        stopLocation();
        if (locationManager == null) {
            fail(AMapLocation.ERROR_CODE_NO_LOCATION, "设备不支持定位");
            return;
        }
        try {
            List<String> providers = locationManager.getProviders(true);
            if (providers == null || providers.isEmpty()) {
                fail(AMapLocation.ERROR_CODE_NO_LOCATION, "没有开启的定位服务");
                return;
            }
            Location best = null;
            for (String provider : providers) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best != null) {
                deliver(best);
                return;
            }
            boolean waiting = false;
            for (String provider : providers) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    // Each enabled provider except passive is watched here. The first fix from any
                    // of them calls stopLocation, which removes this one listener from all of
                    // them, so only one answer is delivered.
                    locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, 0, updateListener, Looper.getMainLooper());
                    waiting = true;
                }
            }
            if (!waiting) {
                fail(AMapLocation.ERROR_CODE_NO_LOCATION, "没有开启的定位服务");
            }
        } catch (SecurityException e) {
            fail(AMapLocation.ERROR_CODE_NO_PERMISSION, "没有定位权限");
        }
    }

    /**
     * 停止定位（不再等待新的位置）
     */
    public void stopLocation() {
        if (locationManager != null) {
            locationManager.removeUpdates(updateListener);
        }
    }

    /**
     * 销毁：停止定位；已在查询地址的结果仍会回答
     */
    public void onDestroy() {
        // This only removes pending updates, so this client can be started again. The AMap SDK's
        // onDestroy releases the client instead.
        stopLocation();
    }

    private void fail(int errorCode, String errorInfo) {
        AMapLocation result = new AMapLocation(LocationManager.PASSIVE_PROVIDER);
        result.setErrorCode(errorCode);
        result.setErrorInfo(errorInfo);
        post(result);
    }

    /**
     * 地址在后台线程查询（Geocoder会阻塞），结果回到主线程
     */
    private void deliver(Location location) {
        final AMapLocation result = new AMapLocation(location);
        // Address fields come from the platform Geocoder and stay empty strings when it is absent,
        // finds nothing or throws. The AMap SDK fills them through its own reverse geocoding.
        if (!Geocoder.isPresent()) {
            post(result);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Address> addresses = new Geocoder(context, Locale.getDefault())
                            .getFromLocation(result.getLatitude(), result.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        StringBuilder line = new StringBuilder();
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            if (address.getAddressLine(i) != null) {
                                line.append(address.getAddressLine(i));
                            }
                        }
                        result.setAddress(line.toString());
                        result.setProvince(nonNull(address.getAdminArea()));
                        result.setCity(nonNull(address.getLocality() != null ? address.getLocality() : address.getSubAdminArea()));
                        result.setDistrict(nonNull(address.getSubLocality()));
                    }
                } catch (Exception e) {
                    // 地址查询失败时只给坐标
                }
                post(result);
            }
        }).start();
    }

    private void post(final AMapLocation result) {
        final AMapLocationListener listener = locationListener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLocationChanged(result);
                }
            }
        });
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
