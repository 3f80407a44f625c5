package com.tencent.ados;

/**
 * A coarse outline of China, borders and coast, for telling whether a point of the Web-Mercator
 * plane lies in China.
 */
public class ChinaBoundary {
    /**
     * Half the equator in Web-Mercator metres; x and y both run from minus to plus this value.
     */
    private static final double HALF_WORLD = 20037508.34;
    /** Longitude, latitude pairs around the outline. */
    private static final double[] OUTLINE = {
            135.1, 48.4, 133.1, 45.1, 131.0, 44.9, 131.3, 42.9, 130.6, 42.4, 128.1, 41.4, 124.4, 40.0,
            121.2, 38.7, 122.7, 37.4, 120.3, 36.0, 121.9, 30.9, 122.1, 29.9, 122.0, 25.4, 121.0, 21.9,
            117.0, 23.0, 114.3, 22.2, 111.0, 19.6, 109.5, 18.2, 108.6, 19.1, 108.0, 21.5, 106.7, 22.0,
            105.3, 23.3, 103.9, 22.5, 102.1, 22.4, 101.7, 21.2, 100.1, 21.5, 99.2, 22.1, 98.7, 23.9,
            97.5, 24.0, 98.7, 25.9, 97.5, 28.3, 96.0, 29.4, 94.0, 28.9, 92.0, 27.8, 89.0, 27.3,
            88.1, 27.9, 86.0, 27.9, 84.0, 28.5, 81.3, 30.1, 79.0, 31.3, 78.8, 32.5, 79.0, 35.5,
            77.8, 35.6, 74.9, 37.2, 73.5, 39.4, 76.0, 40.4, 80.2, 42.0, 80.4, 45.0, 82.5, 45.2,
            83.0, 47.2, 85.5, 47.0, 87.3, 49.2, 90.9, 45.2, 95.3, 44.3, 96.4, 42.7, 100.8, 42.7,
            105.0, 41.6, 110.4, 42.6, 112.0, 43.7, 116.6, 46.3, 119.9, 46.6, 115.6, 47.9, 117.4, 49.6,
            119.2, 50.0, 120.8, 52.5, 123.3, 53.6, 126.0, 52.8, 127.5, 49.8, 130.7, 48.9, 132.5, 47.7};
    /**
     * Projected once here, so each contains call only compares metres.
     */
    private static final double[] XS = new double[OUTLINE.length / 2];
    private static final double[] YS = new double[OUTLINE.length / 2];

    static {
        for (int i = 0; i < XS.length; i++) {
            // Longitude scales linearly: 180 degrees maps to HALF_WORLD, so 90 degrees maps to
            // about 10018754.
            XS[i] = OUTLINE[2 * i] * HALF_WORLD / 180;
            // Mercator y is ln(tan(45 degrees + lat/2)) scaled; the equator maps to 0 and y grows
            // faster toward the poles.
            YS[i] = Math.log(Math.tan((90 + OUTLINE[2 * i + 1]) * Math.PI / 360)) * HALF_WORLD / Math.PI;
        }
    }

    /**
     * The outline is built in, so the test is always there to use.
     */
    public static boolean isEnabled() {
        return true;
    }

    /**
     * Whether the point (x, y), in metres, lies inside the outline: a ray from it eastward
     * crosses the outline an odd number of times.
     */
    public static boolean contains(double x, double y) {
        boolean inside = false;
        // j trails i by one, so each pass tests the edge from vertex j to vertex i, the first pass
        // closing the ring from last to first.
        for (int i = 0, j = XS.length - 1; i < XS.length; j = i++) {
            // Only an edge that straddles the ray's height counts; a horizontal edge never does,
            // so the division below is never by zero.
            if ((YS[i] > y) != (YS[j] > y)
                    && x < XS[j] + (y - YS[j]) * (XS[i] - XS[j]) / (YS[i] - YS[j])) {
                inside = !inside;
            }
        }
        return inside;
    }
}
