/*
 * Loads libcore.io.Libcore by name and holds a handle to its static os field.
 */
package com.tencent.ados;

public class LibcoreReflect {
    public static Class<?> TYPE = Reflector.load(LibcoreReflect.class, "libcore.io.Libcore");

    public static StaticFieldRef<Object> os;
}
