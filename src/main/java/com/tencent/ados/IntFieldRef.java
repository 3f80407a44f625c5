package com.tencent.ados;

import java.lang.reflect.Field;

/**
 * An int instance field of a real class, bound by Reflector.
 */
public class IntFieldRef {
    private final Field field;

    public IntFieldRef(Class<?> cls, Field mirrorField) throws NoSuchFieldException {
        field = Reflector.field(cls, mirrorField);
    }

    /**
     * 0 when the field can not be read from target.
     */
    public int get(Object target) {
        try {
            // getInt also widens a byte, short or char field; a long or non-numeric field throws
            // and reads as 0.
            return field.getInt(target);
        } catch (Exception e) {
            return 0;
        }
    }

    public void set(Object target, int value) {
        try {
            field.setInt(target, value);
        } catch (Exception e) {
            AppLog.w("IntFieldRef", field, e.toString());
        }
    }
}
