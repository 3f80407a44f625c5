/*
 * Reports a stall when progress has risen by no more than 1e-6 for longer than stallMs, ignoring
 * the first graceMs after construction.
 */
package com.tencent.ados;

import core.meta.metaapp.common.utils.AndroidUtils;

/**
 * 停滞检测
 */
public class StallDetector {
    public final long graceMs;
    public final long stallMs;
    public final long startMs;

    public long lastProgressMs;
    public float lastProgress;

    public StallDetector(long graceSeconds, long stallSeconds) {
        this.graceMs = graceSeconds * 1000;
        this.stallMs = stallSeconds * 1000;
        this.startMs = AndroidUtils.nowMillis();

        // 停滞计时从宽限期结束时开始
        this.lastProgressMs = startMs + this.graceMs;
        this.lastProgress = 0f;
    }

    public boolean isStalled(float currentProgress) {
        long now = AndroidUtils.nowMillis();
        if (now - startMs < graceMs) {
            return false;
        }

        // Example: with grace 10 s, stall 30 s and no progress, the stall clock starts at the end
        // of grace, so the first true comes just after 40 s.
        if (currentProgress - lastProgress > 1E-6f) {
            lastProgress = currentProgress;
            lastProgressMs = now;
            return false;
        }
        return now - lastProgressMs > stallMs;
    }
}
