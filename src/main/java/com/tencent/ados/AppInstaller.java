/*
 * Picks and runs an install strategy for an app by walking a fixed, ordered chain of installers;
 * each one builds an InstallTask, throws NextInstallerException to pass to the next entry, or
 * throws StopInstallException to end the chain. tryInstallers runs the chosen task's install(),
 * then in a finally block logs, rolls back, finalizes or records an error depending on the task's
 * Result. It moves on only when that result asks for the next task. A shared atomic counter gives
 * each run an id that InstallTask.isInterrupt compares against, and lastTask keeps the latest task
 * for failure logging in finishPrepare.
 */
package com.tencent.ados;

import android.support.annotation.NonNull;

import core.meta.metaapp.clvoc.server.extension.ApkCacheManagerService;
import core.meta.metaapp.clvoc.server.extension.AppService;
import core.meta.metaapp.clvoc.server.item.PackagePersistenceLayer;
import core.meta.metaapp.clvoc.server.override.MAppManagerService;
import core.meta.metaapp.common.progress.ProgressHolder;
import core.meta.metaapp.common.serialize.item.AppInfo;
import core.meta.metaapp.common.serialize.item.Result;
import core.meta.metaapp.common.utils.AndroidUtils;
import core.meta.metaapp.common.utils.ErrorCollector;
import core.meta.metaapp.streaming.StreamingApkManager;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

import meta.core.os.AppDirs;
import meta.core.server.pm.PackageSettingsRegistry;

public class AppInstaller {
    public static final AppInstaller INSTANCE = new AppInstaller();
    /**
     * Incremented once per tryInstallers call that gets past the cache-ready check; a running task
     * whose installId no longer matches sees itself as interrupted, so starting a new run cancels
     * an older one.
     */
    public static final AtomicLong INSTALL_ID = new AtomicLong(0L);

    /**
     * Assigned before each task's install runs and never cleared here, so after a failure it still
     * names the last task tried.
     */
    private InstallTask lastTask = null;

    private interface Installer<T extends InstallTask> {
        /**
         * Must return a task or throw one of the two exceptions below; tryInstallers uses the
         * returned task without a null check.
         */
        @NonNull
        T create(AppInfo info, ProgressHolder.NoOpListener listener, Result result, long installId, boolean isInstalled) throws NextInstallerException, StopInstallException;
    }

    /**
     * Signals that this installer's preconditions don't hold; tryInstallers logs it and tries the
     * next entry.
     */
    private static class NextInstallerException extends Exception {
        NextInstallerException() {
        }

        NextInstallerException(String message) {
            super(message);
        }
    }

    /**
     * Thrown by every entry after the first when the package is already installed; tryInstallers
     * then returns without trying later entries or notifying the listener.
     */
    private static class StopInstallException extends Exception {
        StopInstallException() {
        }
    }

    /**
     * Order decides priority: streaming pre-download, reuse of an existing unpacked copy, a local
     * APK file, streaming install, LocalInstallTask given the URL, then a full download of the
     * URL. The first entry never checks isInstalled, so a pre-download request runs even for an
     * installed package.
     */
    private static final Installer[] INSTALLERS = new Installer[]{
            (info, listener, result, installId, isInstalled) -> {
                if (!(info instanceof AppService.StreamingPreDownloadAppInfo)) {
                    throw new NextInstallerException();
                }
                return new StreamingPreDownloadTask(listener, result, installId);
            },
            (info, listener, result, installId, isInstalled) -> {
                if (isInstalled) {
                    throw new StopInstallException();
                }
                File oldApkDir = AppDirs.getAppDir(info.packageName);
                // Reuse needs the installed-check file, base.apk and signature.ini all present in
                // the app directory; any one missing falls through to the next entry.
                if (!MAppManagerService.get().isAppInstalledCheckFile(info.packageName)) {
                    throw new NextInstallerException("package.ini not exist");
                }
                File oldApkFile = new File(oldApkDir, "base.apk");
                if (!oldApkFile.exists()) {
                    throw new NextInstallerException("apk not exist " + oldApkFile);
                }
                File signatureFile = new File(oldApkDir, "signature.ini");
                if(!signatureFile.exists()){
                    throw new NextInstallerException("signature.ini not exist "+signatureFile);
                }
                return new UpdateOldVersionTask(info.packageName, listener, result, installId);
            },
            (info, listener, result, installId, isInstalled) -> {
                if (isInstalled) {
                    throw new StopInstallException();
                }
                ApkCacheManagerService service = ApkCacheManagerService.getInstance();

                // This flag bypasses the entry even when a usable local path exists.
                if (info.forceSkipLocalInstall) {
                    throw new NextInstallerException("skip local install");
                }

                // An explicit path wins; only a blank one falls back to the path the APK cache
                // service holds for the package.
                String localPath = info.path;
                if (AndroidUtils.isBlank(info.path)) {
                    localPath = service.getApkPath(info.packageName);
                }

                AppLog.log("InstallImpl", "finally local path is", localPath);

                // A blank path and a path that isn't a regular file, such as a missing file or a
                // directory, both pass to the next entry.
                if (AndroidUtils.isBlank(localPath)) {
                    throw new NextInstallerException(String.format("local path is invalid {%s}", localPath));
                } else if (!new File(localPath).isFile()) {
                    throw new NextInstallerException(String.format("local path is not a file {%s}", localPath));
                }
                return new LocalInstallTask(info.packageName, localPath, listener, result, installId);
            },
            (info, listener, result, installId, isInstalled) -> {
                if (isInstalled) {
                    throw new StopInstallException();
                }
                if (info.noApkStreaming) {
                    throw new NextInstallerException("no apk streaming");
                }
                StreamingApkManager.ApkInfo apkInfo = StreamingApkManager.getInfo(info.packageName);
                if (apkInfo == null) {
                    throw new NextInstallerException("streaming info got null");
                }
                return new StreamingInstallTask(apkInfo, listener, result, installId);
            },
            (info, listener, result, installId, isInstalled) -> {
                if (isInstalled) {
                    throw new StopInstallException();
                }
                // If the task built here reports TRY_NEXT_INSTALL_TASK, the loop continues to the
                // full-download entry below, which uses the same URL.
                if (info.apkUrl == null) {
                    throw new NextInstallerException("url is null");
                }
                return new LocalInstallTask(info.packageName, info.apkUrl, listener, result, installId);
            },
            (info, listener, result, installId, isInstalled) -> {
                if (isInstalled) {
                    throw new StopInstallException();
                }
                if (info.apkUrl == null) {
                    throw new NextInstallerException("url is null");
                }
                return new FullApkDownloadTask(info.packageName, info.apkUrl, listener, result, installId);
            },
    };

