/*
 * Base for one install attempt of a package: the constructor sets up the app, lib and cache
 * directories and a weighted progress made of dex2oat, lib extraction and parsing, and subclasses
 * implement doInstall with the helpers here. install() lets only one task per package name run
 * doInstall at a time, using a static map of flags, and waits about a second for a running attempt
 * before giving up with TASK_RUNNING. AppInstaller then calls generateVPackage to register the
 * parsed package, or rollback to unregister it. Errors collect in one ErrorCollector built on the
 * shared Result.
 */
package com.tencent.ados;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.clvoc.server.extension.AppService;
import core.meta.metaapp.clvoc.server.override.MAppManagerService;
import core.meta.metaapp.common.constant.StoragePaths;
import core.meta.metaapp.common.constant.UiMessages;
import core.meta.metaapp.common.progress.CompositeProgress;
import core.meta.metaapp.common.progress.ProgressHolder;
import core.meta.metaapp.common.progress.WeightedProgress;
import core.meta.metaapp.common.progress.interfaces.IInterrupt;
import core.meta.metaapp.common.progress.interfaces.IProgress;
import core.meta.metaapp.common.serialize.item.Result;
import core.meta.metaapp.common.utils.AndroidUtils;
import core.meta.metaapp.common.utils.ElapsedTimer;
import core.meta.metaapp.common.utils.ErrorCollector;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import meta.core.os.AppDirs;
import meta.core.server.pm.PackageSetting;
import meta.core.server.pm.PackageSettingsRegistry;
import meta.core.server.pm.parser.PackageParser2;
import meta.core.server.pm.parser.VPackage;

public abstract class InstallTask implements IInterrupt {
    /**
     * One flag per package name, created on first use and never removed; it is true while some
     * task holds the slot for that package.
     */
    private static final Map<String, AtomicBoolean> INSTALLING_PACKAGES = new ConcurrentHashMap<>();

    /**
     * Relative weights 2, 2 and 1 within progress; each is set to 1.0 by its own helper when that
     * step succeeds.
     */
    private final WeightedProgress dex2oatProgress = new WeightedProgress(2f, "dex2oat");
    private final WeightedProgress unzipLibProgress = new WeightedProgress(2f, "unzip lib");
    private final WeightedProgress parseProgress = new WeightedProgress(1f, "parse v pkg");

    protected final Set<String> libNames = new HashSet<>();
    protected String abi;
    private final ProgressHolder.NoOpListener interrupter;

    public final File baseApk;
    public final File libDir;

    protected final Result result;

    public final String packageName;
    public final File appDir;
    public final File cacheDir;

    public final ErrorCollector errors;
    protected final ElapsedTimer timer;
    protected final CompositeProgress progress;

    /**
     * rollback unregisters only when this is set.
     */
    private volatile boolean vPackageGenerated = false;
    protected final long installId;
    protected volatile boolean stopped = false;
    protected volatile String currentStep = null;

    /**
     * Two separate locks, so dex optimization and lib extraction of one task may overlap while
     * each runs one at a time.
     */
    private final Object dexLock = new Object();
    private final Object libLock = new Object();


    public InstallTask(String packageName, ProgressHolder.NoOpListener interrupter, Result result, long installId) {
        this.packageName = packageName;
        this.result = result;
        this.interrupter = interrupter;
        // getTaskName is a virtual call made from the constructor, so a subclass implementation
        // must not rely on its own instance fields, which aren't initialized yet.
        this.errors = createErrorCollector(result, packageName, getTaskName());
        this.installId = installId;

        timer = new ElapsedTimer();
        // Started at construction, so logWithTimer times include any wait for the per-package
        // slot.
        timer.start();

        appDir = AppDirs.getAppDir(packageName);
        baseApk = new File(appDir, "base.apk");
        libDir = new File(appDir, "lib");
        cacheDir = new File(getCacheRoot(), packageName);

        // Directory failures are added to result instead of thrown, so construction never fails on
        // them.
        if (!FileUtils2.createDirectory(cacheDir)) result.add(Result.CREATE_DIR_FAILED, "create cacheDir failed");
        if (!FileUtils2.createDirectory(appDir)) result.add(Result.CREATE_DIR_FAILED, "create appDir failed");
        if (!FileUtils2.createDirectory(libDir)) result.add(Result.CREATE_DIR_FAILED, "create libDir failed");

        progress = new CompositeProgress();
        progress.add(dex2oatProgress);
        progress.add(unzipLibProgress);
        progress.add(parseProgress);
    }

