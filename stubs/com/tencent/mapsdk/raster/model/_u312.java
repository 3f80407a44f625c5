// Stand-in for the vendor map SDK's marker handle: what a listener is told about a marker.
package com.tencent.mapsdk.raster.model;

import com.tencent.ados.MarkerOverlay;

public final class _u312 {
    private final MarkerOverlay marker;

    public _u312(MarkerOverlay marker) {
        this.marker = marker;
    }

    public String getId() {
        return marker.getId();
    }
}
