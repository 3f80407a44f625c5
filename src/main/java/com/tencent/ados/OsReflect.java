/*
 * Loads libcore.io.Os by name and keeps only the class in TYPE.
 */
package com.tencent.ados;

public class OsReflect {
    public static Class<?> TYPE = Reflector.load(OsReflect.class, "libcore.io.Os");
}