    static ErrorCollector createErrorCollector(Result result, String packageName, String task) {
        ErrorCollector errors = new ErrorCollector("install_plugin_app_failed", result);
        errors.putParam("packageName", packageName);
        errors.putParam("task", task);
        return errors;
    }

    protected abstract String getTaskName();

    private void deleteIfExists(final File file) {
        if (!file.exists()) {
            return;
        }
        // Deletion is handed to AsyncTaskRunner and its outcome is only logged; a missing file is
        // skipped up front.
        AsyncTaskRunner.execute(() -> AppLog.log("Install", "delete", FileUtils2.delete(file), file));
    }

    public void cleanCache() {
        deleteIfExists(cacheDir);
    }

    public void cleanAppDir() {
        deleteIfExists(appDir);
    }

    @Override
    public final boolean isInterrupt() {
        // A negative installId turns off the id check. Otherwise any later run interrupts this
        // task: a task with id 3 sees the counter at 4 and stops.
        return (AppInstaller.INSTALL_ID.get() != installId && installId >= 0) || interrupter.isInterrupt();
    }

    protected String getCacheRoot() {
        return StoragePaths.SAVED_APPS_PATH;
    }

    protected void logWithTimer(String tag, String log) {
        AppLog.log(tag, timer, log);
    }

    /**
     * Parses baseApk, attaches its signatures and builds a fresh PackageSetting (version 0,
     * install times now), then prepares, registers and persists it. Progress reaches 0.85 after
     * parsing and 1.0 at the end; any throwable goes to errors and yields false.
     */
    protected boolean generateVPackageAndSave(IProgress progress) {
        try {
            VPackage vPackage = VPackageCreator.create(baseApk, interrupter, errors);
            if (vPackage == null) {
                result.add(Result.GET_APK_V_PKG_FAILED, "vPkg create failed");
                return false;
            }
            progress.on(0.85f);

            vPackage.mSignatures = SignatureCreator.create(baseApk);

            PackageSetting ps = new PackageSetting();
            ps.flags = 0;
            ps.versionCode = 0;
            ps.packageName = packageName;
            ps.appId = MAppManagerService.get().getAppId(vPackage);
            ps.firstInstallTime = ps.lastUpdateTime = AndroidUtils.nowMillis();
            ps.init(0, false, false, true);

            // Set before prepare and register, so if either throws, rollback still looks up and
            // removes whatever setting exists.
            vPackageGenerated = true;

            PackageParser2.prepare(vPackage);
            PackageSettingsRegistry.register(vPackage, ps);

            MAppManagerService.get().savePersistenceLayer();

            progress.on(1.0f);
            return true;
        } catch (Throwable e) {
            errors.addError(InstallTask.class, "generateVPackageAndSave", e.toString());
            ThrowableExtension.printStackTrace(e);
            return false;
        }
    }

    /**
     * Extracts the libraries named in libNames (or, when it is empty, those of one ABI) from
     * zipCopy, a copy of srcApk's entries, into libDir.
     */
    protected boolean unzipLib(File srcApk, File zipCopy) {
        synchronized (libLock) {
            interrupter.notifyInfo(UiMessages.ProgressMessages.EXTRACTING);
            // Partial progress is written straight into unzipLibProgress; it is set to 1.0 only on
            // success, so a failed extraction keeps its last partial value.
            if (LibExtractor.extract(srcApk, zipCopy, libDir, libNames, interrupter, progress -> unzipLibProgress.progress = progress, errors)) {
                unzipLibProgress.progress = 1.0f;
                return true;
            }
            return false;
        }
    }

    protected boolean unzip7z(String filePath) {
        int code;
        int tryTimes = 2;
        StringBuilder detail = null;
        // retries once after a short pause before giving up
        while (true) {
            code = NativeBridge.applyPatch(new File(filePath), libDir);
            // tryTimes 2 allows two calls. A first failing code X drops it to 1, records X and
            // sleeps; a second failure drops it to 0 and breaks before that code is appended, so
            // detail holds path, size and X only. unzipLibProgress is set to 1.0 whatever the
            // outcome.
            if (code == 0 || --tryTimes <= 0) {
                break;
            }
            if (detail == null) {
                detail = new StringBuilder();
                detail.append(String.format("unzip 7z failed at %s, size %s:", filePath, new File(filePath).length()));
            }
            detail.append(String.format(" code %s", code));
            SystemClock.sleep(500);
        }
        unzipLibProgress.progress = 1.0f;
        if (code != 0) {
            errors.addError(InstallTask.class, "unzip7zLibSo", detail == null ? String.format("code %s", code) : detail.toString());
        }
        return code == 0;
    }

