package com.tencent.ados;

import android.os.Build;

/**
 * Which install steps this device can run.
 */
public class InstallSupport {
    /**
     * dex2oat is the compiler of ART, the runtime from API 21 on; older devices optimize through
     * DexFile.
     */
    public static boolean canUseDex2Oat() {
        // Checks the running device's API level, not the app's target.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
