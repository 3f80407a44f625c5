/*
 * Removes leftover files of packages that AppService no longer lists. clean throttles requests and
 * schedules runCleanup through AsyncTaskRunner. runCleanup scans the app root and the saved-apps
 * directory and posts one task per unknown name, and each task acts only on a base.apk at least 30
 * minutes old.
 */
package com.tencent.ados;

import core.meta.metaapp.clvoc.server.extension.AppService;
import core.meta.metaapp.common.constant.StoragePaths;
import core.meta.metaapp.common.utils.AndroidUtils;
import meta.core.os.AppDirs;

import java.io.File;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class InstallCleaner {

    public static final SingletonHolder<InstallCleaner> INSTANCE = new SingletonHolder<InstallCleaner>() {
        @Override
        protected InstallCleaner create() {
            return new InstallCleaner();
        }
    };
    /**
     * Time of the last accepted clean call, so the initial 0 lets the first call through.
     */
    private long lastRunTime = 0L;

    private void runCleanup(double totalTime, double idleTime) {
        Set<String> nameSet = AppService.get().getPackageNames();
        File dataAppDir = AppDirs.rootDir();
        String[] dataList;
        if (dataAppDir.exists()) {
            dataList = dataAppDir.list();
            if (dataList != null) {
                for (String pkg : dataList) {
                    // Entries named "system" are skipped here, but not in the saved-apps scan
                    // below.
                    if (!pkg.equals("system") && !nameSet.contains(pkg)) {
                        AndroidUtils.post(() -> cleanDataAppDir(pkg));
                    }
                }
            }
        }

        File cache = new File(StoragePaths.SAVED_APPS_PATH);
        if (cache.exists()) {
            dataList = cache.list();
            if (dataList != null) {
                for (String pkg : dataList) {
                    if (!nameSet.contains(pkg)) {
                        AndroidUtils.post(() -> cleanCacheDir(pkg));
                    }
                }
            }
        }
    }

    private void cleanDataAppDir(String pkg) {
        File appDir = PluginFiles.getAppDir(pkg);
        File baseFile = new File(appDir, "base.apk");
        // 1800000 ms is 30 minutes. A missing base.apk has lastModified 0 and passes this check.
        // With package.ini present, ApkCheckRecord verifies the directory instead of deleting it,
        // and without package.ini nothing happens unless base.apk exists.
        if (AndroidUtils.now() - baseFile.lastModified() >= 1800000L) {
            File pkgConfig = new File(appDir, "package.ini");
            if (pkgConfig.exists()) {
                ApkCheckRecord.verify(pkg, baseFile, new File(appDir, "base.apk.check"));
            } else {
                if (!baseFile.exists()) {
                    return;
                }

                boolean ok = FileUtils2.delete(appDir);
                AppLog.i("InstallCleaner", "delete data app dir for", pkg, ok ? "succeeded" : "failed");
            }
        }
    }

    private void cleanCacheDir(String pkg) {
        File cacheDir = new File(StoragePaths.SAVED_APPS_PATH, pkg);
        File baseFile = new File(cacheDir, "base.apk");
        if (baseFile.exists() && (AndroidUtils.now() - baseFile.lastModified() >= 1800000L)) {
            File test = new File(cacheDir, "base.apk.zsg4");
            // Later deletions run only when deleting base.apk.zsg4 reports success. base.apk.rmi
            // is removed only once it is over 12 hours (43200000 ms) old, and a missing marker
            // counts as old.
            if (FileUtils2.delete(test)) {
                AppLog.i("InstallCleaner", "delete succeeded", test);
                File marker = new File(cacheDir, "base.apk.rmi");
                if (AndroidUtils.now() - marker.lastModified() > 43200000L) {
                    boolean ok = FileUtils2.delete(marker);
                    AppLog.i("InstallCleaner", "delete", marker, ok ? "succeeded" : "failed");
                }

                File libZip = new File(cacheDir, "lib.zip");
                boolean libZipResult = FileUtils2.delete(libZip);
                AppLog.i("InstallCleaner", "delete", libZip, libZipResult ? "succeeded" : "failed");

                baseFile = new File(cacheDir, "base.apk");
                boolean result = FileUtils2.delete(baseFile);
                AppLog.i("InstallCleaner", "delete", baseFile, result ? "succeeded" : "failed");
            }
        }
    }

    /**
     * Calls within 10 minutes (600000 ms) of the last accepted one return at once. lastRunTime is
     * set before scheduling, so the window counts from the request.
     */
    public synchronized void clean() {
        long now = AndroidUtils.now();
        if (now - this.lastRunTime < 600000L) {
            return;
        }

        this.lastRunTime = now;
        AsyncTaskRunner.schedule(300L, TimeUnit.SECONDS, 30L, TimeUnit.SECONDS, (total, idle) -> runCleanup(total, idle));
    }
}
