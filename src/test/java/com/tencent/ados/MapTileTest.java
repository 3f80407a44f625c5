package com.tencent.ados;

import android.graphics.Bitmap;

import com.tencent.mapsdk.raster.model.TileSource;
import com.tencent.mapsdk.raster.model._u30e;
import com.tencent.mapsdk.rastercore.d.MapEngine;
import com.tencent.mapsdk.rastercore.d.Projection;

import loopback.LoopbackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MapTileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LoopbackServer server;
    private final Semaphore redraws = new Semaphore(0);
    /** A 400 x 300 view that counts the redraws it is asked for. */
    private final Projection projection = new Projection(400, 300) {
        @Override
        public void invalidate() {
            redraws.release();
        }
    };
    private MapEngine engine;
    private TileManager tiles;

    @Before
    public void start() throws Exception {
        server = new LoopbackServer(tmp.getRoot());
        // %1$d is x, %2$d y, %3$d zoom and %4$s the source name, giving paths such as
        // tiles/TENCENT/3/4/3.png.
        engine = new MapEngine(projection, new TileSource(server.url("tiles/%4$s/%3$d/%1$d/%2$d.png")));
        tiles = new TileManager(engine, 1, 2, 3);
    }

    @After
    public void stop() {
        tiles.clear();
        server.close();
        // overseas is static, so it is reset here or it would carry into later tests.
        MapEngine.overseas = false;
    }

    private void serve(int x, int y) throws Exception {
        serve("tiles/TENCENT", 2, x, y);
    }

    private void serve(String folder, int size, int x, int y) throws Exception {
        Bitmap image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        assertTrue(FileIo.writeBytes(new File(tmp.getRoot(), folder + "/3/" + x + "/" + y + ".png"), png.toByteArray()));
    }

    /** Moves the view, updates the grid and waits for its own redraw and one for each tile fetched. */
    private void update(double longitude, int fetched) throws Exception {
        projection.setCentre(new _u30e(-10, longitude), 3);
        tiles.update(false, false);
        // Fails unless fetched + 1 redraws arrive within 10 s.
        assertTrue(redraws.tryAcquire(fetched + 1, 10, TimeUnit.SECONDS));
    }

    private List<String> requests() {
        List<String> sorted = new ArrayList<>(server.requests);
        Collections.sort(sorted);
        return sorted;
    }

    @Test
    public void visibleTilesAreFetchedKeptAcrossAMoveAndDrawn() throws Exception {
        for (int x = 3; x <= 6; x++) {
            for (int y = 3; y <= 4; y++) {
                // 5/4 is left unserved for now, so one visible tile is fetched with no image.
                if (x != 5 || y != 4) {
                    serve(x, y);
                }
            }
        }
        // At zoom 3 the view's centre is pixel (1088, 1081) of the 2048 px world: tiles 3-5 by 3-4.
        update(11.25, 6);
        List<String> expected = new ArrayList<>();
        for (String tile : new String[]{"3/3", "3/4", "4/3", "4/4", "5/3", "5/4"}) {
            expected.add("GET /tiles/TENCENT/3/" + tile + ".png");
        }
        assertEquals(expected, requests());
        RecordingCanvas canvas = new RecordingCanvas();
        // False here, with 5/4 still imageless; true below once every visible tile has an image.
        assertFalse(tiles.draw(canvas));

        serve(5, 4);
        // One tile (256 px) to the east: tiles 4 and 5 are kept, 5/4 that had no image and 6 are fetched.
        update(56.25, 3);
        expected.addAll(Arrays.asList("GET /tiles/TENCENT/3/5/4.png", "GET /tiles/TENCENT/3/6/3.png",
                "GET /tiles/TENCENT/3/6/4.png"));
        Collections.sort(expected);
        assertEquals(expected, requests());
        canvas = new RecordingCanvas();
        assertTrue(tiles.draw(canvas));
        List<String> drawn = new ArrayList<>();
        // Calls come in translate and bitmap pairs; pairs are sorted since draw order is not
        // checked.
        for (int i = 0; i < canvas.calls.size(); i += 2) {
            drawn.add(canvas.calls.get(i) + " " + canvas.calls.get(i + 1));
        }
        Collections.sort(drawn);
        // The centre moved to x 1344, so column 4 starts at 1024 - 1144 = -120; row 3 at 768 - 931
        // = -163, row 4 at 93.
        assertEquals(Arrays.asList("translate -120,-163 bitmap 2x2", "translate -120,93 bitmap 2x2",
                "translate 136,-163 bitmap 2x2", "translate 136,93 bitmap 2x2", "translate 392,-163 bitmap 2x2",
                "translate 392,93 bitmap 2x2"), drawn);
    }

    @Test
    public void aTileLayerIsFetchedAndDrawnOverTheBaseTile() throws Exception {
        // A new TileManager is made once the overlay is in the engine's list; the one from start()
        // was made before.
        engine.getTileOverlays().add(new OverlayOptions(new TileSource(server.url("layer/%3$d/%1$d/%2$d.png"))));
        tiles = new TileManager(engine, 1, 2, 3);
        serve(4, 3);
        serve("layer", 3, 4, 3);
        update(11.25, 6);
        assertTrue(requests().contains("GET /layer/3/4/3.png"));
        RecordingCanvas canvas = new RecordingCanvas();
        tiles.draw(canvas);
        // The layer's 3 px image is drawn after the base tile's 2 px one, at the same place.
        String drawn = (String.join(" ", canvas.calls) + " ").replaceAll("translate \\S+ (?!bitmap)", "");
        assertEquals("translate 136,-163 bitmap 2x2 bitmap 3x3", drawn.trim());
    }

    private List<String> grid(double x, double y, int zoom) {
        List<String> grid = new ArrayList<>();
        for (MapTile tile : tiles.buildTiles(new WorldPoint(x, y), zoom, 400, 300, 256)) {
            RasterTile base = tile.getRasterTiles().get(0);
            grid.add(base.getX() + "/" + base.getY());
        }
        Collections.sort(grid);
        return grid;
    }

    @Test
    public void tilesOutsideTheWorldAreLeftOut() {
        // The view reaches 200 px west of the world's west edge at zoom 2, and over all of it at zoom 0.
        assertEquals(Arrays.asList("0/1", "0/2"), grid(-20037508.34 + 1000, 1000, 2));
        assertEquals(Arrays.asList("0/0"), grid(1000, 1000, 0));
    }

    private MapTile.MapSourceType sourceAt(double latitude, double longitude) {
        projection.setCentre(new _u30e(latitude, longitude), 6);
        tiles.update(false, false);
        return engine.getConfig().getSourceType();
    }

    @Test
    public void overseasViewsOutsideChinaTakeTheOtherSource() {
        assertEquals(MapTile.MapSourceType.TENCENT, sourceAt(48.85, 2.35));
        MapEngine.overseas = true;
        assertEquals(MapTile.MapSourceType.BING, sourceAt(48.85, 2.35));
        assertEquals(MapTile.MapSourceType.TENCENT, sourceAt(39.9, 116.4));
        // Centred on Vladivostok, the view's north-west corner lies in China.
        assertEquals(MapTile.MapSourceType.TENCENT, sourceAt(43.1, 131.9));
        // The satellite source is taken even for a view that would otherwise get BING.
        engine.mapType = 2;
        assertEquals(MapTile.MapSourceType.SATELLITE, sourceAt(48.85, 2.35));

        double[][] inside = {{43.8, 87.6}, {29.65, 91.1}, {45.75, 126.6}, {20.0, 110.3}};
        // The last place's view reaches into China, yet its own centre lies outside the boundary.
        double[][] outside = {{37.57, 126.98}, {47.9, 106.9}, {21.03, 105.85}, {28.6, 77.2}, {43.1, 131.9}};
        for (double[][] places : new double[][][]{inside, outside}) {
            for (double[] place : places) {
                projection.setCentre(new _u30e(place[0], place[1]), 6);
                // The boundary is tested in world coordinates, not latitude and longitude.
                WorldPoint at = projection.getWorldPosition();
                assertEquals(places == inside, ChinaBoundary.contains(at.getX(), at.getY()));
            }
        }
    }
}
