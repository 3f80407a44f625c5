package com.tencent.ados;

import java.lang.reflect.Field;

/**
 * A static field of a real class, bound by Reflector from the mirror field of the same name.
 */
public class StaticFieldRef<T> {
    private final Field field;

    public StaticFieldRef(Class<?> cls, Field mirrorField) throws NoSuchFieldException {
        field = Reflector.field(cls, mirrorField);
    }

    /**
     * Null when the field can not be read.
     */
    @SuppressWarnings("unchecked")
    public T get() {
        try {
            // For a static field, Field.get ignores its argument, hence null; the unchecked cast
            // fails only at the caller.
            return (T) field.get(null);
        } catch (Exception e) {
            return null;
        }
    }

    public void set(T value) {
        try {
            field.set(null, value);
        } catch (Exception e) {
            AppLog.w("StaticFieldRef", field, e.toString());
        }
    }
}
