package com.tencent.ados;

/**
 * Forward geocoding: an address in GeocodeOptions, the location to GeocodeCallback.
 */
public interface Geocoder {
    /**
     * The result arrives through callback, not as a return value.
     */
    void geocode(GeocodeOptions options, GeocodeCallback callback);
}
