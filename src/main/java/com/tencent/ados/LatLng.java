/*
 * Stores a latitude and longitude pair as floats, with setters that can be chained.
 */
package com.tencent.ados;

public class LatLng {
    public float lat;
    public float lng;

    public LatLng() {
    }

    public LatLng(float lat, float lng) {
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public String toString(){
        return "lat:" + lat + "  lng:" + lng;
    }

    /**
     * Returns this so that calls can chain, for example new LatLng().setLat(1f).setLng(2f).
     */
    public LatLng setLat(float lat){
        this.lat = lat;
        return this;
    }

    public LatLng setLng(float lng){
        this.lng = lng;
        return this;
    }
}
