package com.tencent.ados;

/**
 * Ranges read from JSON (see RangeDeserializer).
 */
public class Ranges {
    /**
     * A plain holder of two ranges, with no check between them.
     */
    public static class RangePair {
        public FloatRange first;
        public FloatRange second;
    }
}
