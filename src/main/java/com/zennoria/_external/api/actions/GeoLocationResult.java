package com.zennoria._external.api.actions;

/**
 * One place found by the geocoding search.
 */
public class GeoLocationResult {
    public String name;
    public double latitude;
    public double longitude;
}
