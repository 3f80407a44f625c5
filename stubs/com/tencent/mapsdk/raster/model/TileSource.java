// Stand-in for the vendor map SDK's tile source: fetches the bytes of a tile over HTTP.
package com.tencent.mapsdk.raster.model;

import com.tencent.ados.MapTile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class TileSource {
    private final String urlFormat;

    /**
     * urlFormat is a java.util.Formatter pattern over x, y, zoom and the source type, such as
     * "http://host/%4$s/%3$d/%1$d/%2$d.png".
     */
    public TileSource(String urlFormat) {
        this.urlFormat = urlFormat;
    }

    /** Null when the server has no such tile. */
    public TileResponse fetch(int x, int y, int zoom, MapTile.MapSourceType type, Object[] extras) throws IOException {
        URL url = new URL(String.format(Locale.ROOT, urlFormat, x, y, zoom, type));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
            return new TileResponse(out.toByteArray());
        } finally {
            connection.disconnect();
        }
    }
}
