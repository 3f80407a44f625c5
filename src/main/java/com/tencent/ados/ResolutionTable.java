package com.tencent.ados;

/**
 * Metres per pixel of the Web-Mercator plane at each zoom level, where the world is 256 * 2^zoom
 * pixels wide.
 */
public class ResolutionTable {
    private static final double WORLD_WIDTH = 2 * 20037508.34;

    public static double getResolution(int zoom) {
        // At zoom 0 this is 40075016.68 / 256, about 156543 m per pixel; each zoom step halves it.
        return WORLD_WIDTH / 256 / Math.pow(2, zoom);
    }
}
