/*
 * Declares native methods that move byte arrays, strings and ints across JNI; array sizes and
 * contents, including those of returned arrays, are set by native code.
 */
package ZTv0.n13.NSt56.l1char;

public class ndk118 {
    public static native String[] moneypunctIcLb1EEE(byte[] data, int value);

    /**
     * values is handed over with data and two ints; its expected length is fixed natively, not
     * here.
     */
    public static native void moneypunctIcLb0EEE(byte[] data, int first, int second, String[] values);

    public static native void utf8IDiEE();

    public static native void traitsIcEEED0Ev(byte[] data);

    public static native void traitsIcEEED1Ev(byte[] data);

    public static native byte[] traitsIwEEEE(String text);

    public static native int bynameIcEE(String text);

    public static native void traitsIcEEEE(String text, int value);

    public static native int breakpad17LinuxPtraceDumperE(byte[] data, int value);

    public static native void breakpad11LinuxDumperE(byte[] data, int first, int second);

    public static native byte[] allocatorIcEEEE(String text);
}
