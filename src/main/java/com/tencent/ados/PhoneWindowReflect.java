/*
 * Loads PhoneWindow's WindowManagerHolder class and holds a handle to its static sWindowManager
 * field.
 */
package com.tencent.ados;

import android.os.IInterface;

public class PhoneWindowReflect {
    public static Class<?> TYPE = Reflector.load(PhoneWindowReflect.class, "com.android.internal.policy.impl.PhoneWindow$WindowManagerHolder");
    static {
        // If the first load leaves TYPE null, the class is loaded once more under the package name
        // without the impl segment.
        if (TYPE == null) {
            // fall back to the other package name
            TYPE = Reflector.load(PhoneWindowReflect.class, "com.android.internal.policy.PhoneWindow$WindowManagerHolder");
        }
    }

    public static StaticFieldRef<IInterface> sWindowManager;
}
