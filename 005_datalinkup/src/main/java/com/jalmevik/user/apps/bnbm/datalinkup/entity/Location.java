/*
 * Immutable holder of a longitude and a latitude, kept as the strings given, with no parsing or
 * range check.
 */
package com.jalmevik.user.apps.bnbm.datalinkup.entity;

/**
 * 公司/工厂经纬度（BO_EU_BNBM_DATALINKUP_GSJWD 的 JD、WD）
 */
public class Location {

    /** 经度 */
    private final String longitude;
    /** 纬度 */
    private final String latitude;

    public Location(String longitude, String latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }
}
