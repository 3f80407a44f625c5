/*
 * Loads NativeLibraryHelper and its nested Handle class by name. It holds static-method handles
 * for creating a handle from a File, copying native binaries, and finding a supported ABI from a
 * list of ABI names; each MethodSignature annotation lists the parameter types.
 */
package com.tencent.ados;

import java.io.File;

public class NativeLibraryHelperReflect {
    public static Class<?> TYPE = Reflector.load(NativeLibraryHelperReflect.class, "com.android.internal.content.NativeLibraryHelper");

    static public class NativeHandle {
        public static Class<?> TYPE = Reflector.load(NativeHandle.class, "com.android.internal.content.NativeLibraryHelper$Handle");

        @MethodSignature({File.class})
        public static StaticMethodRef<Object> create;
    }

    @MethodSignature({NativeHandle.class, File.class, String.class})
    public static StaticMethodRef<Integer> copyNativeBinaries;

    @MethodSignature({NativeHandle.class, String[].class})
    public static StaticMethodRef<Integer> findSupportedAbi;
}
