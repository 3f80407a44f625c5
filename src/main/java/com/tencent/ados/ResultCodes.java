package com.tencent.ados;

/**
 * Results of the activity-start calls of the virtual space.
 */
public class ResultCodes {
    /**
     * Negative, so it stays apart from the 0 that ProxyResults gives for a start.
     */
    public static final int FAILED = -1;
}
