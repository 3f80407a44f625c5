// Stand-in for the vendor map SDK's bitmap descriptor: a bitmap and its size.
package com.tencent.mapsdk.raster.model;

import android.graphics.Bitmap;

public final class _u305 {
    private final Bitmap bitmap;

    public _u305(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap _̍() {
        return bitmap;
    }

    /** The width. */
    public int _̎() {
        return bitmap.getWidth();
    }

    /** The height. */
    public int _̐() {
        return bitmap.getHeight();
    }
}
