/*
 * Tells whether a location came from the gps provider; a null location gives false.
 */
package com.tencent.ados;

public class GpsUtil {
    public static boolean isGpsLocation(LocationData location) {
        if (location == null)
            return false;
        return "gps".equals(location.getProvider());
    }
}
