/*
 * Holds display settings for an overlay backed by a tile source. Each instance takes a distinct
 * numeric string id from a class-wide counter, and equality depends on that id alone. Visibility
 * starts as true in the constructor.
 */
package com.tencent.ados;

public final class OverlayOptions {
    /**
     * Shared by all instances: each constructor call takes the current value and then increments
     * it, so ids run "0", "1", "2" in creation order.
     */
    private static int sId = 0;

    private String id;
    private boolean visible;
    private float zIndex;
    private boolean clickable;
    private com.tencent.mapsdk.raster.model.TileSource tileSource;
    private String tag;

    public OverlayOptions(com.tencent.mapsdk.raster.model.TileSource tileSource) {
        this.id = String.valueOf(sId++);
        this.visible = true;
        this.tileSource = tileSource;
    }

    @Override
    public final boolean equals(Object o) {
        // Only id is compared.
        if (o == null || !(o instanceof OverlayOptions)) return false;
        OverlayOptions other = (OverlayOptions) o;
        return id.equals(other.id);
    }

    public final float getZIndex() {
        return zIndex;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final com.tencent.mapsdk.raster.model.TileSource getTileSource() {
        return tileSource;
    }

    public final String getTag() {
        return tag;
    }

    public final boolean isClickable() {
        return clickable;
    }
}
