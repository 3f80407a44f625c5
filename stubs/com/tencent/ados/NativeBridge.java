package com.tencent.ados;

/**
 * Stand-in for the Java front of the maker's native library, which is not here: it reports the
 * native engine as unavailable, so the code takes its plain-Java paths.
 */
public class NativeBridge {
    public static final boolean available = false;
}
