package com.tencent.ados;

import android.graphics.Canvas;
import android.graphics.PointF;

import com.tencent.mapsdk.rastercore.d.MapEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One cell of the tile grid at x, y and zoom: a base layer from the engine's tile source and a
 * layer for each tile overlay, drawn in priority order at the cell's place on the screen.
 */
public class MapTile {
    public enum MapSourceType {
        TENCENT, BING, SATELLITE, CUSTOMER
    }

    private final int x;
    private final int y;
    private final int zoom;
    private final MapSourceType sourceType;
    private final List<RasterTile> rasterTiles = new ArrayList<>();
    private PointF position = new PointF();

    public MapTile(MapEngine engine, int x, int y, int zoom, int sourceId, MapSourceType sourceType,
                   List<OverlayOptions> overlays) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.sourceType = sourceType;
        // The base layer is added first, but the sort below decides the final draw order.
        rasterTiles.add(new RasterTile(engine.getTileSource(), x, y, zoom, sourceId, sourceType, null));
        for (OverlayOptions options : overlays) {
            rasterTiles.add(new RasterTile(options, x, y, zoom, sourceId));
        }
        // Collections.sort is stable, so among equal priorities the base layer stays before the
        // overlays.
        Collections.sort(rasterTiles, RasterTile.getPriorityComparator());
    }

    /**
     * The screen position of the tile's top-left corner.
     */
    public void setPosition(PointF position) {
        this.position = position;
    }

    public int getZoom() {
        return zoom;
    }

    public List<RasterTile> getRasterTiles() {
        return rasterTiles;
    }

    /**
     * Takes over the bitmaps that an earlier tile of the same cell holds for the same sources.
     * True when a layer is still without one, so the tile needs fetching.
     */
    public boolean matches(List<RasterTile> previous) {
        boolean missing = false;
        for (RasterTile tile : rasterTiles) {
            for (RasterTile old : previous) {
                // Sources match by identity, not equals; a recycled bitmap is never taken over, so
                // that layer gets fetched again.
                if (old.getSource() == tile.getSource() && old.getBitmap() != null && !old.getBitmap().isRecycled()) {
                    tile.setBitmap(old.getBitmap());
                    break;
                }
            }
            // One layer without a bitmap makes the whole tile count as missing, even when the
            // others were taken over.
            missing |= tile.getBitmap() == null;
        }
        return missing;
    }

    /**
     * Draws the layers at the tile's position; true when every visible layer drew.
     */
    public boolean drawTo(Canvas canvas) {
        boolean drawn = true;
        // save and restore keep the translation from carrying over to the next tile drawn on this
        // canvas.
        canvas.save();
        canvas.translate(position.x, position.y);
        for (RasterTile tile : rasterTiles) {
            // A hidden layer that fails to draw does not mark the tile incomplete.
            if (!tile.drawTo(canvas) && tile.isVisible()) {
                drawn = false;
            }
        }
        canvas.restore();
        return drawn;
    }

    public void recycle() {
        for (RasterTile tile : rasterTiles) {
            tile.recycle();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MapTile)) {
            return false;
        }
        MapTile other = (MapTile) o;
        // Position and layers are left out, so the same cell and source type compare equal from
        // frame to frame.
        return x == other.x && y == other.y && zoom == other.zoom && sourceType == other.sourceType;
    }

    @Override
    public int hashCode() {
        return ((x * 31 + y) * 31 + zoom) * 31 + sourceType.hashCode();
    }
}