    public ErrorCollector install() throws Throwable {
        final long start;
        final AtomicBoolean installing;
        boolean installable = false;

        // The lock makes check-then-put atomic, so every task for one package gets the same flag
        // object.
        synchronized (INSTALLING_PACKAGES) {
            if (!INSTALLING_PACKAGES.containsKey(packageName)) {
                INSTALLING_PACKAGES.put(packageName, new AtomicBoolean(false));
            }
            installing = INSTALLING_PACKAGES.get(packageName);
        }

        try {
            start = AndroidUtils.nowMillis();

            AppLog.log("Install", "install start", packageName);
            while (true) {
                long now = AndroidUtils.nowMillis();
                // Polls every 16 ms for up to 1024 ms; the claim in the condition runs only while
                // time remains, so on timeout installable stays false.
                if (now - start >= 1024 || (installable = installing.compareAndSet(false, true))) {
                    break;
                }
                SystemClock.sleep(16);
            }

            AppLog.log("Install", "install entry ?", installable, packageName);
            // A package that is already installed skips doInstall and returns errors unchanged,
            // even without the slot; otherwise any leftover registration is uninstalled first.
            if (!MetaCore.get().isAppInstalled(packageName)) {
                AppLog.log("Install", "install not installed", packageName);
                if (installable) {
                    AppLog.log("Install", "install real start", packageName);
                    MAppManagerService.get().uninstallPackage(packageName);
                    errors.merge(doInstall());
                } else {
                    AppLog.log("Install", "install failed", packageName);
                    errors.add(Result.TASK_RUNNING);
                }
            }
            AppLog.log("Install", "install result", errors.description());
            return errors;
        } finally {
            // Only the call that claimed the flag releases it, so a waiter that timed out never
            // frees another task's slot.
            if (installable) {
                installing.compareAndSet(true, false);
            }
        }
    }

    @NonNull
    protected abstract Result doInstall() throws Throwable;

    public abstract String describe();

    protected float getProgress() {
        return interrupter.getProgress();
    }

    final void rollback() {
        // Errors are printed, not thrown, so AppInstaller's finally block can still finish.
        try {
            if (vPackageGenerated) {
                PackageSetting ps = PackageSettingsRegistry.getSetting(packageName);
                if (ps != null) {
                    AppService.get().removePackage(ps.packageName);
                    PackageSettingsRegistry.unregister(packageName);
                    MAppManagerService.get().notifyUninstall(ps);
                }
            }
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    protected boolean dex2oat() {
        // Same as dex2oatFromAssets but with false as the force flag; progress reaches 1.0 only on
        // success.
        synchronized (dexLock) {
            File oatDir = AppDirs.getOatDir(packageName);

            if (DexOptimizer.optimize(packageName, baseApk, oatDir, interrupter, false, errors)) {
                dex2oatProgress.progress = 1.0f;
                return true;
            }
            return false;
        }
    }

    /**
     * Same as dex2oat but passes true as the force flag. Both share dexLock, so dex runs for
     * one task never overlap.
     */
    protected boolean dex2oatFromAssets() {
        synchronized (dexLock) {
            File oatDir = AppDirs.getOatDir(packageName);

            if (DexOptimizer.optimize(packageName, baseApk, oatDir, interrupter, true, errors)) {
                dex2oatProgress.progress = 1.0f;
                return true;
            }
            return false;
        }
    }

    protected void updateProgress() throws InterruptedException {
        try {
            interrupter.setProgress(progress.getProgress());
        } catch (InterruptedException e) {
            progress.trigger();
            throw e;
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public boolean generateVPackage() {
        try {
            // Parse progress feeds parseProgress, and completion is logged whether or not the step
            // succeeded.
            return generateVPackageAndSave(on -> parseProgress.progress = on);
        } finally {
            AppLog.log("Install", "install done", packageName);
        }
    }
}
