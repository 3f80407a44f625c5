/*
 * Declares static native methods only, with bodies in native code reached through JNI. The Java
 * side keeps no state and checks nothing, so null strings, classes, arrays or objects reach native
 * code unchanged. Changing any name or parameter list breaks its JNI binding, and calls then fail
 * with UnsatisfiedLinkError until the native side matches.
 */
package ZTv0.n13.NSt56.l1char;

import java.lang.reflect.Method;

public class ndk117 {
    public static native void allocatorIcEEEE(int value);

    public static native void breakpad11LinuxDumperE(int value);

    public static native void breakpad17LinuxPtraceDumperE(int value);

    public static native void bynameIcEE(Object first, Object second, Object third, int value);

    public static native void bynameIwEE(Object first, Object second, Object third, Object fourth);

    public static native boolean codecvtIDic9mbstatetEE();

    public static native String codecvtIDsc9mbstatetEE();

    public static native boolean codecvtIDsc9mbstatetEF(String text);

    public static native String codecvtIcc9mbstatetEE(String text);

    public static native void codecvtIwc9mbstatetEE();

    public static native int codecvtIwc9mbstatetET33();

    public static native boolean codecvtIwc9mbstatetET34(String text);

    public static native String codecvtIwc9mbstatetET32();

    public static native boolean codecvtIwc9mbstatetET31();

    public static native boolean codecvtIwc9mbstatetET(String first, String second, String third, boolean flag);

    /**
     * Nothing here checks data for null or compares value with its length, and the meaning of the
     * int result is defined only by native code.
     */
    public static native int codecvtIwc9mbstatetET35(byte[] data, int value);

    public static native int codecvtIwc9mbstatetETE(String first, String second, String third, String fourth);

    /**
     * Takes a class plus two reflected Method objects, the same shape that ndk115 builds and hands
     * to its own native registration method.
     */
    public static native void codecvtIwc9mbstatetETS(Class<?> clazz, Method first, Method second);

    public static native void ctypeIwEE(Class<?> clazz, int value, String text, Object target);

    public static native boolean ctypeIcEE();

    public static native void iosbase7failureE();

    public static native void locale5facetE();

    public static native void infoE();

    public static native void moneypunctIcLb0EEE(Object first, Object second);

    public static native void moneypunctIcLb1EEE(Object first, Object second, Object third);

    /**
     * The long and int travel as JNI primitives by value; target is passed as a plain reference
     * with no type check.
     */
    public static native void moneypunctIcLb1EJI(Object target, long number, int value);

    /**
     * Takes two (class, string, string) groups plus a flag, in this fixed order; callers must keep
     * the argument order because all strings share one type and a swap would still compile.
     */
    public static native int traitsIcEEEE(Class<?> firstClass, String first, String second, Class<?> secondClass, String third, String fourth, boolean flag);

    public static native boolean traitsIwEEEE(Class<?> firstClass, String first, String second, Class<?> secondClass, String third, String fourth);

    public static native boolean traitsIwEEEEa();

    public static native int traitsIcEEED0Ev();

    public static native void traitsIcEEED1Ev();

    public static native void codecvtIwc9mbstatetETT(boolean flag);

    public static native void codecvtIwc9mbstatetETT2(boolean flag);

    public static native void codecvtIwc9mbstatetETN();

    public static native void codecvtIwc9mbstatetETSE();

    public static native int utf8ILj16EEE();

    public static native void utf8ILj32EEE();

    public static native void utf16IDiLb1EEE(Class<?> clazz, String text, Object first, Object second);

    /**
     * All five parameters are untyped Objects, so the compiler cannot catch a wrong argument; only
     * native code decides what each must be.
     */
    public static native void utf16IDiLb0EEE(Object first, Object second, Object third, Object fourth, Object fifth);

    public static native void codecvtIwc9mbstatetET3(String first, String second);

    public static native String loveIkahfaoi();

    public static native void loveKdfahu();
}
