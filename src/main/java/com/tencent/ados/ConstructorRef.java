package com.tencent.ados;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * A constructor of a real class, bound by Reflector from its MethodSignature (none: the no-argument
 * one).
 */
public class ConstructorRef<T> {
    private final Constructor<?> constructor;

    public ConstructorRef(Class<?> cls, Field mirrorField) throws ReflectiveOperationException {
        Class<?>[] types = Reflector.signature(mirrorField);
        // Without a signature the no-argument constructor is bound; a missing one throws here, at
        // bind time, not at use.
        constructor = Reflector.accessible(cls.getDeclaredConstructor(types == null ? new Class<?>[0] : types));
    }

    /**
     * Null when the object can not be made.
     */
    @SuppressWarnings("unchecked")
    public T newInstance(Object... args) {
        try {
            return (T) constructor.newInstance(args);
        } catch (Throwable e) {
            AppLog.w("ConstructorRef", constructor, e.toString());
            return null;
        }
    }
}
