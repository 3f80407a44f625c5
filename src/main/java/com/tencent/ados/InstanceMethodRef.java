package com.tencent.ados;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * An instance method of a real class or interface, bound by Reflector; its MethodSignature picks
 * an overload.
 */
public class InstanceMethodRef<T> {
    private final Method method;

    public InstanceMethodRef(Class<?> cls, Field mirrorField) throws ReflectiveOperationException {
        method = Reflector.method(cls, mirrorField);
    }

    public Class<?>[] paramList() {
        return method.getParameterTypes();
    }

    /**
     * Null when the call fails.
     */
    @SuppressWarnings("unchecked")
    public T call(Object receiver, Object... args) {
        try {
            // An exception thrown inside the method is caught like a bad argument, so a null
            // result can also mean the method returned null.
            return (T) method.invoke(receiver, args);
        } catch (Throwable e) {
            AppLog.w("InstanceMethodRef", method, e.toString());
            return null;
        }
    }
}
