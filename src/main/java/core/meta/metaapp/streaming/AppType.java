/*
 * Classifies an installed app's engine by looking for native libraries in the lib folder of its
 * app directory, and returns an integer code that getTypeString turns into a label.
 */
package core.meta.metaapp.streaming;

import core.meta.metaapp.clvoc.client.MetaCore;
import meta.core.os.AppDirs;

import java.io.File;

public class AppType {

    public static int getType(String packageName) {
        if (!MetaCore.get().isAppInstalled(packageName)) return -1;

        File apkDir = AppDirs.getAppDir(packageName);
        File libDir = new File(apkDir, "lib");
        // Unity is checked first, so an app that also ships Adobe AIR or cocos2d libraries still
        // reports 3.
        if (isUnity(libDir)) return 3;
        if (isAdobeAir(packageName, libDir)) return 1;
        if (isCocos(libDir)) return 2;
        return 0;
    }

    public static String getTypeString(int type) {
        switch (type) {
            case 1:
                return "ADOBE_AIR";
            case 2:
                return "COCOS";
            case 3:
                return "UNITY";
            case 0:
                return "OTHER";
            case -1:
                return "NOT_INSTALLED";
        }
        // Any code outside -1 to 3 falls through to ERROR.
        return "ERROR";
    }

    private static boolean isAdobeAir(String packageName, File libDir) {
        if (!packageName.startsWith("air.")) {
            return false;
        }
        return new File(libDir, "liblibCore.so").exists();
    }

    private static boolean isCocos(File libDir) {
        // list returns null when lib is missing or unreadable, which counts as not Cocos.
        String[] list = libDir.list((dir, name) -> name.contains("cocos2d"));
        return list != null && list.length > 0;
    }

    private static boolean isUnity(File libDir) {
        return new File(libDir, "libunity.so").exists();
    }
}
