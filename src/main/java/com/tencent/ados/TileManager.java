/*
 * Works out which MapTiles cover the view, keeps them in step as the view changes, and paints
 * them. update chooses the source type and rebuilds the grid through buildTiles. It then lets
 * reuseTiles compare the new grid with the old list, and sends the tiles it collects to the
 * TileFetcher. currentTiles holds the grid at the shown level. previousTiles keeps a grid one
 * level away, which draw paints underneath until the current grid draws completely. update has to
 * fill these lists before draw has anything to paint.
 */
package com.tencent.ados;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;

import com.tencent.mapsdk.rastercore.d.MapEngine;
import com.tencent.mapsdk.rastercore.d.Projection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TileManager {
    private MapEngine engine;
    private Projection projection;
    private int cursor = 0;
    ArrayList<MapTile> tiles = null;
    ArrayList<MapTile> currentTiles = null;
    ArrayList<MapTile> previousTiles = null;
    private PaintFlagsDrawFilter drawFilter;
    TileFetcher fetcher;
    private List<OverlayOptions> overlays;
    private int bingSourceId;

    public void setBingSourceId(int bingSourceId) {
        this.bingSourceId = bingSourceId;
    }

    public void setTencentSourceId(int tencentSourceId) {
        this.tencentSourceId = tencentSourceId;
    }

    public void setSatelliteSourceId(int satelliteSourceId) {
        this.satelliteSourceId = satelliteSourceId;
    }

    private int tencentSourceId;
    private int satelliteSourceId;


    public TileManager(MapEngine engine, int tencentSourceId, int bingSourceId, int satelliteSourceId) {
        this.engine = engine;
        this.projection = engine.getProjection();
        this.fetcher = new TileFetcher(engine);
        this.overlays = engine.getTileOverlays();
        this.tencentSourceId = tencentSourceId;
        this.bingSourceId = bingSourceId;
        this.satelliteSourceId = satelliteSourceId;
    }

    /**
     * 释放切片
     *
     * @param tiles 瓦片列表
     */
    private static void recycleTiles(ArrayList<MapTile> tiles) {
        if (tiles == null) {
            return;
        }
        // Recycles every tile and empties the list in place, so any other field that still points
        // at the same list also sees it empty.
        Iterator<MapTile> ite = tiles.iterator();
        MapTile tile;
        while (ite.hasNext()) {
            tile = ite.next();
            tile.recycle();
        }
        tiles.clear();
    }

    /**
     * 重用已经有的电子格栅
     *
     * @param newTiles     新的瓦片列表
     * @param currentTiles 当前的瓦片列表
     * @param outTiles     带出的列表
     */
    private static void reuseTiles(ArrayList<MapTile> newTiles, ArrayList<MapTile> currentTiles,
                                   ArrayList<MapTile> outTiles) {
        if ((newTiles == null) || (newTiles.size() == 0)) {
            return;
        }

        MapTile newTile;
        MapTile currentTile;
        List<RasterTile> existOverlays;
        for (int i = 0; i < newTiles.size(); i++) {
            existOverlays = null;
            newTile = newTiles.get(i);
            if (newTile == null) {
                continue;
            }
            // The first equal tile in currentTiles gives up its raster tiles and is removed, so
            // the recycle pass below skips it. The new tile goes to outTiles when no equal tile
            // existed or when matches accepts the old raster tiles.
            if ((currentTiles != null) && (currentTiles.size() > 0)) {
                for (int j = 0; j < currentTiles.size(); j++) {
                    currentTile = currentTiles.get(j);
                    if (currentTile.equals(newTile)) {
                        existOverlays = currentTile.getRasterTiles();
                        currentTiles.remove(j);
                        break;
                    }
                }
            }
            if ((existOverlays == null) || newTile.matches(existOverlays)) {
                if (outTiles != null) {
                    outTiles.add(newTile);
                }
            }
        }
        // Tiles still left here had no counterpart in the new grid and are recycled. A failing
        // recycle is ignored so that the remaining tiles are still freed.
        if (currentTiles != null) {
            for (MapTile tile : currentTiles) {
                if ((tile != null) && (tile.getRasterTiles() != null)) {
                    try {
                        tile.recycle();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        if (currentTiles != null) {
            currentTiles.clear();
        }
    }

    private boolean drawTiles(Canvas canvas, ArrayList<MapTile> tiles) {
        double resolution = this.projection.getZoomState().getResolution();
        PointF pivot = this.projection.getPivot();

        boolean ret = true;
        if (tiles != null && tiles.size() > 0) {
            int tileZoom = tiles.get(0).getZoom();
            int currentZoom = projection.getZoomState().getZoom();
            if (engine.getConfig().isLargeTile()) {
                currentZoom -= 1;
            }

            // 按当前级别与瓦片级别之差缩放画布
            resolution *= Math.pow(2, (currentZoom - tileZoom));
            // For example, a base resolution of 1 with the view at level 11 and tiles at level 10
            // gives 2, so the canvas is doubled about the pivot. save and restore are paired only
            // when scaling happens.
            if (resolution != 1) {
                Matrix matrix = new Matrix();
                canvas.save();
                matrix.reset();
                matrix.postScale((float) resolution, (float) resolution, pivot.x, pivot.y);
                canvas.concat(matrix);
            }

            MapTile tile;
            try {
                for (int i = 0; i < tiles.size(); i++) {
                    tile = tiles.get(i);
                    if (tile != null) {
                        // ret becomes false if any tile fails to draw, and stays true for a null
                        // or empty list. A Throwable ends the loop without setting ret itself.
                        if (!tile.drawTo(canvas)) {
                            ret = false;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            if (resolution != 1) {
                canvas.restore();
            }
        }
        return ret;
    }

    private ArrayList<MapTile> loadTiles(int zoom) {
        return buildTiles(projection.getWorldPosition(), zoom,
                projection.getWidth(), projection.getHeight(), engine.getConfig().getTileSize());
    }

    /**
     * Types other than the three mapped here, such as CUSTOMER, give -1.
     */
    public int getSourceId(MapTile.MapSourceType type) {
        switch (type) {
            case TENCENT:
                return tencentSourceId;
            case BING:
                return bingSourceId;
            case SATELLITE:
                return satelliteSourceId;
            default:
                return -1;
        }
    }

    /**
     * Offsets tile (tileX, tileY) from tile (i, j), which sits at basePoint. Returns null when the
     * index falls outside the 2^zoom square grid or the tile lies fully off the w by h screen. For
     * example, with tileSize 256 and w 1080, x positions of -256 and 1080 are both rejected,
     * because the tile would only touch the edge.
     */
    PointF tilePosition(int tileX, int tileY, int i, int j, PointF basePoint, int w, int h, int tileSize, int zoom) {
        PointF p = new PointF();
        if ((tileX < 0) || (tileY < 0) || (tileX >= Math.pow(2, zoom)) || (tileY >= Math.pow(2, zoom))) {
            return null;
        }

        p.x = basePoint.x + (tileX - i) * tileSize;
        p.y = basePoint.y + (tileY - j) * tileSize;
        if ((p.x + tileSize <= 0) || (p.x >= w) || (p.y + tileSize <= 0) || (p.y >= h)) {
            return null;
        }

        return p;
    }


    public ArrayList<MapTile> buildTiles(WorldPoint position, int zoom, int width, int height, int tileSize) {
        // In large-tile mode the zoom passed in is already one below the view's, so adding one
        // back uses the resolution of the view's own level.
        double resolution = ResolutionTable.getResolution(engine.getConfig().isLargeTile() ? zoom + 1 : zoom);
        MapTile.MapSourceType type = engine.getConfig().getSourceType();

        int size = tileSize;
        double deltaWorldPointX_l = position.getX() - -2.003750834E7D;
        double deltaWorldPointY_l = 2.003750834E7D - position.getY();
        // Truncating the offset from the constant origin, divided by the tile's world width, gives
        // the column and row under position. Rows count downward.
        int tileX_l = (int) (deltaWorldPointX_l / (size * resolution));
        int tileY_l = (int) (deltaWorldPointY_l / (size * resolution));
        WorldPoint intializedCoord = new WorldPoint(tileX_l * size * resolution + -2.003750834E7D, 2.003750834E7D - tileY_l * size * resolution);
        PointF basePoint = projection.getPivot();
        PointF tmpPointF = new PointF();
        // The tile's corner is converted back into screen pixels relative to the pivot. y is
        // flipped because world y grows upward while rows grow downward.
        tmpPointF.x = (float) ((intializedCoord.getX() - position.getX()) / resolution + basePoint.x);
        tmpPointF.y = (float) (basePoint.y - (intializedCoord.getY() - position.getY()) / resolution);
        basePoint = tmpPointF;

        MapTile tile = new MapTile(engine, tileX_l, tileY_l, zoom, getSourceId(type), type, overlays);
        tile.setPosition(basePoint);

        ArrayList<MapTile> tiles = new ArrayList<>();
        tiles.add(tile);
        // 从中心瓦片逐圈向外扩展, 直到某一圈没有可见瓦片为止
        int cnt = 1;
        while (true) {
            boolean added = false;
            // Ring cnt first covers its top and bottom rows across columns -cnt to +cnt, then the
            // side cells between those rows, so each cell is checked once. For example, cnt 1
            // checks 6 + 2 = 8 cells.
            for (int i = tileX_l - cnt; i <= tileX_l + cnt; ++i) {
                PointF realPointF = tilePosition(i, tileY_l + cnt, tileX_l, tileY_l, basePoint, width, height,
                        tileSize, zoom);
                if (realPointF != null) {
                    added = true;
                    tile = new MapTile(engine, i, tileY_l + cnt, zoom, getSourceId(type), type, overlays);
                    tile.setPosition(realPointF);
                    tiles.add(tile);
                }
                realPointF = tilePosition(i, tileY_l - cnt, tileX_l, tileY_l, basePoint, width, height, tileSize, zoom);
                if (realPointF != null) {
                    added = true;
                    tile = new MapTile(engine, i, tileY_l - cnt, zoom, getSourceId(type), type, overlays);
                    tile.setPosition(realPointF);
                    tiles.add(tile);
                }
            }
            for (int i = tileY_l + cnt - 1; i > tileY_l - cnt; --i) {
                PointF realPointF = tilePosition(tileX_l + cnt, i, tileX_l, tileY_l, basePoint, width, height, tileSize,
                        zoom);
                if (realPointF != null) {
                    added = true;
                    tile = new MapTile(engine, tileX_l + cnt, i, zoom, getSourceId(type), type, overlays);
                    tile.setPosition(realPointF);
                    tiles.add(tile);
                }
                realPointF = tilePosition(tileX_l - cnt, i, tileX_l, tileY_l, basePoint, width, height, tileSize, zoom);
                if (realPointF != null) {
                    added = true;
                    tile = new MapTile(engine, tileX_l - cnt, i, zoom, getSourceId(type), type, overlays);
                    tile.setPosition(realPointF);
                    tiles.add(tile);
                }
            }
            if (!added) {
                break;
            }
            ++cnt;
        }
        return tiles;
    }

    /**
     * After this, currentTiles is empty, so the next update rebuilds every tile and fetches them
     * all.
     */
    public void clear() {
        recycleTiles(currentTiles);
        recycleTiles(previousTiles);
        fetcher.cancelAll();
    }

    public void update(boolean zoomIn, boolean req) {
        // Source selection runs only when not zooming in. Map type 2 picks SATELLITE. An overseas
        // view with no viewport bound point inside ChinaBoundary picks BING, provided the boundary
        // check is enabled or the zoom is above 6. Anything else picks TENCENT. A change of source
        // recycles both grids, so tiles from the old source are never reused.
        if (!zoomIn) {
            MapTile.MapSourceType prev = MapTile.MapSourceType.TENCENT;
            MapTile.MapSourceType next = MapTile.MapSourceType.TENCENT;
            if (engine.getMapType() == 2) {
                next = MapTile.MapSourceType.SATELLITE;
            } else if ((MapEngine.isOverseas() && ChinaBoundary.isEnabled() && !isInChina())
                    || (MapEngine.isOverseas() && projection.getZoomState().getZoom() > 6 && !isInChina())) {
                next = MapTile.MapSourceType.BING;
            } else {
                next = MapTile.MapSourceType.TENCENT;
            }
            prev = engine.getConfig().getSourceType();
            if (prev != next) {
                engine.getConfig().setSourceType(next);
                recycleTiles(currentTiles);
                recycleTiles(previousTiles);
            }
        }

        // Large-tile mode loads 512-pixel tiles one level below the view; for example, view zoom
        // 12 loads level-11 tiles.
        int tileSize = engine.getConfig().isLargeTile() ? 512 : 256;
        engine.getConfig().setTileSize(tileSize);
        int zoom = projection.getZoomState().getZoom();
        zoom = engine.getConfig().isLargeTile() ? zoom - 1 : zoom;

        int currLevel = -1;
        ArrayList<MapTile> currTiles = null;
        if ((currentTiles != null) && (currentTiles.size() > 0)) {
            currTiles = currentTiles;
            currLevel = currTiles.get(0).getZoom();
        }
        int delta = currLevel - zoom;
        if ((delta != 0) || req) {
            ArrayList<MapTile> prevTiles = null;
            int prevLevel = -1;
            if ((previousTiles != null) && (previousTiles.size() > 0)) {
                prevTiles = previousTiles;
                prevLevel = prevTiles.get(0).getZoom();
            }

            // Returning to the level held in previousTiles swaps that grid back in. A one-level
            // step keeps the old current grid as previousTiles, and a larger jump recycles it. For
            // example, current at 10 and previous at 11 with the view moving to 11 swaps the two
            // grids.
            if ((zoom == prevLevel) && (prevLevel != -1)) {
                currentTiles = prevTiles;
            }
            if (Math.abs(delta) == 1) {
                previousTiles = currTiles;
            } else if (delta != 0) {
                recycleTiles(previousTiles);
            }
        }
        ArrayList<MapTile> loading = new ArrayList<MapTile>();
        ArrayList<MapTile> out = null;
        // The fallback grid is rebuilt at its own level for the new view, but no loading list is
        // passed, so nothing is fetched for it.
        if ((previousTiles != null) && (previousTiles.size() > 0)) {
            out = loadTiles(previousTiles.get(0).getZoom());
            reuseTiles(out, previousTiles, null);
            previousTiles = out;
        }

        // Only the tiles that reuseTiles places in loading are handed to the fetcher. The
        // projection's invalidate is then called.
        out = loadTiles(zoom);
        reuseTiles(out, currentTiles, loading);
        currentTiles = out;

        fetcher.request(loading);
        engine.getProjection().invalidate();
    }

    public boolean draw(Canvas canvas) {
        // previousTiles is painted first so that the current grid covers it. Only the current grid
        // uses bitmap filtering, and the filter is cleared afterward so it does not apply to later
        // drawing.
        drawTiles(canvas, previousTiles);
        if (drawFilter == null) {
            drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
        }
        canvas.setDrawFilter(drawFilter);
        boolean ret = drawTiles(canvas, currentTiles);
        canvas.setDrawFilter(null);
        // Once every current tile has drawn, the fallback grid is no longer needed and is
        // recycled.
        if (ret) {
            recycleTiles(previousTiles);
            return true;
        }

        return false;
    }

    public boolean isInChina() {
        // Returns true as soon as any viewport bound point lies inside ChinaBoundary; an empty
        // bounds array gives false.
        WorldPoint[] bound = engine.getViewport().getBounds();

        boolean inChina = false;
        for (WorldPoint p : bound) {
            inChina |= ChinaBoundary.contains(p.getX(), p.getY());
            if (inChina) {
                break;
            }
        }

        return inChina;
    }

}
