package com.tencent.ados;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Binds a mirror class to the real class it stands for: every static Ref field of the mirror gets
 * the real member of the same name, with the parameter types given by its MethodSignature. A
 * member the real class lacks leaves its field null; nothing is thrown.
 */
public class Reflector {
    /**
     * Returns the real class, or null when there is none of that name.
     */
    public static Class<?> load(Class<?> mirror, String className) {
        try {
            // Passing false keeps the real class's static initialisers from running here; any
            // failure, not only a missing class, gives null.
            return load(mirror, Class.forName(className, false, Reflector.class.getClassLoader()));
        } catch (Throwable e) {
            return null;
        }
    }

    public static Class<?> load(Class<?> mirror, Class<?> target) {
        for (Field field : mirror.getDeclaredFields()) {
            // Only static fields can be set with a null receiver.
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                // Only the Ref types take (real class, mirror field); the class handle is left alone.
                field.set(null, field.getType().getConstructor(Class.class, Field.class).newInstance(target, field));
            } catch (NoSuchMethodException notARef) {
                // not a member handle
            } catch (Throwable e) {
                // A Ref whose member is missing throws from its constructor; its field stays null
                // and the other fields still bind.
                AppLog.w("Reflector", mirror.getSimpleName(), field.getName(), "not bound:", e.toString());
            }
        }
        return target;
    }

    /**
     * The parameter types of a member: a mirror class among them stands for its real class, the
     * one in its TYPE.
     */
    static Class<?>[] signature(Field mirrorField) throws ReflectiveOperationException {
        MethodSignature signature = mirrorField.getAnnotation(MethodSignature.class);
        // The real classes are put into this copy, not into the array the annotation returned.
        Class<?>[] types = signature == null ? null : signature.value().clone();
        for (int i = 0; types != null && i < types.length; i++) {
            // A primitive has no TYPE field to look for; a class without one keeps its own entry.
            Field real = types[i].isPrimitive() ? null : declared(types[i], "TYPE");
            if (real != null && real.getType() == Class.class && Modifier.isStatic(real.getModifiers())) {
                Class<?> handle = (Class<?>) real.get(null);
                // Integer's TYPE is int.class, a primitive, so an Integer entry stays Integer; a
                // non-primitive TYPE replaces the entry.
                types[i] = handle == null || handle.isPrimitive() ? types[i] : handle;
            }
        }
        return types;
    }

    /**
     * Looks the method up by name, and by parameter types when the mirror field gives them; a
     * public inherited method is found too.
     */
    static Method method(Class<?> target, Field mirrorField) throws ReflectiveOperationException {
        Class<?>[] types = signature(mirrorField);
        String name = mirrorField.getName();
        Method found = null;
        if (types != null) {
            try {
                // Declared methods come first, so a non-public one is found; getMethod then covers
                // public inherited ones.
                found = target.getDeclaredMethod(name, types);
            } catch (NoSuchMethodException e) {
                found = target.getMethod(name, types);
            }
        } else {
            // With no signature, the first declared method of that name wins, in whatever order
            // getDeclaredMethods gives.
            for (Method m : target.getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    found = m;
                    break;
                }
            }
            found = found != null ? found : target.getMethod(name);
        }
        return accessible(found);
    }

    static Field field(Class<?> target, Field mirrorField) throws NoSuchFieldException {
        // Only fields declared on the class itself; an inherited field is not found.
        return accessible(target.getDeclaredField(mirrorField.getName()));
    }

    static <T extends AccessibleObject> T accessible(T member) {
        member.setAccessible(true);
        return member;
    }

    private static Field declared(Class<?> type, String name) {
        try {
            return type.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }
}
