package com.tencent.ados;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mapsdk.rastercore.d.MapEngine;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fetches, off the caller's thread, the layers of map tiles that have no bitmap yet, and asks the
 * engine's projection for a redraw as each tile is through.
 */
public class TileFetcher {
    private final MapEngine engine;
    private final AtomicInteger generation = new AtomicInteger();

    public TileFetcher(MapEngine engine) {
        this.engine = engine;
    }

    public void request(List<MapTile> tiles) {
        // Taken at request time; cancelAll raises the counter, and jobs whose number no longer
        // matches stop.
        final int requested = generation.get();
        for (final MapTile tile : tiles) {
            AsyncTaskRunner.execute(() -> {
                for (RasterTile raster : tile.getRasterTiles()) {
                    if (raster.getBitmap() != null || raster.isRecycled()) {
                        continue;
                    }
                    // Checked before fetching, so a cancelled job starts no fetch.
                    if (generation.get() != requested) {
                        return;
                    }
                    byte[] data = raster.fetchTile(raster.getSourceType() == MapTile.MapSourceType.CUSTOMER,
                            raster.getTag());
                    // A failed fetch or undecodable data sets a null bitmap, so the layer counts
                    // as missing again later.
                    Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                    // Checked again after the fetch, which may take long, so a cancelled result
                    // never lands on a tile.
                    if (generation.get() != requested) {
                        return;
                    }
                    raster.setBitmap(bitmap);
                }
                engine.getProjection().invalidate();
            });
        }
    }

    /**
     * Fetches not yet started are dropped; those under way finish, but hand nothing on.
     */
    public void cancelAll() {
        generation.incrementAndGet();
    }
}
