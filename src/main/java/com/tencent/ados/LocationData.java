package com.tencent.ados;

import android.location.Location;

/**
 * A location fix, named by the provider that made it ("gps", "network", ...).
 */
public class LocationData extends Location {
    public LocationData(String provider) {
        // The provider name is handed to Location unchanged.
        super(provider);
    }
}
