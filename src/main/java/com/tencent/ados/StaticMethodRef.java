package com.tencent.ados;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A static method of a real class, bound by Reflector; its MethodSignature picks an overload.
 */
public class StaticMethodRef<T> {
    private final Method method;

    public StaticMethodRef(Class<?> cls, Field mirrorField) throws ReflectiveOperationException {
        method = Reflector.method(cls, mirrorField);
    }

    public Class<?>[] paramList() {
        return method.getParameterTypes();
    }

    /**
     * Null when the call fails.
     */
    @SuppressWarnings("unchecked")
    public T call(Object... args) {
        try {
            // The arguments must fit the bound overload; any failure, even one thrown by the
            // method, gives null.
            return (T) method.invoke(null, args);
        } catch (Throwable e) {
            AppLog.w("StaticMethodRef", method, e.toString());
            return null;
        }
    }
}
