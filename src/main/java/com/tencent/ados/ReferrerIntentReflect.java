/*
 * Loads ReferrerIntent by name with a constructor handle that takes an Intent and a String.
 */
package com.tencent.ados;

import android.content.Intent;

public class ReferrerIntentReflect {
    public static Class<?> TYPE = Reflector.load(ReferrerIntentReflect.class, "com.android.internal.content.ReferrerIntent");

    @MethodSignature({Intent.class, String.class})
    public static ConstructorRef<Intent> ctor;
}
