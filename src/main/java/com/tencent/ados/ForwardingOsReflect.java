/*
 * Loads libcore.io.ForwardingOs by name and holds a handle to its os instance field.
 */
package com.tencent.ados;

public class ForwardingOsReflect {
    public static Class<?> TYPE = Reflector.load(ForwardingOsReflect.class, "libcore.io.ForwardingOs");

    public static InstanceFieldRef<Object> os;
}
