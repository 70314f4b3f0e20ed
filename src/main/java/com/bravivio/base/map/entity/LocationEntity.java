/*
 * Adds province, city and district to the base location. BravivioMapSelAddressActivity fills them
 * from AMapLocation's getProvince, getCity and getDistrict, so area holds the district. fastjson
 * reads them through these getters.
 */
package com.bravivio.base.map.entity;

import com.bravivio.android.base.entity.BaseLocationEntity;

/**
 * 选中的位置（交给网页回调，fastjson 按 getter 序列化）：经纬度、地址（见 BaseLocationEntity）及省市区
 */
public class LocationEntity extends BaseLocationEntity {

    private String province;   //省
    private String city;       //市
    private String area;       //区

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
