/*
 * Declares two native methods, each taking a class, an int and a reflected Method.
 */
package ZTv0.n13.NSt56.l1char;

import java.lang.reflect.Method;

public class ndk116 {
    public static native void traitsIcEEEE(Class<?> clazz, int value, Method method);

    public static native void traitsIwEEEE(Class<?> clazz, int value, Method method);
}
