package com.tencent.ados;

/**
 * Moves a GPS (WGS-84) position into the offset coordinate system that maps of China are drawn in
 * (GCJ-02). Positions outside China stay as they are.
 */
public class CoordinateCorrector {
    /**
     * Semi-major axis of the ellipsoid in metres, with its eccentricity squared below.
     */
    private static final double EARTH_RADIUS = 6378245.0;
    private static final double ECCENTRICITY_SQUARED = 0.00669342162296594323;

    /**
     * Returns the corrected longitude and latitude, in that order.
     */
    public static double[] correct(double longitude, double latitude) {
        // A box around China, not its outline: a point in the box but outside the border is still
        // shifted.
        if (longitude < 72.004 || longitude > 137.8347 || latitude < 0.8293 || latitude > 55.8271) {
            return new double[]{longitude, latitude};
        }
        // Offsets from 105 E, 35 N, the centre the two shift polynomials are written around.
        double x = longitude - 105.0;
        double y = latitude - 35.0;
        double radLat = latitude / 180.0 * Math.PI;
        // magic turns a shift in metres into degrees at this latitude: the meridian radius for
        // latitude, the prime-vertical radius times cos(lat) for longitude.
        double magic = 1 - ECCENTRICITY_SQUARED * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        double dLat = shiftLatitude(x, y) * 180.0
                / ((EARTH_RADIUS * (1 - ECCENTRICITY_SQUARED)) / (magic * sqrtMagic) * Math.PI);
        double dLng = shiftLongitude(x, y) * 180.0 / (EARTH_RADIUS / sqrtMagic * Math.cos(radLat) * Math.PI);
        // One forward pass only: correcting an already corrected position shifts it again.
        return new double[]{longitude + dLng, latitude + dLat};
    }

    private static double shiftLatitude(double x, double y) {
        return -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
    }

    private static double shiftLongitude(double x, double y) {
        return 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
    }
}
