/*
 * Sorts Java classes into a few value kinds, mapping the primitive and boxed forms of each number
 * type and boolean, plus String, to one kind each; every other class is OTHER. Both maps are
 * filled once in the static block.
 */
package core.meta.metaapp.common.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public enum TypeKind {
    INT8,
    INT16,
    INT32,
    INT64,
    FLT32,
    FLT64,
    BOOL,
    STR,
    OTHER, // and all unsupported type
    ;

    private static final Map<TypeKind, Set<Class<?>>> TYPE_CLASSES = new HashMap<>();
    private static final Map<Class<?>, TypeKind> TYPE_KINDS = new HashMap<>();

    static {
        register(TypeKind.INT8, byte.class, Byte.class);
        register(TypeKind.INT16, short.class, Short.class);
        register(TypeKind.INT32, int.class, Integer.class);
        register(TypeKind.INT64, long.class, Long.class);
        register(TypeKind.FLT32, float.class, Float.class);
        register(TypeKind.FLT64, double.class, Double.class);
        register(TypeKind.BOOL, boolean.class, Boolean.class);
        register(TypeKind.STR, String.class);
    }

    public static TypeKind of(Class<?> clazz) {
        // Lookup is by exact class, so Object, int[] or any unregistered class gives OTHER, and
        // null also gives OTHER.
        return TYPE_KINDS.containsKey(clazz) ? TYPE_KINDS.get(clazz) : TypeKind.OTHER;
    }

    private static void register(TypeKind kind, Class<?>... classes) {
        // Each kind keeps the set of its classes, while every class is mapped back to its kind.
        Set<Class<?>> set = new HashSet<>(2);
        set.addAll(Arrays.asList(classes));
        for (Class<?> clazz : classes) {
            set.add(clazz);
            TYPE_KINDS.put(clazz, kind);
        }
        TYPE_CLASSES.put(kind, set);
    }
}
