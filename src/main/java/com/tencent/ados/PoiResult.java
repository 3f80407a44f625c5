/*
 * Extends the status result with a nested POI detail record; JsonUtil parses PoiDetail through its
 * own adapter.
 */
package com.tencent.ados;

import java.util.List;

public abstract class PoiResult extends GeocodeResult {
    public static final class PoiDetail{
        public String uid;
        public String name;
        public String catalog;
        public List<Integer> categories;
        public float latitude;
        public float longitude;
        public String address;
        public String direction;
    }
}
