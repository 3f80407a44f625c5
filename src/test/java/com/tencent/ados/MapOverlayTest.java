package com.tencent.ados;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.tencent.mapsdk.raster.model._u305;
import com.tencent.mapsdk.raster.model._u30e;
import com.tencent.mapsdk.raster.model._u313;
import com.tencent.mapsdk.rastercore.d.Projection;
import com.tencent.mapsdk.rastercore.d._u310;
import com.tencent.mapsdk.rastercore.d._u312;
import com.tencent.tencentmap.mapsdk.map.MapView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testutil.TestApks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapOverlayTest {
    /**
     * Built latitude first; CoordinateCorrector.correct below takes longitude first.
     */
    private static final _u30e BEIJING = new _u30e(39.9, 116.4);
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A 400 x 300 map around Beijing at zoom level 12. */
    private static _u310 map() {
        Projection projection = new Projection(400, 300);
        projection.setCentre(BEIJING, 12);
        return new _u310(RuntimeEnvironment.getApplication(), projection);
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 300);
    }

    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Pooled event; it is recycled only after dispatch has returned.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static Rect bounds(View view) {
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void markerSitsOnItsPointTogglesItsWindowOnTapAndIsDragged() {
        _u310 map = map();
        MapView view = map._̐();
        List<String> drags = new ArrayList<>();
        map._̕().markerDrag = new _u312.MarkerDragListener() {
            @Override
            public void _̅(com.tencent.mapsdk.raster.model._u312 marker) {
                drags.add("drag " + marker.getId());
            }

            @Override
            public void _̎(com.tencent.mapsdk.raster.model._u312 marker) {
                drags.add("start " + marker.getId());
            }

            @Override
            public void _̍(com.tencent.mapsdk.raster.model._u312 marker) {
                drags.add("end " + marker.getId());
            }
        };
        _u313 options = new _u313();
        options.position = BEIJING;
        options.title = "Title";
        options.snippet = "Snippet";
        options.draggable = true;
        MarkerOverlay marker = new MarkerOverlay(map, options);
        layout(view);
        View icon = view.getChildAt(0);
        // The default 20 x 30 icon stands on the map's centre with its bottom centre.
        assertEquals(new Rect(190, 120, 210, 150), bounds(icon));

        // (200, 140) falls inside the icon's bounds of 190..210 by 120..150, so this tap hits the
        // marker.
        touch(view, MotionEvent.ACTION_DOWN, 200, 140);
        touch(view, MotionEvent.ACTION_UP, 200, 140);
        assertTrue(marker.isInfoWindowShown());
        // Laid out again because the window was added after the first layout, and until then its
        // bounds are all zero.
        layout(view);
        View window = view.getChildAt(1);
        assertTrue(window instanceof InfoWindow);
        // The window's bottom rests on the icon's top (120), centred on its x of 200.
        assertEquals(120, window.getBottom());
        assertEquals(200, window.getLeft() + window.getWidth() / 2);
        touch(view, MotionEvent.ACTION_DOWN, 200, 140);
        touch(view, MotionEvent.ACTION_UP, 200, 140);
        // The checks below hold only once due main-looper work has run, so the clock is moved on
        // first.
        idle(1000);
        assertFalse(marker.isInfoWindowShown());
        assertEquals(1, view.getChildCount());

        touch(view, MotionEvent.ACTION_DOWN, 200, 140);
        // Holding past the long-press timeout is what turns this touch into a drag.
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        touch(view, MotionEvent.ACTION_MOVE, 300, 200);
        touch(view, MotionEvent.ACTION_UP, 300, 200);
        String id = marker.getId();
        assertEquals(Arrays.asList("start " + id, "drag " + id, "end " + id), drags);
        // The marker stands 25 px (dp at density 1) above where the finger let go.
        assertEquals(new Rect(290, 145, 310, 175), bounds(icon));
    }

    @Test
    public void infoWindowStaysOnTheTopSideOfARotatedMarker() {
        _u310 map = map();
        _u313 options = new _u313();
        options.position = BEIJING;
        options.title = "Title";
        options.anchorY = 0.5F;
        options.rotation = 200;
        MarkerOverlay marker = new MarkerOverlay(map, options);
        marker.showInfoWindow();
        layout(map._̐());
        View window = map._̐().getChildAt(1);
        // The icon's bottom centre, 15 px below its anchor, turns 200 degrees to (5, -14) from it.
        assertEquals(136, window.getBottom());
        assertEquals(205, window.getLeft() + window.getWidth() / 2);
    }

    @Test
    public void correctedMarkerStandsOnTheShiftedPoint() {
        _u310 map = map();
        _u313 options = new _u313();
        options.position = BEIJING;
        options.correctCoordinates = true;
        new MarkerOverlay(map, options);
        layout(map._̐());
        // Arguments and result are longitude first, the reverse of the _u30e constructor, hence
        // the swap below.
        double[] shifted = CoordinateCorrector.correct(116.4, 39.9);
        assertEquals(116.406, shifted[0], 0.001);
        assertEquals(39.901, shifted[1], 0.001);
        PointF at = map._̍()._̅(new _u30e(shifted[1], shifted[0]));
        View icon = map._̐().getChildAt(0);
        // 10 is half the default icon's 20 px width.
        assertEquals(Math.round(at.x) - 10, icon.getLeft());
        assertEquals(Math.round(at.y), icon.getBottom());
        // A point outside the corrected area comes back unchanged, compared here with no
        // tolerance.
        assertArrayEquals(new double[]{2.35, 48.85}, CoordinateCorrector.correct(2.35, 48.85), 0);
    }
    @Test
    public void polylineDrawsBorderLineAndTurnedIconsAndKnowsWhenItIsInView() {
        _u310 map = map();
        Projection projection = map._̍();
        // Built from view pixels, so the expected draw places are pixels too: (50,150) to
        // (200,150) to (200,50).
        List<_u30e> points = Arrays.asList(projection._̅(50, 150), projection._̅(200, 150), projection._̅(200, 50));
        _u305 arrow = new _u305(Bitmap.createBitmap(8, 12, Bitmap.Config.ARGB_8888));
        PolylineRenderer solid = new PolylineRenderer(map, points, 6, Color.BLUE, 2, Color.RED, false, arrow, 40, 1, true);
        RecordingCanvas canvas = new RecordingCanvas();
        solid.draw(canvas);
        // Icons scaled to the line's width every 40 px from 2 px before the start, the spacing
        // carried round the corner; the last one stops before the line's end.
        List<String> expected = new ArrayList<>(Arrays.asList("path ff0000 10 ROUND", "path 0000ff 6 ROUND"));
        // After 172 the next 40 px take 28 to the corner and 12 up the second leg: (200, 150 - 12
        // = 138). 58 - 40 = 18 lies past the end at y 50, so there is no seventh icon.
        for (String at : new String[]{"92,150 -360", "132,150 -360", "172,150 -360", "200,138 -90", "200,98 -90", "200,58 -90"}) {
            String[] place = at.split(" ");
            expected.addAll(Arrays.asList("translate " + place[0], "rotate " + place[1], "bitmap 8x12"));
        }
        assertEquals(expected, canvas.calls);
        assertTrue(solid.isInView());

        PolylineRenderer dashed = new PolylineRenderer(map, points, 4, Color.GREEN, 0, 0, true, null, 0, 0, false);
        canvas = new RecordingCanvas();
        dashed.draw(canvas);
        // No border width and no icon, so only the one dashed path is drawn.
        assertEquals(Arrays.asList("path 00ff00 4 dashed"), canvas.calls);
        List<_u30e> tokyo = Arrays.asList(new _u30e(35.6, 139.6), new _u30e(35.7, 139.8));
        // These points lie far outside a 400 x 300 view of Beijing at zoom 12.
        assertFalse(new PolylineRenderer(map, tokyo, 4, Color.GREEN, 0, 0, true, null, 0, 0, false).isInView());
    }

    @Test
    public void ninePatchIsBuiltFromTheMarksOfAnAssetImage() throws Exception {
        // 7 x 8 with a mark border: stretch runs on the top and left, padding runs on the bottom and right.
        Bitmap image = Bitmap.createBitmap(7, 8, Bitmap.Config.ARGB_8888);
        // Top marks x 2..4 give stretch 1..4 inside the 1 px border, left marks y 3..4 give 2..4.
        // Bottom marks x 3..4 give padding left 2 and right 5 - 4 = 1; right marks y 2..4 give top
        // 1 and bottom 6 - 4 = 2.
        int[][] marks = {{2, 0}, {3, 0}, {4, 0}, {0, 3}, {0, 4}, {3, 7}, {4, 7}, {6, 2}, {6, 3}, {6, 4}};
        for (int[] mark : marks) {
            image.setPixel(mark[0], mark[1], Color.BLACK);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        File apk = tmp.newFile("assets.apk");
        try (OutputStream out = new FileOutputStream(apk)) {
            TestApks.zip(out, "assets/bubble.png", png.toByteArray());
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // Only getAssets is replaced, so the image is read from the temporary archive under its
        // assets/ folder.
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };

        Drawable drawable = PolylineRenderer.loadNinePatch(context, "bubble.png");
        assertTrue(drawable instanceof NinePatchDrawable);
        // 7 x 8 minus the one-pixel mark border on every side.
        assertEquals(5, drawable.getIntrinsicWidth());
        assertEquals(6, drawable.getIntrinsicHeight());
        Rect padding = new Rect();
        drawable.getPadding(padding);
        assertEquals(new Rect(2, 1, 1, 2), padding);
        // Reaches into the drawable's private state by field name, since the chunk is not public
        // on it.
        NinePatch patch = ReflectionHelpers.getField(ReflectionHelpers.getField(drawable, "mNinePatchState"), "mNinePatch");
        byte[] chunk = patch.getBitmap().getNinePatchChunk();
        // Two x cuts at 1 and 4, two y cuts at 2 and 4, nine cells.
        assertArrayEquals(new byte[]{1, 2, 2, 9}, Arrays.copyOf(chunk, 4));
        // After the 32-byte header the cuts follow as little-endian 32-bit ints: x 1 and 4, then y
        // 2 and 4.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 4, 0, 0, 0, 2, 0, 0, 0, 4, 0, 0, 0}, Arrays.copyOfRange(chunk, 32, 48));
    }
}
