/*
 * Binds Toast reflectively and holds a handle to its static sService field.
 */
package com.tencent.ados;

import android.os.IInterface;
import android.widget.Toast;

public class ToastReflect {
    public static Class<?> TYPE = Reflector.load(ToastReflect.class, Toast.class);

    public static StaticFieldRef<IInterface> sService;
}
