package com.tencent.mapsdk.raster.model;

// Stand-in for the vendor map SDK's geo point: a latitude and a longitude in degrees.
public final class _u30e {
    private final double latitude;
    private final double longitude;

    public _u30e(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** The longitude. */
    public double _̎() {
        return longitude;
    }

    /** The latitude. */
    public double _̍() {
        return latitude;
    }
}
