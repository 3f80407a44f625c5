/*
 * Installs an apk bundled in the app's assets by unzipping it to baseApk, then compiling its dex
 * and extracting its native libraries. The three work items are Steps handed to one StepRunner,
 * with the dex2oat and library steps declared dependent on the unzip step. doInstall polls the
 * runner every 10 ms, pushing progress each time, and returns the shared result.
 */
package com.tencent.ados;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.common.progress.ProgressHolder;
import core.meta.metaapp.common.serialize.item.Result;
import core.meta.metaapp.common.utils.ElapsedTimer;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

public class LocalAssetsInstallTask extends LocalInstallTask {

    /**
     * Counts down from -1, so the first task gets id -2 and the next gets -3, keeping these ids
     * negative.
     */
    private static final AtomicLong idGenerator = new AtomicLong(-1);
    private final String assetName;
    private final boolean dex2oatFirst;


    public LocalAssetsInstallTask(String name, String assetName, boolean dex2oatFirst, ProgressHolder.NoOpListener listener) {
        // Passes an empty source; doInstall here reads assetName instead.
        super(name, "", listener, new Result("LocalInstallFromAssets"), idGenerator.decrementAndGet());
        this.assetName = assetName;
        this.dex2oatFirst = dex2oatFirst;
    }

    @Override
    protected String getTaskName() {
        return "LocalInstallFromAssets";
    }

    @Override
    public String describe() {
        return String.format("%s id(%s) %s", "LocalInstallFromAssets", installId, packageName);
    }

    @NonNull
    @Override
    protected Result doInstall() throws Throwable {
        ElapsedTimer timer = new ElapsedTimer();
        timer.start();
        Step[] group = new Step[3];
        group[0] = new Step("local install from assets unzip apk", () -> {
            InputStream in = MetaCore.get().getContext().getAssets().open(assetName);
            // A failed unzip only records UNZIP_FAILED; the step still logs and finishes normally.
            if(!FileIo.unzip(baseApk, in)) {
                result.add(Result.UNZIP_FAILED, "unzip from asset failed", assetName);
            }
            AppLog.i("TEST_INSTALL_BY_ASSETS", "unzip ok", timer);
        });
        group[1] = new Step("local install from assets dex2oat", () -> {
            // When dex2oatFirst is set the dex is compiled with the interpret-only filter.
            boolean ok = dex2oatFirst ? dex2oatFromAssets() : dex2oat();
            if (ok) {
                AppLog.i("LocalInstallFromAssets", "dex2oat success");
            } else {
                result.add(Result.SOMETHING_WRONG, "install failed at dex2oat");
            }
            AppLog.i("TEST_INSTALL_BY_ASSETS", "dex2oat ok", timer);
        }).onError(e -> {
            result.add(Result.EXCEPTION, e);
        });
        group[2] = new Step("local install from assets unzip lib", () -> {
            // unzipLib runs only when abiMatch returns true, because of short-circuit evaluation.
            if (abiMatch() && unzipLib(baseApk, baseApk)) {
                AppLog.i("LocalInstallFromAssets", "unzip lib success");
            } else {
                result.add(Result.SOMETHING_WRONG, "install failed at unzip lib");
            }
            AppLog.i("TEST_INSTALL_BY_ASSETS", "unzip lib ok", timer);
        }).onError(e -> {
            result.add(Result.EXCEPTION, e);
        });
        // Only the unzip step is a prerequisite; the dex2oat and lib steps do not depend on each
        // other.
        group[1].dependsOn(group[0]);
        group[2].dependsOn(group[0]);

        StepRunner runner = new StepRunner();
        runner.setSteps(group[0], group[1], group[2]);
        runner.start();
        // Blocks the calling thread until the runner reports done.
        while (!runner.isDone()) {
            updateProgress();
            SystemClock.sleep(10);
        }
        return result;
    }
}
