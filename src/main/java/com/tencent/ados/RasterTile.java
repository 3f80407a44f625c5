/*
 * Holds one raster layer for the tile at (x, y, zoom). It asks its TileSource for the raw bytes,
 * keeps the Bitmap handed back through setBitmap, and paints that bitmap at the canvas origin. A
 * tile built from OverlayOptions takes that overlay's source, tag, visibility and z-index. A tile
 * built with the other constructor has no overlay, so its priority is negative infinity, and the
 * priority comparator orders tiles by that value. recycle frees the bitmap and sets a volatile
 * flag that other threads can read.
 */
package com.tencent.ados;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.tencent.mapsdk.raster.model.TileResponse;
import com.tencent.mapsdk.raster.model.TileSource;

import java.util.Comparator;

public final class RasterTile {

    private final int x;
    private final int y;
    private final int zoom;
    private TileSource source;
    private OverlayOptions overlay;
    private Bitmap bitmap;
    private boolean visible = true;
    /**
     * Volatile so that a thread calling isRecycled sees the flag as soon as recycle runs on
     * another thread.
     */
    private volatile boolean recycled = false;
    private String tag;
    private MapTile.MapSourceType sourceType;
    private final int sourceId;

    public static Comparator<RasterTile> getPriorityComparator() {
        return PRIORITY_COMPARATOR;
    }

    /**
     * Overlay tiles always get the CUSTOMER source type. visible is read only once here, while
     * drawTo checks the overlay's visibility again on each call.
     */
    public RasterTile(OverlayOptions options, int x, int y, int zoom,
                      int sourceId) {
        this(options.getTileSource(), x, y, zoom, sourceId, MapTile.MapSourceType.CUSTOMER, options.getTag());
        this.overlay = options;
        visible = overlay.isVisible();
    }

    public RasterTile(TileSource source, int x, int y,
                      int zoom, int sourceId, MapTile.MapSourceType sourceType, String tag) {
        this.source = source;
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.tag = tag;
        this.sourceType = sourceType;
        this.sourceId = sourceId;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append(x).append("_");
        sb.append(y).append("_");
        sb.append(zoom).append("_");
        sb.append(sourceType).append("_");
        sb.append(source.getClass().getCanonicalName());
        return sb.toString();
    }

    public final String getTag() {
        return tag;
    }

    public final void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Returns true only when the bitmap was painted. A hidden overlay, a missing or recycled
     * bitmap, or a failed draw all give false.
     */
    public final boolean drawTo(Canvas canvas) {
        if ((overlay != null) && !overlay.isVisible())
            return false;
        if ((bitmap != null) && !bitmap.isRecycled()) {
            try {
                canvas.drawBitmap(bitmap, 0, 0, null);
                return true;
            } catch (Exception e) {
                if ((bitmap != null) && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = null;
            }
        }
        return false;
    }

    /**
     * 获取瓦片数据
     *
     * @param callFromOverlayTile 传给瓦片源的附加标志
     * @param extraInfo           额外的辅助信息
     * @return 瓦片数据, 失败时为null
     */
    public final byte[] fetchTile(boolean callFromOverlayTile, String extraInfo) {
        try {
            // The source receives sourceId, extraInfo and the flag, in that order, in an Object
            // array. A null response or any exception yields null.
            TileResponse tr = source.fetch(x, y, zoom, sourceType, new Object[]{sourceId, extraInfo, callFromOverlayTile});
            return tr != null ? tr.getData() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getZoom() {
        return zoom;
    }

    public final TileSource getSource() {
        return source;
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void recycle() {
        recycled = true;
        if ((bitmap != null) && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    public final boolean isRecycled() {
        return recycled;
    }

    /**
     * Tiles without an overlay return negative infinity, so they sort first in ascending order.
     */
    public final float getPriority() {
        if (overlay != null) {
            return overlay.getZIndex();
        }
        return Float.NEGATIVE_INFINITY;
    }

    public final int getSourceId() {
        return sourceId;
    }

    public final MapTile.MapSourceType getSourceType() {
        return sourceType;
    }

    static final class TilePriorityComparator implements Comparator {

        @Override
        public final int compare(Object lhs, Object rhs) {
            RasterTile leftTile = (RasterTile) lhs;
            RasterTile rightTile = (RasterTile) rhs;
            // A null left tile sorts first even when the right one is also null; a null right tile
            // is checked only after that.
            if (leftTile == null) {
                return -1;
            }
            if (rightTile == null) {
                return 1;
            }
            return Float.compare(leftTile.getPriority(), rightTile.getPriority());
        }

        private TilePriorityComparator() {
        }

    }

    private static final Comparator<RasterTile> PRIORITY_COMPARATOR = new TilePriorityComparator();

}
