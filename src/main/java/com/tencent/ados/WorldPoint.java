package com.tencent.ados;

/**
 * A point of the Web-Mercator plane in metres: x grows eastward and y northward from where the
 * equator meets the prime meridian.
 */
public class WorldPoint {
    /**
     * Both coordinates are fixed by the constructor; a point never moves.
     */
    private final double x;
    private final double y;

    public WorldPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
