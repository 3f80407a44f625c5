package com.tencent.ados;

import java.lang.reflect.Array;

/**
 * Makes an argument list fit a method's parameter types before a reflective call.
 */
public class ArgUtils {
    /**
     * A primitive parameter left without a value gets its type's zero value (0, false), which
     * Method.invoke needs in place of null.
     */
    public static void adjust(Class<?>[] types, Object[] args) {
        // Stops at the shorter of the two arrays, so surplus types or args are left alone.
        for (int i = 0; i < types.length && i < args.length; i++) {
            if (args[i] == null && types[i].isPrimitive()) {
                // A new one-element primitive array holds the zero value, and Array.get boxes it:
                // int gives Integer 0.
                args[i] = Array.get(Array.newInstance(types[i], 1), 0);
            }
        }
    }
}
