// Stand-in for the vendor map SDK's descriptor factory: the default marker icon, a placeholder image.
package com.tencent.mapsdk.raster.model;

import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public final class _u30d {
    public static _u305 _̅() {
        try (InputStream in = _u30d.class.getResourceAsStream("marker.png")) {
            return new _u305(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
