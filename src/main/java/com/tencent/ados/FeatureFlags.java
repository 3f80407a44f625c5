/*
 * Exposes one static flag that starts enabled, with no setter in this class.
 */
package com.tencent.ados;

public class FeatureFlags {
    private static boolean enabled = true;

    public static boolean isEnabled(){
        return enabled;
    }
}
