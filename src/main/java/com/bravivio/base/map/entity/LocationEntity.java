package com.bravivio.base.map.entity;

/**
 * 选中的位置（交给网页回调，fastjson 按 getter 序列化）
 */
public class LocationEntity {

    private double latitude;   //纬度
    private double longitude;  //经度
    private String address;    //地址
    private String province;   //省
    private String city;       //市
    private String area;       //区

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

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }
}