    private Result tryInstallers(AppInfo info, ProgressHolder.NoOpListener listener, Result result) throws Throwable {
        // Returns before taking an install id, so a refused call doesn't interrupt a task that is
        // already running.
        if (!PackagePersistenceLayer.isReady()) {
            return result.add(Result.PACKAGE_CACHE_NOT_READY, "package cache not ready");
        }

        StreamingApkManager.asyncAutoGetList();

        long installId = INSTALL_ID.incrementAndGet();

        // Installed means a package setting is registered; only a package with no setting gets its
        // StreamingLoader directory cleared.
        boolean isInstalled = PackageSettingsRegistry.getSetting(info.packageName) != null;

        if (!isInstalled) {
            StreamingLoader.clearDir(info.packageName);
        }

        for (Installer installer : INSTALLERS) {
            try {
                // The same Result object is reset and passed to every attempt.
                InstallTask task = installer.create(info, listener, result.reset(), installId, isInstalled);
                lastTask = task;
                Result taskResult = null;
                boolean nextInstall = false;
                try {
                    AppLog.log("preAppImpl", task.describe());
                    taskResult = task.install();
                    nextInstall = taskResult.is(Result.TRY_NEXT_INSTALL_TASK);
                } finally {
                    if (taskResult == null) {
                        result.add(Result.SOMETHING_NULL, "finally get result null");
                    } else if (taskResult.is(Result.GO_NEXT)) {
                        AppLog.log("GoNext", taskResult.description());
                    } else if (!taskResult.is(Result.SUCCESS)) {
                        AppLog.log("InstallImpl", "installCancel");
                        task.rollback();
                    } else if (task.generateVPackage()) {
                        AppLog.log("InstallImpl", "installDone");
                        task.cleanCache();
                        PostInstall.deletePackageCache(task.packageName);
                    } else {
                        // The error is added to the task's own result, which is the one returned,
                        // so a successful install can still end as SOMETHING_WRONG.
                        taskResult.add(Result.SOMETHING_WRONG, "install failed when call installDone()");
                    }
                }

                // A TRY_NEXT_INSTALL_TASK result, already handled by the finally block, continues
                // the loop; any other outcome is returned directly.
                if (!nextInstall) {
                    return taskResult;
                }
            } catch (NextInstallerException e) {
                AppLog.log("GoNext", e.toString());
            } catch (StopInstallException e) {
                return result;
            }
        }
        // Reached only when no entry produced a final result; this is the only path in this class
        // that notifies the listener.
        listener.notifyResult(result.add(Result.SOMETHING_WRONG, "no package found"));
        return result;
    }

    public Result install(AppInfo info, ProgressHolder.NoOpListener listener, Result result) throws Throwable {
        Result ret = tryInstallers(info, listener, result);
        // Removes the internal GO_NEXT routing flag before the result reaches the caller.
        return ret.remove(Result.GO_NEXT);
    }

    /**
     * Before a queued app is prepared: lets the cleaner look for leftovers soon.
     */
    public void beginPrepare() {
        InstallCleaner.INSTANCE.get().clean();
    }

    /**
     * After a queued app was prepared, however it ended: a failure is logged and reported.
     */
    public void finishPrepare(String packageName, Result result) {
        if (!result.is(Result.SUCCESS)) {
            logCurrentInstaller();
            reportUnknown(packageName, result);
        }
    }

    public void logCurrentInstaller() {
        if (lastTask == null) {
            return;
        }
        try {
            // Only the class name is logged; any throwable here is swallowed so the reporting that
            // follows in finishPrepare still runs.
            AppLog.log("InstallImpl", lastTask.getClass().getSimpleName());
        } catch (Throwable e) {
            // NOP
        }
    }

    public void reportUnknown(String packageName, Result result) {
        // Task results are ErrorCollectors and are reported as they stand; any other Result is
        // wrapped in a new collector tagged "uncaught result" that carries its description.
        if (result instanceof ErrorCollector) {
            ErrorCollector errorCollector = (ErrorCollector) result;
            errorCollector.report();
        } else {
            ErrorCollector errors = InstallTask.createErrorCollector(result, packageName, "uncaught result");
            errors.addError(AppInstaller.class, "unknown", result.description());
            errors.report();
        }
    }
}
