package com.tencent.ados;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A canvas that notes, in order, the calls the map code makes on it.
 */
class RecordingCanvas extends Canvas {
    final List<String> calls = new ArrayList<>();

    RecordingCanvas() {
        // The canvas draws into a real 400x300 bitmap, so each override can pass the call to super
        // before noting it.
        super(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
    }

    @Override
    public void translate(float dx, float dy) {
        super.translate(dx, dy);
        calls.add("translate " + Math.round(dx) + "," + Math.round(dy));
    }

    @Override
    public void rotate(float degrees) {
        super.rotate(degrees);
        calls.add("rotate " + Math.round(degrees));
    }

    @Override
    public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        super.drawBitmap(bitmap, left, top, paint);
        calls.add("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Override
    public void drawPath(Path path, Paint paint) {
        super.drawPath(path, paint);
        // Only the low 24 bits of the colour are kept, so alpha never shows. A dashed path prints
        // "dashed" in place of its stroke cap.
        calls.add(String.format(Locale.ROOT, "path %06x %.0f %s", paint.getColor() & 0xFFFFFF, paint.getStrokeWidth(),
                paint.getPathEffect() instanceof DashPathEffect ? "dashed" : paint.getStrokeCap()));
    }
}
