/*
 * Extracts the native libraries of one chosen ABI from an APK into a lib directory, and skips the
 * work when a record shows the previous extraction still matches the files. extract reads lib.inf
 * through LibInfo and compares the recorded zip-copy length and per-library sizes with the files
 * on disk. On a mismatch it calls unzipLibs, which fills an empty name set from getLibFiles and
 * copies each entry, checking for interruption and reporting progress. On success extract writes a
 * fresh lib.inf. Failures go to the ErrorCollector and PerformanceService.
 */
package com.tencent.ados;

import core.meta.metaapp.clvoc.server.extension.PerformanceService;
import core.meta.metaapp.common.progress.interfaces.IInterrupt;
import core.meta.metaapp.common.progress.interfaces.IProgress;
import core.meta.metaapp.common.serialize.item.ByteArray;
import core.meta.metaapp.common.utils.AndroidUtils;
import core.meta.metaapp.common.utils.ErrorCollector;
import core.meta.metaapp.common.zip.ZipCentralDirectory;
import core.meta.metaapp.common.zip.ZipLocalFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import meta.core.os.AppDirs;

/**
 * 提取lib so文件
 */
public class LibExtractor {

    /**
     * 获取apk中lib文件
     *
     * @param apkFile APK文件
     * @return .so文件列表
     */
    public static Set<String> getLibFiles(File apkFile) throws Throwable {
        // The thrown message becomes the failure detail recorded by unzipLibs.
        if (apkFile.length() == 0) throw new Throwable("zip is empty when get lib files");

        List<ZipLocalFile> zipLocalFiles = ZipCentralDirectory.readEntries(apkFile);
        if (zipLocalFiles == null) throw new Throwable("list of zip local files got null");

        Set<String> cpus = new HashSet<>();
        Set<String> result = new HashSet<>();

        for (ZipLocalFile zipLocalFile : zipLocalFiles) {
            String entryName = zipLocalFile.getName();
            // The second path segment is taken as the ABI, e.g. lib/arm64-v8a/libfoo.so gives
            // arm64-v8a; this relies on the filter accepting only paths of that shape.
            if (ApkEntryFilter.accepts(entryName, 1)) {
                String cpu = entryName.split("/")[1];
                cpus.add(cpu);
                result.add(entryName);
            }
        }

        //筛选出一套通用的
        String commonCpu = AndroidUtils.pickAbi(cpus);
        // pickAbi chooses one ABI from those present; entries of any other ABI are removed, and a
        // null choice empties the set.
        Iterator<String> it = result.iterator();
        while (it.hasNext()) {
            String next = it.next();
            if (commonCpu == null || !commonCpu.equals(next.split("/")[1])) {
                it.remove();
            }
        }

        return result;
    }

    /**
     * Extraction record stored as lib.inf in the lib directory: format version, zip-copy length,
     * and each library's file name with its size.
     */
    private static class LibInfo {
        private final int version = 1;
        private long zipLength;
        private final Map<String, Long> libSizes = new HashMap<String, Long>();

        /**
         * Writes nothing when the zip length, the map or any size is zero, leaving any older
         * lib.inf in place. The layout is version, zip length and count, then a name and a size
         * for each library, read back in the same order.
         */
        private void write(File outFile) {
            if (zipLength == 0) return;
            if (libSizes.size() == 0) return;
            for (long v : libSizes.values()) {
                if (v == 0) return;
            }

            ByteArray b = new ByteArray(256);
            b.setPosition(0);
            b.write(version);
            b.write(zipLength);
            b.write(libSizes.size());
            for (Map.Entry<String, Long> entry : libSizes.entrySet()) {
                b.write(entry.getKey());
                b.write(entry.getValue().longValue());
            }
            b.setLengthToHead();

            FileIo.writeBytes(outFile, b.getData());
        }

