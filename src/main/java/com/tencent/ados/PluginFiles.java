/*
 * Builds per-package paths under rootDir(): a directory named after the package, holding
 * package.ini and base.apk.
 */
package com.tencent.ados;

import java.io.File;

import meta.core.os.AppDirs;

public class PluginFiles extends AppDirs {
    public static File pluginDir(String packageName) {
        return new File(rootDir(), packageName);
    }

    public static File packageIni(String packageName) {
        return new File(pluginDir(packageName), "package.ini");
    }

    public static File baseApk(String packageName) {
        return new File(pluginDir(packageName), "base.apk");
    }
}
