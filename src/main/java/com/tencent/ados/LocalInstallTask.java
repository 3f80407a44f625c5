/*
 * Installs an apk given as a local path or a URL: first its content is brought to baseApk, then
 * dex2oat and native library extraction run. doInstall builds two groups of Steps and runs each
 * group through its own StepRunner in order, polling every 10 ms to update progress. All steps
 * record their outcomes in the shared result. abiMatch sets the inherited abi field and trims
 * libNames before unzipLib is called.
 */
package com.tencent.ados;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import core.meta.metaapp.common.progress.ProgressHolder;
import core.meta.metaapp.common.progress.WeightedProgress;
import core.meta.metaapp.common.serialize.item.Result;
import core.meta.metaapp.common.utils.AndroidUtils;

import java.io.File;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LocalInstallTask extends InstallTask {

    private final String source;
    /**
     * Weighted 8.0 against the other parts of progress and registered in the constructor; the
     * streaming calls are handed it during the copy step.
     */
    protected final WeightedProgress copyProgress = new WeightedProgress(8.0f, "copy apk");

    public LocalInstallTask(String name, String source, ProgressHolder.NoOpListener listener, Result result, long id) {
        super(name, listener, result, id);
        progress.add(copyProgress);
        this.source = source;
    }

    @Override
    protected String getTaskName() {
        return "LocalInstallTask";
    }

    @Override
    public String describe() {
        // Unlike the asset subclass, the description includes the source path or URL.
        return String.format("%s id(%s) %s %s", "LocalInstallTask", installId, packageName, source);
    }

    @NonNull
    @Override
    protected Result doInstall() throws Throwable {
        // The copy step runs alone in the first group because dex2oat and lib extraction both need
        // the copied apk at baseApk.
        Step[] copy = new Step[] {
                new Step("local install copy", () -> {
                    boolean ok;
                    // Any source containing "://" is treated as a URL; a failed download records
                    // TRY_NEXT_INSTALL_TASK, which stops doInstall after this group.
                    if (source.contains("://")) {
                        ok = StreamingLoader.downloadAndUnpack(source, packageName, copyProgress);
                        if (!ok) {
                            result.add(Result.TRY_NEXT_INSTALL_TASK, "it's may not a streaming II url");
                        }
                    } else {
                        // For a path, unpack is tried first and a plain file copy to baseApk is
                        // the fallback; COPY_FILE_FAILED with both paths is recorded only when
                        // both fail.
                        ok = StreamingLoader.unpack(source, packageName, copyProgress);
                        if (!ok) {
                            ok = FileUtils2.copyFile(new File(source), baseApk);
                            if (!ok) {
                                result.add(Result.COPY_FILE_FAILED, "copy apk failed",
                                        String.format("{copy_src:%s}", source),
                                        String.format("{copy_dst:%s}", baseApk.getAbsolutePath()));
                            }
                        }
                    }
                })
        };
        // The dex2oat and lib steps share the second group, and both record thrown exceptions as
        // EXCEPTION in result.
        Step[] other = new Step[] {
                new Step("local install dex2oat", () -> {
                    if (dex2oat()) {
                        AppLog.i("LocalInstallTask", "dex2oat success");
                    } else {
                        result.add(Result.SOMETHING_WRONG, "install failed at dex2oat");
                    }
                }).onError(e -> {
                    result.add(Result.EXCEPTION, e);
                }),
                new Step("local install unzip lib", () -> {
                    // unzipLib is reached only when abiMatch returns true.
                    if (abiMatch() && unzipLib(baseApk, baseApk)) {
                        AppLog.i("LocalInstallTask", "unzip lib success");
                    } else {
                        result.add(Result.SOMETHING_WRONG, "install failed at unzip lib");
                    }
                    // Runs whether or not the library step succeeded.
                    StreamingResourceCache.extractApk(baseApk, packageName);
                }).onError(e -> {
                    result.add(Result.EXCEPTION, e);
                })
        };
        Step[][] groups = new Step[2][];
        groups[0] = new Step[] { copy[0] };
        groups[1] = new Step[] { other[0], other[1] };
        for (Step[] group : groups) {
            StepRunner runner = new StepRunner();
            runner.setSteps(group);
            runner.start();
            // The next group is not built or started until this runner reports done.
            while (!runner.isDone()) {
                updateProgress();
                SystemClock.sleep(10);
            }
            // Only TRY_NEXT_INSTALL_TASK ends the loop early; other failures such as
            // COPY_FILE_FAILED still let the second group run.
            if (result.is(Result.TRY_NEXT_INSTALL_TASK)) {
                return result;
            }
        }
        return result;
    }

    /**
     * Collects native library entries, picks one ABI from those present and trims libNames to
     * that ABI (to none when no ABI fits the device); returns false only when reading the apk
     * throws.
     */
    protected boolean abiMatch() {
        ZipFile zipFile = null;
        try {
            Set<String> abis = new HashSet<>();
            AppLog.i("LocalInstallTask", "@abiMatch: apk", baseApk, "size", baseApk.length());
            zipFile = new ZipFile(baseApk);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            ZipEntry zipEntry;
            String name;
            while (entries.hasMoreElements()) {
                zipEntry = entries.nextElement();
                name = zipEntry.getName();
                // For accepted entries the second path segment is used as the ABI, so
                // lib/arm64-v8a/libfoo.so yields arm64-v8a.
                if (ApkEntryFilter.accepts(name, 1)) {
                    String abi = name.split("/")[1];
                    abis.add(abi);
                    libNames.add(name);
                }
            }
            // If pickAbi returns null, the loop below removes every entry.
            abi = AndroidUtils.pickAbi(abis);
            // keep only the native libraries of the chosen ABI
            Iterator<String> iterator = libNames.iterator();
            while (iterator.hasNext()) {
                String path = iterator.next();
                // compared with the ABI folder segment, so "armeabi" keeps no "armeabi-v7a" path
                if (abi == null || !abi.equals(path.split("/")[1])) {
                    iterator.remove();
                }
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            result.add(Result.EXCEPTION, e);
            return false;
        } finally {
            AndroidUtils.closeQuietly(zipFile);
        }
    }
}
