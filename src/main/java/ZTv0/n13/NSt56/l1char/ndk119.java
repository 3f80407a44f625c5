package ZTv0.n13.NSt56.l1char;

import com.tencent.ados._u8d0;
import com.tencent.ados._u8d8;

import java.lang.reflect.Method;

/**
 * Thin Java wrappers that native code can call, plus one native registration method.
 */
public class ndk119 {

    /**
     * Result comes straight from _u8d0; no caching here.
     */
    public static boolean sntSK() {
        return _u8d0._̅_9();
    }

    public static void stmcb1(int value) {
        _u8d8._̅_3(value);
    }

    public static void stmcb2(boolean enabled) {
        _u8d8._̅_5(enabled);
    }

    public static native void traitsIcEEEE(Method method);
}
