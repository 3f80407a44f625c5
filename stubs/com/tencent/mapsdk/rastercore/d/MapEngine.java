// Stand-in for the vendor map SDK's map engine: projection, tile settings, map type, base tile source.
package com.tencent.mapsdk.rastercore.d;

import com.tencent.ados.MapTile;
import com.tencent.ados.OverlayOptions;
import com.tencent.mapsdk.raster.model.TileSource;

import java.util.ArrayList;
import java.util.List;

public class MapEngine {
    /** Whether the map is set up for use outside China. */
    public static boolean overseas;
    /** 2 is the satellite map. */
    public int mapType;
    private final Projection projection;
    private final TileSource tileSource;
    private final Config config = new Config();
    private final List<OverlayOptions> tileOverlays = new ArrayList<>();

    public MapEngine(Projection projection, TileSource tileSource) {
        this.projection = projection;
        this.tileSource = tileSource;
    }

    public static boolean isOverseas() {
        return overseas;
    }

    public Projection getProjection() {
        return projection;
    }

    /** The viewport is the projection's view. */
    public Projection getViewport() {
        return projection;
    }

    public Config getConfig() {
        return config;
    }

    public int getMapType() {
        return mapType;
    }

    public TileSource getTileSource() {
        return tileSource;
    }

    /** The tile layers drawn over the base tiles. */
    public List<OverlayOptions> getTileOverlays() {
        return tileOverlays;
    }

    public static class Config {
        public boolean largeTile;
        private int tileSize = 256;
        private MapTile.MapSourceType sourceType = MapTile.MapSourceType.TENCENT;

        public boolean isLargeTile() {
            return largeTile;
        }

        public int getTileSize() {
            return tileSize;
        }

        public void setTileSize(int tileSize) {
            this.tileSize = tileSize;
        }

        public MapTile.MapSourceType getSourceType() {
            return sourceType;
        }

        public void setSourceType(MapTile.MapSourceType sourceType) {
            this.sourceType = sourceType;
        }
    }
}
