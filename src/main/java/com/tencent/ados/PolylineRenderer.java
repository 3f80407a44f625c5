/*
 * Draws a polyline overlay onto an Android Canvas. On each draw, the stored map points go through
 * engine to screen PointFs; an optional wider border stroke is drawn, then the main stroke (dashed
 * or round-joined), then the icon bitmap is stamped along the screen points every spacing pixels
 * and turned to each segment's direction. isInView compares bounds, computed once in the
 * constructor, against a value obtained from engine. Separately, static helpers build a
 * NinePatchDrawable from an asset PNG with border markers, writing a little-endian chunk through
 * writeInt and putInt and reading its padding back with readInt.
 */
package com.tencent.ados;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class PolylineRenderer implements PolylineOverlay {

    /**
     * Reads four bytes starting at skipBytes as a little-endian int, masking each to 0–255 so sign
     * bits don't spread; bytes 0x2C, 0x01, 0, 0 give 300.
     */
    private static int readInt(byte[] bytes, int skipBytes) {
        int b1 = bytes[skipBytes + 0] & 0xFF;
        int b2 = bytes[skipBytes + 1] & 0xFF;
        int b3 = bytes[skipBytes + 2] & 0xFF;
        int b4 = bytes[skipBytes + 3] & 0xFF;
        return b1 | b2 << 8 | b3 << 16 | b4 << 24;
    }

    // Builds a nine-patch chunk from the black marker pixels on the border of an asset bitmap.
    protected static Drawable loadNinePatch(Context context, String path) throws Exception {
        // Failures opening the asset, or in the reflection below, are thrown to the caller; the
        // bitmap must be at least 3 pixels wide and high, or the border arrays below are empty or
        // of negative size.
        InputStream input = context.getAssets().open(path);
        Bitmap bitmap = BitmapFactory.decodeStream(input);
        input.close();

        int wid = bitmap.getWidth();
        int hig = bitmap.getHeight();

        // The first 32 bytes are a zeroed header that is filled in later (bytes 0–3 for the flag
        // and counts, 12–27 for padding); horizontal cuts, vertical cuts and colors are appended
        // after it in that order.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (int i = 0; i < 32; i++)
            buffer.write(0);
        int[] pixels = new int[wid - 2];
        // Top row, skipping the corner pixels at x = 0 and x = wid - 1.
        bitmap.getPixels(pixels, 0, wid, 1, 0, wid - 2, 1);
        int hStartIn = (pixels[0] == Color.BLACK) ? 1 : 0;
        int hEndIn = (pixels[pixels.length - 1] == Color.BLACK) ? 1 : 0;
        int hCutCount = 0;
        int color;
        // lastColor starts at 0, so a leading transparent pixel records no cut while a leading
        // black one records a cut at 0.
        int lastColor = 0;
        int count = pixels.length;
        int pos = 0;
        while (pos < count) {
            color = pixels[pos];
            // Every change of color records its index, so a black run over 3..6 in a row of 10
            // writes cuts 3 and 7, the start and one past the end.
            if (lastColor != color) {
                hCutCount++;
                writeInt(buffer, pos);
                lastColor = color;
            }
            pos++;
        }
        // A run that reaches the last pixel never changes back, so its end is closed with the row
        // length.
        if (hEndIn != 0) {
            hCutCount++;
            writeInt(buffer, pixels.length);
        }
        // Regions are the cuts plus one, less one for each end covered by a run: black at 0..4 of
        // 10 gives cuts 0 and 5, so 3 - 1 = 2 regions.
        int hDivCount = hCutCount + 1;
        if (hStartIn != 0)
            hDivCount--;
        if (hEndIn != 0)
            hDivCount--;

        pixels = new int[hig - 2];
        // Left column, y from 1 to hig - 2, scanned the same way as the top row.
        bitmap.getPixels(pixels, 0, 1, 0, 1, 1, hig - 2);
        int vStartIn = (pixels[0] == Color.BLACK) ? 1 : 0;
        int vEndIn = (pixels[pixels.length - 1] == Color.BLACK) ? 1 : 0;
        int vCutCount = 0;
        lastColor = 0;
        count = pixels.length;
        pos = 0;
        while (pos < count) {
            color = pixels[pos];
            if (lastColor != color) {
                vCutCount++;
                writeInt(buffer, pos);
                lastColor = color;
            }
            pos++;
        }
        if (vEndIn != 0) {
            vCutCount++;
            writeInt(buffer, pixels.length);
        }
        int vDivCount = vCutCount + 1;
        if (vStartIn != 0)
            vDivCount--;
        if (vEndIn != 0)
            vDivCount--;

        // One color entry per region of the grid, each written as the int 1.
        int colorCount = hDivCount * vDivCount;
        for (int i = 0; i < colorCount; i++)
            writeInt(buffer, 1);
        byte[] chunk = buffer.toByteArray();

        // Each count is cast to a byte, so only its low 8 bits are kept.
        chunk[0] = 1;
        chunk[1] = (byte) hCutCount;
        chunk[2] = (byte) vCutCount;
        chunk[3] = (byte) colorCount;
        setNinePatchPadding(bitmap, chunk);

        // Only a chunk the platform accepts is attached: the bitmap is cropped by one pixel on
        // each side to drop the marker border, the uncropped source is recycled, and the chunk is
        // set into the private mNinePatchChunk field by reflection.
        if (NinePatch.isNinePatchChunk(chunk)) {
            Bitmap source = bitmap;
            bitmap = Bitmap.createBitmap(source, 1, 1, source.getWidth() - 2,
                    source.getHeight() - 2);
            source.recycle();
            Field field;
            field = bitmap.getClass().getDeclaredField("mNinePatchChunk");
            field.setAccessible(true);
            field.set(bitmap, chunk);
        }
        // With no chunk attached, the bitmap is wrapped as a plain BitmapDrawable, marker border
        // included.
        if (bitmap.getNinePatchChunk() == null)
            return new BitmapDrawable(bitmap);

        Rect padding = new Rect();
        // Padding is read back from the offsets setNinePatchPadding wrote: left 12, right 16, top
        // 20, bottom 24.
        chunk = bitmap.getNinePatchChunk();
        padding.left = readInt(chunk, 12);
        padding.right = readInt(chunk, 16);
        padding.top = readInt(chunk, 20);
        padding.bottom = readInt(chunk, 24);
        return new NinePatchDrawable(context.getResources(), bitmap, bitmap.getNinePatchChunk(),
                padding, null);
    }

    // Reads the padding markers from the bottom row and right column into the chunk.
    private static void setNinePatchPadding(Bitmap bitmap, byte[] ninepatchChunk) {
        // Left padding is the index of the first black pixel in the bottom row. Right padding is
        // pixels.length - i - 1 from the last one, so length 10 with the last black pixel at 6
        // gives 3. With no black pixel, the header zeros remain.
        int[] pixels = new int[bitmap.getWidth() - 2];
        bitmap.getPixels(pixels, 0, pixels.length, 1, bitmap.getHeight() - 1, pixels.length, 1);
        int i;
        for (i = 0; i < pixels.length; i++) {
            if (Color.BLACK == pixels[i]) {
                putInt(ninepatchChunk, 12, i);
                break;
            }
        }
        for (i = pixels.length - 1; i >= 0; i--) {
            if (Color.BLACK == pixels[i]) {
                putInt(ninepatchChunk, 16, pixels.length - i - 1);
                break;
            }
        }
        // Right column, y from 1: top padding is the first black index and bottom padding counts
        // back from the last black one, the same way as left and right above.
        pixels = new int[bitmap.getHeight() - 2];
        bitmap.getPixels(pixels, 0, 1, bitmap.getWidth() - 1, 1, 1, pixels.length);
        for (i = 0; i < pixels.length; i++) {
            if (Color.BLACK == pixels[i]) {
                putInt(ninepatchChunk, 20, i);
                break;
            }
        }
        for (i = pixels.length - 1; i >= 0; i--) {
            if (Color.BLACK == pixels[i]) {
                putInt(ninepatchChunk, 24, pixels.length - i - 1);
                break;
            }
        }
    }

    // Draws the icon repeatedly along the line, rotated to the direction of each segment.
    private void drawIcons(Canvas canvas, List<PointF> points) {
        // Nothing is drawn for an empty list, no icon, or an icon with no bitmap.
        if (points == null || points.size() == 0)
            return;
        if (icon == null)
            return;
        if (icon._̍() == null)
            return;
        double currentLen = 0.0d;
        int iconW = icon._̎();
        int iconH = icon._̐();
        // Scales the icon so its height matches the line width: width 8 and icon height 20 give
        // 0.4.
        double scale = this.getWidth() / iconH;

        // Scaled icon width measured in spacing units, used below to keep the last icon inside the
        // line.
        double iconHeadLen = iconW * this.width / (iconH * this.spacing);
        // Starting half a scaled icon width below zero puts the first icon at spacing plus that
        // half-width from the start: icon width 10 at scale 0.4 gives -2, so with spacing 20 the
        // first icon sits 22 pixels in.
        currentLen -= (iconW * scale) / 2.0d;
        for (int i = 0; i < points.size() - 1; i++) {
            double len = 0.0d;
            PointF p1 = points.get(i);
            PointF p2 = points.get(i + 1);
            if (p1 != null && p2 != null) {
                len = Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
            }
            // currentLen is the distance walked since the last icon; a segment that doesn't reach
            // spacing just adds to it.
            if (currentLen + len < this.spacing) {
                currentLen += len;
                continue;
            }
            // posLen is where the next icon falls in this segment, in spacing units: with spacing
            // 20, currentLen 5 and len 50 it is 0.75, the segment spans 2.5 units, and icons land
            // 15 and 35 pixels in.
            double fix = spacing - currentLen;
            double posLen = fix / spacing;
            double rotate = Math.acos((p2.x - p1.x) / len) * 180 / Math.PI;
            // acos gives 0–180 degrees from the x-axis. Because screen y grows downward, a segment
            // heading down (p2.y >= p1.y) takes 360 minus that angle, and the canvas turns by the
            // negative so the icon's x-axis follows the segment: straight down gives 270, rotated
            // by -270, which is 90 clockwise.
            if (p2.x <= p1.x && p2.y >= p1.y) {
                rotate = 180 - rotate + 180;
            } else if (p2.x >= p1.x && p2.y >= p1.y) {
                rotate = 360 - rotate;
            }
            while (posLen <= len / spacing) {
                // On the last segment, drawing stops before any icon whose scaled width beyond its
                // position would run past the end.
                if (i == points.size() - 2 && (posLen + iconHeadLen) > len / spacing) {
                    return;
                }
                canvas.save();
                // posLen divided by len / spacing is the fraction of the segment covered, so the
                // icon origin is interpolated between p1 and p2.
                canvas.translate((float) (p1.x + (p2.x - p1.x) * posLen / (len / spacing)),
                        (float) (p1.y + (p2.y - p1.y) * posLen / (len / spacing)));
                canvas.scale((float) scale, (float) scale);
                canvas.rotate((float) -rotate);
                // Half-size offsets (integer division) center the bitmap on the interpolated
                // point, so scaling and rotation pivot there.
                canvas.drawBitmap(icon._̍(), -iconW / 2, -iconH / 2, null);

                // Restoring undoes the translate, scale and rotate, so each icon starts from the
                // original matrix.
                canvas.restore();
                posLen += 1;
                // After the last icon in a segment, currentLen becomes the distance from it to the
                // segment end: (2.5 - 1.75) * 20 = 15 in the example above, so the next icon lands
                // 5 pixels into the next segment.
                if (posLen > len / spacing) {
                    currentLen = (len / spacing - (posLen - 1)) * spacing;
                }
            }
        }
    }

    /**
     * Writes value as four little-endian bytes: 300 becomes 0x2C, 0x01, 0, 0.
     */
    private static void writeInt(OutputStream out, int value) throws IOException {
        out.write(0xFF & value >> 0);
        out.write(0xFF & value >> 8);
        out.write(0xFF & value >> 16);
        out.write(0xFF & value >> 24);
    }

    /**
     * Same byte order as writeInt, but overwrites four bytes in place at skipBytes; the array
     * needs room up to skipBytes + 3.
     */
    private static void putInt(byte[] bytes, int skipBytes, int value) {
        bytes[skipBytes + 0] = (byte) (value >> 0);
        bytes[skipBytes + 1] = (byte) (value >> 8);
        bytes[skipBytes + 2] = (byte) (value >> 16);
        bytes[skipBytes + 3] = (byte) (value >> 24);
    }

    private boolean dashed;

    private int color;

    /**
     * Kept by reference; draw projects each point afresh on every call.
     */
    private List<com.tencent.mapsdk.raster.model._u30e> points;

    private float width;

    private float borderWidth;

    private int borderColor;

    private com.tencent.mapsdk.raster.model._u305 icon;

    /**
     * Distance in screen pixels between consecutive icons along the line.
     */
    private float spacing;

    private com.tencent.mapsdk.rastercore.d._u310 engine;
    private float zIndex;

    private String id;

    private com.tencent.mapsdk.raster.model._u310 bounds;

    private boolean clickable;

    /**
     * A line through points on the map of engine, width pixels wide in color over a border
     * borderWidth pixels wide on each side in borderColor, dashed or solid, with the icon, if
     * any, repeated every spacing pixels along it.
     */
    public PolylineRenderer(com.tencent.mapsdk.rastercore.d._u310 engine, List<com.tencent.mapsdk.raster.model._u30e> points,
                            float width, int color, float borderWidth, int borderColor, boolean dashed,
                            com.tencent.mapsdk.raster.model._u305 icon, float spacing, float zIndex, boolean clickable) {
        this.engine = engine;
        this.points = points;
        this.width = width;
        this.color = color;
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
        this.dashed = dashed;
        this.icon = icon;
        this.spacing = spacing;
        this.zIndex = zIndex;
        this.clickable = clickable;
        // Bounds are computed once here from points and used only by isInView.
        this.bounds = new com.tencent.mapsdk.raster.model._u310(points);
    }

    public float getWidth() {
        return this.width;
    }

    @Override
    public void draw(Canvas canvas) {
        // Screen points collected for drawIcons.
        List<PointF> list = new ArrayList<>();
        if (this.points != null && this.points.size() != 0) {
            // A line with no points, or with a width of zero or less, draws nothing.
            if (this.width <= 0.0F) {
                return;
            }
            Path path = new Path();

            com.tencent.mapsdk.raster.model._u30e point = this.points.get(0);
            // Each map point goes through engine to a PointF: the first one starts the path and
            // the rest extend it.
            PointF screenPoint = this.engine._̍()._̅(point);
            list.add(screenPoint);
            path.moveTo(screenPoint.x, screenPoint.y);
            for (int i = 1; i < this.points.size(); i++) {
                point = this.points.get(i);
                screenPoint = this.engine._̍()._̅(point);
                list.add(screenPoint);
                path.lineTo(screenPoint.x, screenPoint.y);
            }
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);

            if (this.dashed) {
                // Dash intervals scale with the truncated width, 3w on and w off, so width 4 gives
                // 12 on and 4 off, with a phase of 1.
                int dashedLineLen = (int) this.getWidth();
                paint.setPathEffect(new DashPathEffect(new float[]{dashedLineLen * 3, dashedLineLen, dashedLineLen * 3, dashedLineLen}, 1.0F));
            } else {
                // Round joins and caps apply only to solid lines; dashed lines keep the Paint
                // defaults.
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
            }
            paint.setAntiAlias(true);

            // The border is drawn first, as a wider stroke of the same path, so the main stroke
            // drawn after it covers the middle: width 6 with borderWidth 2 gives a 10-pixel
            // underlay.
            if (this.borderWidth > 0.0F) {
                paint.setColor(this.borderColor);
                paint.setStrokeWidth(this.getWidth() + 2 * this.borderWidth);
                canvas.drawPath(path, paint);
            }
            paint.setColor(this.getColor());
            paint.setStrokeWidth(this.getWidth());
            canvas.drawPath(path, paint);

            // Icons are drawn last, so they sit on top of both strokes.
            if (icon != null)
                this.drawIcons(canvas, list);
            list.clear();
        }
    }

    public int getColor() {
        return this.color;
    }

    @Override
    public boolean isInView() {
        // Without bounds the line is never in view.
        if (this.bounds == null) {
            return false;
        }
        com.tencent.mapsdk.raster.model._u310 b = this.engine._̍()._̎();

        // When engine supplies no value the line counts as in view; otherwise it is in view if
        // either of the two checks between that value and bounds passes.
        if (b == null)
            return true;
        if (!b._̅(this.bounds)) {
            if (this.bounds._̍(b)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public String getId() {
        // The id is created on the first call and cached, so later calls return the same string.
        if (this.id == null) {
            this.id = com.tencent.mapsdk.rastercore.d._u305._̅("Polyline");
        }
        return this.id;
    }

    @Override
    public float getZIndex() {
        return this.zIndex;
    }

    @Override
    public boolean isClickable() {
        return this.clickable;
    }

    @Override
    public void destroy() {
    }
}
