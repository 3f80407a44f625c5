package com.tencent.mapsdk.raster.model;

// Stand-in for the vendor map SDK's tile reply: the bytes of one tile image.
public final class TileResponse {
    private final byte[] data;

    public TileResponse(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
