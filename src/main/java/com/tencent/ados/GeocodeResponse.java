/*
 * Extends the status result with a location that carries one address string.
 */
package com.tencent.ados;

public class GeocodeResponse extends GeocodeResult {
    public GeocodeLocation location;

    public class GeocodeLocation{
        public String address;
    }
}
