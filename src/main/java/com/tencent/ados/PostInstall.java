package com.tencent.ados;

import android.content.Intent;
import android.net.Uri;

import bridge.core.XEventBroadcaster;

import core.meta.metaapp.common.constant.StoragePaths;

import java.io.File;

/**
 * Steps after the files of an install are in place.
 */
public class PostInstall {
    /**
     * Drops the chunks a streaming install downloaded for the package.
     */
    public static void deletePackageCache(String packageName) {
        // The cache dir carries the package's name; a streaming install's downloaded chunks are
        // kept under it.
        FileUtils2.delete(new File(StoragePaths.STREAMING_CACHE_PATH, packageName));
    }

    /**
     * Tells the host, through its event hook, that a package was installed.
     */
    public static void notifyInstalled(String packageName) {
        // The data has the form package:<name>, as in the system's own ACTION_PACKAGE_ADDED
        // intent.
        XEventBroadcaster.broadcast(Intent.ACTION_PACKAGE_ADDED,
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", packageName, null)));
    }
}
