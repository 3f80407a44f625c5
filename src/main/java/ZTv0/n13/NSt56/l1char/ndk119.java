/*
 * Forwards calls to StreamingLoader without adding checks or state, and declares one native method
 * taking a reflected Method.
 */
package ZTv0.n13.NSt56.l1char;

import com.tencent.ados.StreamingLoader;

import java.lang.reflect.Method;

public class ndk119 {

    /**
     * Result comes straight from StreamingLoader; no caching here.
     */
    public static boolean sntSK() {
        return StreamingLoader.isReady();
    }

    /**
     * value passes through unchanged; no range check here.
     */
    public static void stmcb1(int value) {
        StreamingLoader.requestSegment(value);
    }

    public static void stmcb2(boolean enabled) {
        StreamingLoader.onStreamCallback(enabled);
    }

    public static native void traitsIcEEEE(Method method);
}
