/*
 * Binds InputMethodManager reflectively and holds a handle to its mService field, typed as a
 * binder interface.
 */
package com.tencent.ados;

import android.os.IInterface;
import android.view.inputmethod.InputMethodManager;

public class InputMethodManagerReflect {
    public static Class<?> TYPE = Reflector.load(InputMethodManagerReflect.class, InputMethodManager.class);

    public static InstanceFieldRef<IInterface> mService;
}
