package com.tencent.ados;

/**
 * Its class object is the monitor that keeps dex2oat runs one at a time.
 */
public class DexOptimizeLock {
}
