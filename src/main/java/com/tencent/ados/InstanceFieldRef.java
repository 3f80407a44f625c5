package com.tencent.ados;

import java.lang.reflect.Field;

/**
 * An instance field of a real class, bound by Reflector; a primitive field comes boxed.
 */
public class InstanceFieldRef<T> {
    private final Field field;

    public InstanceFieldRef(Class<?> cls, Field mirrorField) throws NoSuchFieldException {
        field = Reflector.field(cls, mirrorField);
    }

    /**
     * Null when the field can not be read from target.
     */
    @SuppressWarnings("unchecked")
    public T get(Object target) {
        try {
            // The cast to T is unchecked, so a value of another type passes here and fails only
            // where the caller uses it.
            return (T) field.get(target);
        } catch (Exception e) {
            return null;
        }
    }

    public void set(Object target, T value) {
        try {
            field.set(target, value);
        } catch (Exception e) {
            AppLog.w("InstanceFieldRef", field, e.toString());
        }
    }
}
