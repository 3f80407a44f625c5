/*
 * Declares two parameterless native methods; Java keeps no state for them.
 */
package ZTv0.n13.NSt56.l1char;

public class ndk120 {
    public static native void traitsIcEEEE();

    public static native void traitsIwEEEE();
}
