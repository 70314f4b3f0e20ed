// Stand-in for the AMap location SDK's com.amap.api.location.AMapLocation, written from its callers in this project
// (WebJavaScript.getLocation, the map library's BravivioMapUtils): a device fix (android.location.Location) with the
// address fields android.location.Geocoder gave for it, or an error code when no fix could be had.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    /**
     * 定位成功
     */
    public static final int LOCATION_SUCCESS = 0;
    /**
     * 没有定位权限
     */
    public static final int ERROR_CODE_NO_PERMISSION = 12;
    /**
     * 设备没有可用的定位（没有开启的定位来源，或者拿不到位置）
     */
    public static final int ERROR_CODE_NO_LOCATION = 13;

    private int errorCode = LOCATION_SUCCESS;
    private String errorInfo = "success";
    private String address = "";
    private String province = "";
    private String city = "";
    private String district = "";

    public AMapLocation(String provider) {
        super(provider);
    }

    public AMapLocation(Location location) {
        super(location);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    /**
     * 完整地址
     */
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * 省
     */
    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    /**
     * 市
     */
    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * 区（县）
     */
    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }
}
