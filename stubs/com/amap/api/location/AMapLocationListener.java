// Stand-in for the AMap location SDK's com.amap.api.location.AMapLocationListener, written from its callers in this
// project (the map library's BravivioMapUtils): AMapLocationClient calls it on the main thread with each result
// (check AMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS).
package com.amap.api.location;

public interface AMapLocationListener {

    void onLocationChanged(AMapLocation aMapLocation);
}
