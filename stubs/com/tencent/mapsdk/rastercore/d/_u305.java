// Stand-in for the vendor map SDK's id maker: a prefix and a running number.
package com.tencent.mapsdk.rastercore.d;

import java.util.concurrent.atomic.AtomicInteger;

public final class _u305 {
    private static final AtomicInteger COUNT = new AtomicInteger();

    public static String _̅(String prefix) {
        return prefix + COUNT.incrementAndGet();
    }
}
