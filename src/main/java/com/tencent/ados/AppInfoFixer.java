package com.tencent.ados;

import android.content.pm.ApplicationInfo;

/**
 * Completes an outside app's info before a guest gets it.
 */
public class AppInfoFixer {
    /**
     * A guest reads the app's code and resources from its public path: one that the system left
     * out is the path of the APK.
     */
    public static void fix(ApplicationInfo info) {
        // Only fills a gap: a path the system did set is kept, and null info is ignored.
        if (info != null && info.publicSourceDir == null) {
            info.publicSourceDir = info.sourceDir;
        }
    }
}
