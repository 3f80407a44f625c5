package com.tencent.ados;

import android.content.Intent;
import android.net.Uri;

import bridge.core.XEventBroadcaster;

/**
 * Steps after the files of an install are in place.
 */
public class FileUtils3 {
    /**
     * Tells the host, through its event hook, that a package was installed.
     */
    public static void notifyInstalled(String packageName) {
        XEventBroadcaster.broadcast(Intent.ACTION_PACKAGE_ADDED,
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", packageName, null)));
    }
}
