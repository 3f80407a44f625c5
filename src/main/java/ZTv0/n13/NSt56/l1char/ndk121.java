/*
 * Declares static native methods with a wide mix of signatures, taking String, String[], boolean,
 * int, long or Object arguments and returning double, float, int, String or boolean. All logic
 * lives in native code and the class keeps no Java state. Changing a signature here breaks its JNI
 * binding unless the native side changes to match.
 */
package ZTv0.n13.NSt56.l1char;

public class ndk121 {
    public static native void messagesCDO(String[] values);

    public static native void messagesDLDOR();

    public static native void messagesELDOR(String first, String second, String third, String fourth);

    public static native String messagesIwEF();

    public static native void messagesSSP(String text, int value);

    /**
     * The double comes straight from native code; Java supplies no default, so any failure case is
     * decided natively.
     */
    public static native double utf16IDiLb0EEE(String text);

    public static native void utf16IDiLb1EEE(boolean flag);

    public static native float utf16IwLb0EEE();

    public static native void utf16IwLb1EEE(String text);

    public static native boolean bynameIcc9mbstatetEE(String text, boolean flag);

    /**
     * Seven arguments in a fixed order: an int, a long, then five strings; the strings share one
     * type, so a swapped pair still compiles.
     */
    public static native void ctypebynameIcEE(int value, long number, String first, String second, String third, String fourth, String fifth);

    public static native boolean moneypunctIcLb0EEE();

    public static native void bynameIcLb1EEE(Object target);

    public static native boolean collateIcEE();

    public static native int allocatorIcEEEE(String first, String second);

    public static native void traitsIcEEEE();

    public static native void traitsIwEEEE(String text, boolean flag, int value);

    public static native boolean traitsIcEEED0Ev();

    public static native void traitsIcEEED1Ev(String text);

    public static native void bynameIcLb0EEE();

    public static native void base7failureE(String text);

    public static native boolean utf8IDiEE();

    public static native void h20190829();

    public static native void badweakptrE(boolean flag, String text);

    public static native void codecvtIcc9mbstatetEE(Object target);

    public static native void codecvtIDsc9mbstatetEE(Object target);

    public static native void codecvtIDic9mbstatetEE();

    public static native void numpunctbynameIcEE();

    public static native void typeid(String first, String second);

    /**
     * Mixes strings with a long in the middle; the int result's meaning is defined only natively.
     */
    public static native int futureerrorE(String first, String second, long number, String third, String fourth);

    public static native void breakpad17LinuxPtraceDumperE(boolean flag);

    public static native void breakpad11LinuxDumperE(String first, String second, String third, String fourth, String fifth);
}
