// Stand-in for the vendor map SDK's listener holder: the marker listeners and the map's last touch.
package com.tencent.mapsdk.rastercore.d;

import android.view.MotionEvent;
import android.view.View;

public final class _u312 {
    public interface MarkerClickListener {
        boolean _̅(com.tencent.mapsdk.raster.model._u312 marker);
    }

    public interface MarkerDragListener {
        /** A drag step. */
        void _̅(com.tencent.mapsdk.raster.model._u312 marker);

        /** The drag starts. */
        void _̎(com.tencent.mapsdk.raster.model._u312 marker);

        /** The drag ends. */
        void _̍(com.tencent.mapsdk.raster.model._u312 marker);
    }

    public interface InfoWindowClickListener {
        void _̅(com.tencent.mapsdk.raster.model._u312 marker);
    }

    public interface InfoWindowAdapter {
        /** The window to show, or null for the default one. */
        View _̅(com.tencent.mapsdk.raster.model._u312 marker);

        /** The window was taken off the map. */
        void _̅(com.tencent.mapsdk.raster.model._u312 marker, View window);
    }

    public MarkerClickListener markerClick;
    public MarkerDragListener markerDrag;
    public InfoWindowClickListener infoWindowClick;
    public InfoWindowAdapter infoWindowAdapter;
    private MotionEvent touch;

    public MarkerClickListener _̐() {
        return markerClick;
    }

    /** The last touch on the map, in the map view's coordinates. */
    public MotionEvent _̎() {
        return touch;
    }

    public MarkerDragListener _̒() {
        return markerDrag;
    }

    public InfoWindowClickListener _̓() {
        return infoWindowClick;
    }

    public InfoWindowAdapter _̔() {
        return infoWindowAdapter;
    }

    /** Keeps a copy, since the framework reuses the event once it is dispatched. */
    public void touched(MotionEvent event) {
        if (touch != null) {
            touch.recycle();
        }
        touch = MotionEvent.obtain(event);
    }
}
