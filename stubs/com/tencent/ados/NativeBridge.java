package com.tencent.ados;

import java.nio.ByteOrder;

/**
 * Stand-in for the Java front of the maker's native library, which is not here: it reports the
 * native engine as unavailable, so the code takes its plain-Java paths.
 */
public class NativeBridge {
    public static final boolean available = false;
    public static final boolean littleEndian = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
}
