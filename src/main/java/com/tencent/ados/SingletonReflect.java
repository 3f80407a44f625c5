/*
 * Loads android.util.Singleton by name, with handles for its get method and its mInstance field.
 */
package com.tencent.ados;

public class SingletonReflect {
    public static Class<?> TYPE = Reflector.load(SingletonReflect.class, "android.util.Singleton");

    public static InstanceMethodRef<Object> get;
    public static InstanceFieldRef<Object> mInstance;
}
