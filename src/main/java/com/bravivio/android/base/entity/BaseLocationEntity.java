/*
 * Serializable holder of one latitude, longitude and address, filled through the full constructor
 * or the setters. The empty constructor leaves both coordinates at 0.0 and the address null.
 */
package com.bravivio.android.base.entity;

import java.io.Serializable;

/**
 * 定位结果（AConfig.OnLocationCallBack 交回）
 */
public class BaseLocationEntity implements Serializable {

    private double latitude;    // 纬度
    private double longitude;   // 经度
    private String address;     // 地址

    public BaseLocationEntity() {
    }

    /**
     * Values are stored as given; coordinates are not range-checked.
     */
    public BaseLocationEntity(double latitude, double longitude, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
