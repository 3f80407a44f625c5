// Stand-in for the vendor map SDK's geo bounds: the smallest box around some points.
package com.tencent.mapsdk.raster.model;

import java.util.List;

public final class _u310 {
    private double south = Double.MAX_VALUE;
    private double west = Double.MAX_VALUE;
    private double north = -Double.MAX_VALUE;
    private double east = -Double.MAX_VALUE;

    public _u310(List<_u30e> points) {
        for (_u30e p : points) {
            south = Math.min(south, p._̍());
            north = Math.max(north, p._̍());
            west = Math.min(west, p._̎());
            east = Math.max(east, p._̎());
        }
    }

    /** Whether this box holds all of the other. */
    public boolean _̅(_u310 other) {
        return south <= other.south && north >= other.north && west <= other.west && east >= other.east;
    }

    /** Whether this box and the other overlap. */
    public boolean _̍(_u310 other) {
        return south <= other.north && north >= other.south && west <= other.east && east >= other.west;
    }
}
