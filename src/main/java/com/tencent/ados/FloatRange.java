package com.tencent.ados;

/**
 * The floats from lower to upper.
 */
public class FloatRange {
    /**
     * The constructor does not check that lower is at most upper.
     */
    public final float lower;
    public final float upper;

    public FloatRange(float lower, float upper) {
        this.lower = lower;
        this.upper = upper;
    }
}
