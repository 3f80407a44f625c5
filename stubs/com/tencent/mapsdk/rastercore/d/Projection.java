// Stand-in for the vendor map SDK's projection: a Web-Mercator view around a centre at a zoom level.
package com.tencent.mapsdk.rastercore.d;

import android.graphics.PointF;

import com.tencent.ados.WorldPoint;
import com.tencent.mapsdk.raster.model._u30e;

import java.util.ArrayList;
import java.util.List;

/**
 * The view is width x height pixels; at a zoom level the world is 256 * 2^level pixels wide.
 */
public class Projection {
    private static final double HALF_WORLD = 20037508.34;
    private final int width;
    private final int height;
    private double centreX;
    private double centreY;
    private float level;

    public Projection(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setCentre(_u30e centre, float level) {
        double[] world = toWorld(centre);
        centreX = world[0];
        centreY = world[1];
        this.level = level;
    }

    public ZoomState getZoomState() {
        return new ZoomState();
    }

    public PointF getPivot() {
        return new PointF(width / 2F, height / 2F);
    }

    public WorldPoint getWorldPosition() {
        return new WorldPoint(centreX, centreY);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Asks for a redraw; the stand-in draws nothing itself. */
    public void invalidate() {
    }

    /** The corners of the view in world metres. */
    public WorldPoint[] getBounds() {
        double halfWidth = width / 2.0 * metresPerPixel();
        double halfHeight = height / 2.0 * metresPerPixel();
        return new WorldPoint[]{new WorldPoint(centreX - halfWidth, centreY + halfHeight),
                new WorldPoint(centreX + halfWidth, centreY + halfHeight),
                new WorldPoint(centreX + halfWidth, centreY - halfHeight),
                new WorldPoint(centreX - halfWidth, centreY - halfHeight)};
    }

    /** The geo point at a screen point. */
    public _u30e _̅(int x, int y) {
        double worldX = centreX + (x - width / 2.0) * metresPerPixel();
        double worldY = centreY - (y - height / 2.0) * metresPerPixel();
        double latitude = Math.atan(Math.exp(worldY * Math.PI / HALF_WORLD)) * 360 / Math.PI - 90;
        return new _u30e(latitude, worldX * 180 / HALF_WORLD);
    }

    /** The screen point of a geo point. */
    public PointF _̅(_u30e point) {
        double[] world = toWorld(point);
        return new PointF((float) (width / 2.0 + (world[0] - centreX) / metresPerPixel()),
                (float) (height / 2.0 - (world[1] - centreY) / metresPerPixel()));
    }

    /** The geo bounds of the view. */
    public com.tencent.mapsdk.raster.model._u310 _̎() {
        List<_u30e> corners = new ArrayList<>();
        corners.add(_̅(0, 0));
        corners.add(_̅(width, height));
        return new com.tencent.mapsdk.raster.model._u310(corners);
    }

    private static double[] toWorld(_u30e point) {
        return new double[]{point._̎() * HALF_WORLD / 180,
                Math.log(Math.tan((90 + point._̍()) * Math.PI / 360)) * HALF_WORLD / Math.PI};
    }

    private double metresPerPixel() {
        return 2 * HALF_WORLD / 256 / Math.pow(2, level);
    }

    public class ZoomState {
        /** The whole zoom level. */
        public int getZoom() {
            return (int) Math.floor(level);
        }

        /** How much the view is scaled beyond its whole zoom level. */
        public double getResolution() {
            return Math.pow(2, level - getZoom());
        }
    }
}
