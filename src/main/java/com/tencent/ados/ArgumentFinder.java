package com.tencent.ados;

/**
 * Finds an argument of a hooked binder call by its type.
 */
public class ArgumentFinder {
    /**
     * The first position at or after start whose argument is of the type; -1 when there is none.
     */
    public static int indexOfArg(Object[] args, Class<?> type, int start) {
        // A null args array counts as empty; null elements never match, since isInstance(null) is
        // false.
        for (int i = start; args != null && i < args.length; i++) {
            if (type.isInstance(args[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first argument of the type; null when there is none.
     */
    public static <T> T findArg(Object[] args, Class<T> type) {
        int index = indexOfArg(args, type, 0);
        // The cast can not fail, as the element passed isInstance.
        return index < 0 ? null : type.cast(args[index]);
    }
}
