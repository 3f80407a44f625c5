/*
 * Extends PoiResult with a pair of route endpoints and an empty RouteBase hierarchy that has
 * transit and driving subtypes.
 */
package com.tencent.ados;

public class RouteResult extends PoiResult{
    public static final class RouteLocation{
        public LatLng origin;
        public LatLng destination;
    }

    public static abstract class RouteBase{}

    public static final class TransitRoute extends RouteBase{}

    public static final class DrivingRoute extends RouteBase{}

}
