/*
 * Describes a point of interest by id, address, name, coordinates, catalog, direction and
 * distance.
 */
package com.tencent.ados;

public interface PoiInfo {
    String getUid();

    String getAddress();

    String getName();

    double getLatitude();

    double getLongitude();

    String getCatalog();

    String getDirection();

    double getDistance();
}
