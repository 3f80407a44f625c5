package com.tencent.ados;

/**
 * Finds where a parameter of a given type sits in a method's parameter list.
 */
public class ParamUtils {
    public static int indexOf(Class<?>[] types, Class<?> type) {
        return indexOf(types, type, 0);
    }

    /**
     * The first position at or after start whose type is exactly the one asked for; -1 when there
     * is none.
     */
    public static int indexOf(Class<?>[] types, Class<?> type, int start) {
        for (int i = start; i < types.length; i++) {
            // Identity match: a subclass does not count, and int.class and Integer.class differ.
            if (types[i] == type) {
                return i;
            }
        }
        return -1;
    }
}
