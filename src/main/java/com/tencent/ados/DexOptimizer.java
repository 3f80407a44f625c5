/*
 * Produces and caches optimized output for an app's dex file. optimize returns early when a
 * package setting exists or when the .inf record beside the output still matches sizes on disk.
 * Otherwise doOptimize redirects the source path, clears old output and tries dex2oat through a
 * native call, falling back to DexFile.loadDex. cacheResult then stores the source size and each
 * produced file's size in the .inf record for the next check. dex2oat runs are serialized on a
 * class lock.
 */
package com.tencent.ados;

import ZTv0.n13.NSt56.l1char.ndk121;

import android.os.Build;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import core.meta.metaapp.clvoc.server.extension.PerformanceService;
import core.meta.metaapp.common.progress.interfaces.IInterrupt;
import core.meta.metaapp.common.serialize.base.BytesSer;
import core.meta.metaapp.common.serialize.item.ByteArray;
import core.meta.metaapp.common.utils.ErrorCollector;
import core.meta.metaapp.hqyH.FMTool;

import dalvik.system.DexFile;

import meta.core.os.AppDirs;
import meta.core.server.pm.PackageSettingsRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class DexOptimizer {

    public static String extractPackageKey(String fileName) {
        int posDataApp = fileName.indexOf("data@app@");
        int posUserId = fileName.indexOf("-1@base.apk@classes");
        String packageId = null;
        if (posDataApp != -1 && posUserId != -1) {
            packageId = fileName.substring(posDataApp + "data@app@".length(), posUserId);
        }

        return packageId;
    }

    /**
     * Deletes every file in the output's directory whose name contains the output name minus its
     * last extension. For x.dex, anything containing "x" goes, including the output itself and its
     * .inf record. A name without a dot makes substring throw, which is caught and leaves the
     * directory untouched.
     */
    private static void deleteStaleDexFiles(File dexDst) {
        try {
            File dexDir = dexDst.getCanonicalFile().getParentFile();
            String dexDstName = dexDst.getName();
            String dexName = dexDstName.substring(0, dexDstName.lastIndexOf("."));
            String[] dexList = dexDir.list();
            if (dexList == null) {
                return;
            }

            for (String odexName : dexList) {
                if (odexName.contains(dexName)) {
                    File odexFile = new File(dexDir, odexName);
                    boolean result = odexFile.delete();
                    AppLog.i("classes-dex", "delete for cleanup:", odexFile, result);
                }
            }
        } catch (Throwable t) {
            ThrowableExtension.printStackTrace(t);
        }

    }

    /**
     * The class-level lock keeps dex2oat runs one at a time across callers. Throws when the output
     * directory cannot be created, or, after reporting it to the collector, when the native call
     * fails.
     */
    public static void runDex2Oat(String dexSrc, String dexDst, boolean bAutoDex, ErrorCollector collector) throws Throwable {
        synchronized (DexOptimizeLock.class) {
            File outputFile = new File(dexDst);
            if (!FileUtils2.mkdirs(outputFile))
                throw new Throwable("classes-dex mkdirs failed " + outputFile);

            List<String> dex2oatArgsList = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dex2oatArgsList.add("--runtime-arg");
                dex2oatArgsList.add("-classpath");
                dex2oatArgsList.add("--runtime-arg");
                dex2oatArgsList.add("&");
            }

            dex2oatArgsList.add("--dex-file=" + dexSrc);
            dex2oatArgsList.add("--oat-file=" + dexDst);
            dex2oatArgsList.add("--instruction-set="
                    + VMRuntimeReflect.getCurrentInstructionSet.call());
            // bAutoDex always gets interpret-only. Otherwise API 26 and above get quicken, API 24
            // to 25 get interpret-only, and below 24 no filter argument is passed.
            if (bAutoDex) {
                dex2oatArgsList.add("--compiler-filter=interpret-only");
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                dex2oatArgsList.add("--compiler-filter=quicken");
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dex2oatArgsList.add("--compiler-filter=interpret-only");
            }
            FMTool.log("meta interpretDex2Oat: try to call dex2oat");
            try {
                // Any throwable from the native call is reported to the collector and rethrown, so
                // tryDex2Oat returns false and doOptimize falls back to loadDex.
                ndk121.messagesCDO(dex2oatArgsList.toArray(new String[dex2oatArgsList.size()]));
            } catch (Throwable e) {
                FMTool.log("hi, dex2oat may not successful..." + e.toString());
                collector.report(DexOptimizer.class, "interpretDex2Oat", "dex2oat may not successful", e.toString());
                throw e;
            }

        }
    }

    /**
     * Builds the cache record from the source length plus the length of each sibling file whose
     * package key equals the output's. It reports and returns false when the output name has no
     * key, the directory cannot be listed, or any matching file is empty. Otherwise the record is
     * saved as the output path plus ".inf".
     */
    private static boolean cacheResult(File dexSrc, File dexDst, ErrorCollector collector) {
        String dexDstName = dexDst.getName();
        String targetPackageName = extractPackageKey(dexDstName);
        if (targetPackageName != null && targetPackageName.length() != 0) {
            File parent = dexDst.getParentFile();
            if (parent == null) {
                collector.report(DexOptimizer.class, "cacheResult", "dexDst parent file is null");
                return false;
            } else {
                String[] outputFileList = parent.list();
                if (outputFileList == null) {
                    collector.report(DexOptimizer.class, "cacheResult", "dexDst dir has no child files");
                    return false;
                } else {
                    String verInfoName = dexDstName + ".inf";
                    DexCacheInfo info = new DexCacheInfo();
                    info.srcSize = dexSrc.length();
                    for (String fileName : outputFileList) {
                        // The record's own name carries the same markers and key, so it is
                        // excluded to keep it out of the size map.
                        if (!fileName.equals(verInfoName)) {
                            String packageName = extractPackageKey(fileName);
                            if (packageName != null && targetPackageName.equals(packageName)) {
                                File oatFile = new File(parent, fileName);
                                long size = oatFile.length();
                                if (size == 0L) {
                                    collector.report(DexOptimizer.class, "cacheResult", "file size is zero", oatFile.getAbsolutePath());
                                    return false;
                                }
                                info.fileSizes.put(fileName, size);
                            }
                        }
                    }
                    return info.save(new File(dexDst + ".inf"), collector);
                }
            }
        } else {
            collector.report(DexOptimizer.class, "cacheResult", "targetPackageName is empty");
            return false;
        }
    }

    /**
     * Returns true without touching files when PackageSettingsRegistry has a setting for pkgName,
     * or when the saved record still matches. Only an actual optimization attempt is timed by
     * PerformanceService, with end or failure reported by outcome.
     */
    public static boolean optimize(String pkgName, File dexSrc, File dexDst, IInterrupt interrupt, boolean bAutoDex, ErrorCollector collector)
    {
        if (PackageSettingsRegistry.getSetting(pkgName) != null)
            return true;

        if (!dexSrc.exists()) {
            collector.report(DexOptimizer.class, "op", "dexSrc not exist");
            return false;
        }
        DexCacheInfo info = loadCacheInfo(dexDst);
        if (info != null && info.isUpToDate(dexSrc, dexDst)) {
            return true;
        }

        PerformanceService.get().actionBegin("InstallPerformance|DEX_OPTIMIZE");

        if (optimizeAndCache(pkgName, dexSrc, dexDst, interrupt, bAutoDex, collector)) {
            PerformanceService.get().actionEnd("InstallPerformance|DEX_OPTIMIZE");
            return true;
        } else {
            PerformanceService.get().actionFailed("InstallPerformance|DEX_OPTIMIZE", "finally failed");
            return false;
        }
    }

    /**
     * DexFile.loadDex writes the optimized output to oatRedirect as a side effect, and the
     * returned DexFile is closed immediately.
     */
    private static boolean tryLoadDex(String dexRedirect, String oatRedirect, ErrorCollector collector) {
        try {
            PerformanceService.get().actionBegin("InstallPerformance|DEX_TO_ODEX");
            DexFile.loadDex(dexRedirect, oatRedirect, 0).close();
            PerformanceService.get().actionEnd("InstallPerformance|DEX_TO_ODEX");
            return true;
        } catch (Throwable e) {
            collector.report(DexOptimizer.class, "dvm", "load dex file failed", e.toString());
            PerformanceService.get().actionError("InstallPerformance|DEX_TO_ODEX", e);
            ThrowableExtension.printStackTrace(e);
            return false;
        }
    }

    /**
     * Returns null when the .inf record cannot be read, which makes optimize redo the work.
     */
    private static DexOptimizer.DexCacheInfo loadCacheInfo(File dexDst) {
        DexOptimizer.DexCacheInfo verInfo = new DexOptimizer.DexCacheInfo();
        return verInfo.load(new File(dexDst + ".inf")) ? verInfo : null;
    }

    private static boolean optimizeAndCache(String pkgName, File dexSrc, File dexDst, IInterrupt interrupt, boolean bAutoDex, ErrorCollector collector) {
        // cacheResult runs only when doOptimize succeeded, and NativeBridge.flush is called on
        // both outcomes.
        boolean result = doOptimize(pkgName, dexSrc, dexDst, interrupt, bAutoDex, collector) && cacheResult(dexSrc, dexDst, collector);
        NativeBridge.flush();
        return result;
    }

    /**
     * Turns every throwable from runDex2Oat into false after reporting it, including a mkdirs
     * failure.
     */
    private static boolean tryDex2Oat(String dexSrc, String dexDst, boolean bAutoDex, ErrorCollector collector) {
        try {
            PerformanceService.get().actionBegin("InstallPerformance|DEX_TO_OAT");
            runDex2Oat(dexSrc, dexDst, bAutoDex, collector);
            PerformanceService.get().actionEnd("InstallPerformance|DEX_TO_OAT");
            return true;
        } catch (Throwable e) {
            collector.report(DexOptimizer.class, "art", "dex2oat failed", e.toString());
            PerformanceService.get().actionError("InstallPerformance|DEX_TO_OAT", e);
            ThrowableExtension.printStackTrace(e);
            return false;
        }
    }

    /**
     * The interrupt is checked before any deletion. Old outputs are removed before dex2oat, so the
     * sizes later cached belong to this run. After a skipped or failed dex2oat, the same cleanup
     * repeats before the loadDex fallback. Returns false on interruption.
     */
    private static boolean doOptimize(String pkgName, File dexSrc, File dexDst, IInterrupt interrupt, boolean bAutoDex, ErrorCollector collector) {
        AppDirs.prepare(dexSrc);
        // Later steps use the redirected path, not dexSrc, as the dex input, while cacheResult
        // still records dexSrc's length.
        String dexRedirect = NativeBridge.redirectPath(pkgName, dexSrc.getAbsolutePath());
        String oatRedirect = dexDst.getAbsolutePath();

        AppLog.i("classes-dex", "dex src redirect path", dexSrc, "->", dexRedirect);

        if (interrupt.isInterrupt()) {
            return false;
        }
        deleteStaleDexFiles(dexDst);
        File targetFile = new File(dexRedirect);
        AppLog.i("classes-dex", "redirect", targetFile, targetFile.length());
        FileUtils2.delete(new File(oatRedirect));
        if (InstallSupport.canUseDex2Oat() && tryDex2Oat(dexRedirect, oatRedirect, bAutoDex, collector))
            return true;
        if (interrupt.isInterrupt()) {
            return false;
        }
        deleteStaleDexFiles(dexDst);
        FileUtils2.delete(new File(oatRedirect));
        return tryLoadDex(dexRedirect, oatRedirect, collector);
    }

    /**
     * Size snapshot that decides whether stored output is current, serialized through BytesSer as
     * version 2.
     */
    private static class DexCacheInfo
            extends BytesSer {

        private long srcSize;
        private Map<String, Long> fileSizes;

        private DexCacheInfo() {
            this.fileSizes = new HashMap<>();
        }

        private void logInfo() {
            AppLog.i("classes-dex", "OpInfo", "srcSize", this.srcSize);
            AppLog.i("classes-dex", "OpInfo", "mapSize", this.fileSizes.size());
            Iterator<Entry<String, Long>> iterator = this.fileSizes.entrySet().iterator();

            while (iterator.hasNext()) {
                Entry<String, Long> entry = iterator.next();
                AppLog.i("classes-dex", "OpInfo", entry.getKey(), ">> size:", entry.getValue());
            }
        }

        private boolean load(File verInfo) {
            return FileIo.readSerialized(verInfo, this) != null;
        }

        /**
         * Refuses to write a record with a zero source size or no output files, so a record
         * written here always has at least one entry. Returns true once writeSerialized has been
         * called.
         */
        private boolean save(File verInfo, ErrorCollector collector) {
            if (srcSize == 0) {
                collector.report(DexOptimizer.DexCacheInfo.class, "save", "srcSize = 0");
                return false;
            }
            if (fileSizes.size() != 0) {
                FileIo.writeSerialized(verInfo, this);
                return true;
            } else {
                collector.report(DexOptimizer.DexCacheInfo.class, "save", "fileSizeMap size = 0");
                return false;
            }
        }

        private boolean isUpToDate(File dexSrc, File dexDst) {
            boolean result = matches(dexSrc, dexDst);
            if (!result) {
                logInfo();
            }
            return result;
        }

        /**
         * Passes only if the source length equals srcSize and every recorded file still has its
         * recorded nonzero length. A missing file reads as length 0 and fails, and files not in
         * the map are ignored. For example, with srcSize 1000 and map {a.odex: 5000}, a 1000-byte
         * source with a 5000-byte a.odex passes, and a 999-byte source fails.
         */
        private boolean matches(File dexSrc, File dexDst) {
            if (dexSrc.length() != srcSize) {
                return false;
            }
            if (fileSizes.size() == 0) {
                return false;

            }
            File dexDir = dexDst.getParentFile();
            if (dexDir == null) {
                return false;
            }

            Iterator<Entry<String, Long>> iterator = this.fileSizes.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, Long> entry = iterator.next();
                String fileName = entry.getKey();
                long expectedSize = entry.getValue();
                if (expectedSize == 0)
                    return false;
                File targetFile = new File(dexDir, fileName);
                if (targetFile.length() != expectedSize) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected int version() {
            return 2;
        }

        @Override
        protected void serialize(ByteArray stream) {
            // Writes srcSize, then the entry count, then each name and size pair. deserialize must
            // read them in exactly this order.
            stream.write(this.srcSize);
            stream.write(this.fileSizes.size());

            Iterator<Entry<String, Long>> iterator = this.fileSizes.entrySet().iterator();

            while (iterator.hasNext()) {
                Entry<String, Long> entry = iterator.next();
                String key = entry.getKey();
                long size = entry.getValue();
                stream.write(key);
                stream.write(size);
            }
        }

        @Override
        protected void deserialize(ByteArray stream) {
            this.srcSize = stream.readLong();
            // Clears first, so the map holds only the entries read now.
            this.fileSizes.clear();
            int count = stream.readInt();

            for (int i = 0; i < count; ++i) {
                String name = stream.readString();
                long size = stream.readLong();
                this.fileSizes.put(name, size);
            }

        }

    }
}
