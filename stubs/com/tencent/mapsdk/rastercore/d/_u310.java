// Stand-in for the vendor map SDK's map context: the map view, its projection and its listeners.
package com.tencent.mapsdk.rastercore.d;

import android.content.Context;

import com.tencent.tencentmap.mapsdk.map.MapView;

public final class _u310 {
    private static Context context;
    private final Projection projection;
    private final _u312 listeners = new _u312();
    private final MapView mapView;

    public _u310(Context context, Projection projection) {
        _u310.context = context;
        this.projection = projection;
        this.mapView = new MapView(context, this);
    }

    public static Context _̅() {
        return context;
    }

    public MapView _̐() {
        return mapView;
    }

    public _u312 _̕() {
        return listeners;
    }

    public Projection _̍() {
        return projection;
    }
}
