/*
 * Lets native code call back into Java. traitsIwEEcb() looks up two of this class's overloads by
 * reflection and passes them, with the class, to the native registration method. The (String, int,
 * int) overload forwards its arguments to whatever method and receiver the native getters return.
 * The Method overload reports whether a method's parameters are exactly (String, int, int).
 */
package ZTv0.n13.NSt56.l1char;

import core.meta.metaapp.hqyH.FMTool;

import java.lang.reflect.Method;

public class ndk115 {

    public static native void traitsIwEEEE(String text);

    public static native void traitsIcEEEE(Class clazz);

    public static native void wE1(String text);

    /**
     * Hands the (String, int, int) callback and its signature matcher to native code.
     */
    public static void traitsIwEEcb() {
        try {
            // getDeclaredMethod throws if either overload is renamed or its parameters change, so
            // these lookups must stay in step with the two overloads below; any failure is printed
            // and registration is skipped.
            traitsIwEEcb(ndk115.class, ndk115.class.getDeclaredMethod("traitsIwEEcb",
                            new Class[]{String.class, int.class, int.class}),
                    ndk115.class.getDeclaredMethod("traitsIwEEcb",
                            new Class[]{Method.class}));
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public static native void traitsIwEEcb(Class clazz, Object callbackMethod, Object matcherMethod);

    public static native Object traitsIwEEob();

    public static native Method traitsIwEEmd();


    /**
     * Invokes the Method from traitsIwEEmd() on the receiver from traitsIwEEob(), boxing the two
     * ints into the argument array, and returns that call's result; it returns null if a getter or
     * the invoke throws.
     */
    public static Object traitsIwEEcb(String str, int first, int second) {
        try {
            FMTool.log("Jni callobjectmethod callback executed~ " + str + ", " + first + ", " + second);
            return traitsIwEEmd().invoke(traitsIwEEob(), new Object[]{str, first, second});
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return null;
    }

    /**
     * Matches on parameter types only, not on name or return type: (String, int, int) gives true,
     * while (String, Integer, int) or any fourth parameter gives false.
     */
    public static boolean traitsIwEEcb(Method method) {
        FMTool.log("Jni callobjectmethod callback2 executed~ " + method);
        Class[] parameterTypes = method.getParameterTypes();
        if (parameterTypes.length == 3
                && parameterTypes[0].equals(String.class)
                && parameterTypes[1].equals(int.class)
                && parameterTypes[2].equals(int.class)) {
            return true;
        }
        return false;
    }
}