        /**
         * A missing library file has length 0, and zero sizes are never written, so a deleted
         * library always fails the match and forces re-extraction.
         */
        private boolean matches(File zipCopy, File libDir) {
            long zipCopyLength = zipCopy.length();
            if (zipCopyLength != zipLength) {
                return false;
            }

            for (Map.Entry<String, Long> entry : libSizes.entrySet()) {
                String libName = entry.getKey();
                long libSize = entry.getValue();

                File libFile = new File(libDir, libName);

                long tmpSize = libFile.length();
                if (tmpSize != libSize) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns false when the file is unreadable or its version is not 1, which makes extract
         * redo the extraction.
         */
        private boolean read(File libInfoFile) {
            byte[] data = FileIo.readBytes(libInfoFile);
            if (data == null) {
                return false;
            }

            ByteArray b = new ByteArray(data);
            b.setPosition(0);

            int localVersion = b.readInt();
            if (localVersion != version) {
                AppLog.error("lib-so", "version not match", localVersion, version);
                return false;
            }

            zipLength = b.readLong();

            libSizes.clear();
            int libCount = b.readInt();
            for (int i = 0; i < libCount; i++) {
                String libName = b.readString();
                long libSize = b.readLong();
                libSizes.put(libName, libSize);
            }

            return true;
        }
    }

    /**
     * Keys are bare file names, matching how unzipLibs names its outputs; lib/arm64-v8a/libfoo.so
     * is recorded as libfoo.so.
     */
    private static void writeLibInfo(File zipCopy, File libDir, Set<String> libNames) {
        LibInfo libInfo = new LibInfo();

        libInfo.zipLength = zipCopy.length();

        for (String libName : libNames) {
            String fileName = new File(libName).getName();
            File libFile = new File(libDir, fileName);
            libInfo.libSizes.put(fileName, libFile.length());
        }

        libInfo.write(new File(libDir, "lib.inf"));
    }

    private static void reportUnpackFailed(String detail) {
        PerformanceService.get().actionFailed("InstallPerformance|UNPACK_SO", detail);
    }

    /**
     * Returns true at once on a matching record without opening srcApk. Otherwise it extracts, and
     * only on success ends the timed action and writes a new record.
     */
    public static boolean extract(File srcApk, File zipCopy, File libDir, Set<String> libNames, IInterrupt interrupt, IProgress progress, ErrorCollector errors) {
        LibInfo libInfo = readLibInfo(libDir);
        if (libInfo != null) {
            if (libInfo.matches(zipCopy, libDir)) {
                return true;
            }
        }

        String tag = "InstallPerformance|UNPACK_SO";

        PerformanceService.get().actionBegin(tag);
        // A non-null set makes unzipLibs add discovered names into this same object, so
        // writeLibInfo sees them.
        if (libNames == null) libNames = new HashSet<>();
        boolean ok = unzipLibs(srcApk, zipCopy, libDir, libNames, interrupt, progress, errors);
        if (ok) {
            // 记录Unpack成功结果
            PerformanceService.get().actionEnd(tag);
            writeLibInfo(zipCopy, libDir, libNames);
        }
        return ok;
    }

    private static LibInfo readLibInfo(File libDir) {
        LibInfo libInfo = new LibInfo();
        boolean ok = libInfo.read(new File(libDir, "lib.inf"));
        return ok ? libInfo : null;
    }

    /**
     * 执行解压zip、apk文件到目录dirWhereUnzip
     *
     * @param zipFile         zip文件
     * @param dirWhereUnzip   目录
     * @return 是否成功
     */
    public static boolean unzipLibs(File srcApk, File zipFile, File dirWhereUnzip, Set<String> libNames, IInterrupt interrupt, IProgress progress, ErrorCollector errors) {
        // 步骤1：准备基础目录
        AppDirs.prepareDir(zipFile);

        //libNames有可能是空
        if (libNames == null || libNames.size() == 0) {
            // Names are discovered in srcApk but read from zipFile, so both must contain the same
            // entries; a missing entry fails the extraction.
            try {
                Set<String> found = getLibFiles(srcApk);
                if (libNames == null) {
                    libNames = found;
                } else {
                    libNames.addAll(found);
                }
            } catch (Throwable e) {
                reportUnpackFailed(e.toString());
                errors.record(LibExtractor.class, "getLibFiles", e.toString());
                e.printStackTrace();
                return false;
            }
        }
        // No libraries for the chosen ABI counts as success; extract then writes no record because
        // the map is empty, so discovery repeats next time.
        if (libNames.size() == 0) {
            return true;
        }
        // 步骤2：确保目标目录存在
        if (!dirWhereUnzip.exists()) {
            boolean ok = dirWhereUnzip.mkdirs();
            if (!ok) {
                reportUnpackFailed("create lib dir failed");
                errors.record(LibExtractor.class, "unzip0", "create lib dir failed");
                return false;
            }
        }

        // 步骤3：解压操作对象
        ZipFile zip = null;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            zip = new ZipFile(zipFile);

            byte[] buffer = new byte[16384];

            // Floats give fractional progress; the second of four libraries reports 0.5.
            float libCount = libNames.size();
            float libCurrent = 0;

            AppLog.debug("lib-so", "libNames", libCount);
            for (String libEntryName : libNames) {
                try {
                    inputStream = zip.getInputStream(zip.getEntry(libEntryName));
                    // Each library is written under its bare file name directly in dirWhereUnzip,
                    // replacing any existing file.
                    File libFile = new File(dirWhereUnzip, new File(libEntryName).getName());
                    AppLog.debug("lib-so", "lib out >>", libFile);
                    fileOutputStream = new FileOutputStream(libFile);

                    while (true) {
                        int amountByteRead = inputStream.read(buffer);
                        if (amountByteRead == -1) break;
                        fileOutputStream.write(buffer, 0, amountByteRead);

                        // Interruption is checked after each read of up to 16 KB; returning leaves
                        // a partial file, and finally closes the streams.
                        boolean interrupted = interrupt.isInterrupt();
                        if (interrupted) {
                            reportUnpackFailed("interrupt");
                            return false;
                        }
                    }

                    libCurrent++;
                    progress.on(libCurrent / libCount);
                } catch (Throwable e) {
                    errors.record(LibExtractor.class, "unzip0", "zip extract IO", e.toString());
                    reportUnpackFailed(e.toString());
                    e.printStackTrace();
                    return false;
                }

                // Closing and clearing per library leaves finally only what the current iteration
                // opened.
                AndroidUtils.closeQuietly(inputStream, fileOutputStream);
                inputStream = null;
                fileOutputStream = null;
            }

            return true;

        } catch (Throwable e) {
            errors.record(LibExtractor.class, "unzip0", "zip file", e.toString());
            reportUnpackFailed(e.toString());
            e.printStackTrace();

        } finally {
            AndroidUtils.closeQuietly(inputStream, fileOutputStream);
            AndroidUtils.closeQuietly(zip);
        }

        return false;
    }
}
