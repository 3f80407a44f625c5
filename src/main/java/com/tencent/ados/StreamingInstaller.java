/*
 * Installs an app from one streaming container file and can later rebuild that install from the
 * files kept in the temp directory. readStreaming reads a header, then a run of chunk records;
 * copyStep copies each chunk into tempDir and queues an InstallStep for it. The steps run in
 * ascending priority: patching native libraries, copying and optimizing a first apk, rebuilding
 * the real apk by filling an extracted archive's entries from that first apk, and saving metadata
 * for the device's byte order. Only after every step succeeds does it write an info file, parse
 * the apk and register a package setting.
 */
package com.tencent.ados;

import core.meta.metaapp.clvoc.server.override.MAppManagerService;
import core.meta.metaapp.common.serialize.item.BytesConvert;
import core.meta.metaapp.common.serialize.item.Result;
import core.meta.metaapp.common.utils.AndroidUtils;
import core.meta.metaapp.common.utils.ErrorCollector;
import core.meta.metaapp.common.zip.ZipCentralDirectory;
import core.meta.metaapp.common.zip.ZipLocalFile;
import core.meta.metaapp.common.zip.ZipRebuilder;
import core.meta.metaapp.streaming.StreamingApkManager.ChunkTypes;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import meta.core.os.AppDirs;
import meta.core.server.pm.PackageSetting;
import meta.core.server.pm.PackageSettingsRegistry;
import meta.core.server.pm.parser.PackageParser2;
import meta.core.server.pm.parser.VPackage;

public class StreamingInstaller {
    /**
     * Static, so it is shared by every instance; it serializes only the mapping and forcing of
     * file regions, while the byte copies between mapped buffers run outside it.
     */
    private static final Object LOCK = new Object();
    private final File appDir;
    private final File libDir;
    private final File tempDir;
    private final File baseApk;
    private final String streamingPath;
    /**
     * Set by a type 2 step or by resetLocalInstall and read by the type 3 step. If no type 2 step
     * ran first it is still null, and new File(null) throws NullPointerException, which
     * readStreaming's catch turns into false.
     */
    private volatile String fakeApkPath = null;
    private final String baseUrl;
    private final String packageName;
    private final ErrorCollector errors;
    /**
     * Filled by copyStep in record order, then re-sorted by priority in readStreaming before any
     * step runs.
     */
    private final List<InstallStep> steps;

    /**
     * Only computes paths under the app directory; nothing is created on disk until prepareDirs.
     */
    private StreamingInstaller(String packageName, String streamingPath, String baseUrl) {
        appDir = AppDirs.getAppDir(packageName);
        libDir = new File(appDir, "lib");
        tempDir = new File(appDir, "temp");
        baseApk = new File(appDir, "base.apk");
        this.streamingPath = streamingPath;
        this.baseUrl = baseUrl;
        this.packageName = packageName;
        errors = new ErrorCollector("install_plugin_app_failed", new Result("auto-test"));
        steps = new ArrayList<>();
    }

    /**
     * A step reports success as a Boolean from get(); getPriority decides its place in the run
     * order.
     */
    interface InstallStep extends Supplier<Boolean> {
        int getPriority();
    }

    /**
     * Binds one chunk type and its extracted file to the action that installs it; types 1 to 6
     * have actions, and any other type succeeds without doing anything.
     */
    private InstallStep createStep(int type, File source) {
        return new InstallStep() {

            @Override
            public int getPriority() {
                return ChunkTypes.getPriority(type);
            }

            public Boolean execute() {
                switch (type) {
                    case 1:
                        // up to two attempts
                        for (int i = 2; i > 0; i--) {
                            if (NativeBridge.applyPatch(source.getAbsoluteFile(), libDir) == 0) {
                                return true;
                            }
                        }
                        return false;
                    case 2:
                        // Copies the chunk to base.apk but remembers the temp copy's path, because
                        // the type 3 step later reads entry data from that file.
                        if (!FileUtils2.copyFile(source, baseApk)) {
                            return false;
                        }
                        fakeApkPath = source.getAbsolutePath();
                        File odexDir = AppDirs.getOatDir(packageName);
                        // The cancel supplier always answers false, so optimization is never cut
                        // short here.
                        if (!DexOptimizer.optimize(packageName, baseApk, odexDir, () -> false, false, errors)) {
                            return false;
                        }
                        return true;
                    case 3:
                        // The archive is extracted into its own directory, tempDir, and must yield
                        // a base.apk there; that file is filled from the fake apk and then moved
                        // over the installed base.apk.
                        File dir = source.getParentFile();
                        if (!ZipRebuilder.extractAll(source, dir)) {
                            return false;
                        }
                        if (!fillHole(new File(fakeApkPath), new File(dir, "base.apk"))) {
                            return false;
                        }
                        if (!FileUtils2.deleteFile(baseApk)) {
                            return false;
                        }
                        if (!FileUtils2.replaceFile(new File(dir, "base.apk"), baseApk)) {
                            return false;
                        }
                        return true;
                    case 4:
                        // Of types 4 and 5 only the one matching the device byte order writes
                        // streaming.bytes; the other returns true without writing.
                        if (NativeBridge.littleEndian) {
                            AppLog.log("auto-test", "save LE");
                            return FileUtils2.copyFile(source, new File(appDir, "streaming.bytes"));
                        }
                        return true;
                    case 5:
                        if (!NativeBridge.littleEndian) {
                            AppLog.log("auto-test", "save BE");
                            return FileUtils2.copyFile(source, new File(appDir, "streaming.bytes"));
                        }
                        return true;
                    case 6:
                        return FileUtils2.copyFile(source, new File(appDir, "sequence.bytes"));
                }
                return true;
            }

            @Override
            public Boolean get() {
                return execute();
            }
        };
    }

    /**
     * Copies the byte range [offset, offset + size) of the container into a temp file named for
     * the type and queues a step for it. For offset 100 and size 50, container bytes 100 to 149
     * become file bytes 0 to 49.
     */
    private void copyStep(int type, long offset, long size, int priority, RandomAccessFile input) throws IOException {
        // skip the streaming chunk that does not match this device's byte order
        if (NativeBridge.littleEndian) {
            if (type == 5) {
                return;
            }
        } else {
            if (type == 4) {
                return;
            }
        }
        RandomAccessFile output = null;
        try {
            File file = new File(tempDir, ChunkTypes.getFileName(type));
            output = new RandomAccessFile(file, "rw");
            MappedByteBuffer src;
            MappedByteBuffer dest;
            synchronized (LOCK) {
                src = input.getChannel().map(FileChannel.MapMode.READ_ONLY, offset, size);
                // A READ_WRITE mapping of size bytes grows the new file to that length before the
                // copy.
                dest = output.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, size);
            }
            dest.put(src);
            synchronized (LOCK) {
                dest.force();
            }
            src.clear();
            dest.clear();
            // The step is queued only after the copy and force succeed; an exception leaves it out
            // and reaches readStreaming.
            steps.add(createStep(type, file));
        } finally {
            AndroidUtils.closeQuietly(output);
        }
    }

    /**
     * For each entry of fakeApk, overwrites the bytes of the first same-named entry in holeApk.
     * Entries present in only one archive are ignored. It returns false on the first size mismatch
     * or bad range, and entries already copied stay written.
     */
    private boolean fillHole(File fakeApk, File holeApk) {
        if (!fakeApk.exists()) {
            AppLog.log("fillHoleApk", "fakeApk not exist:", fakeApk);
            return false;
        }
        if (!holeApk.exists()) {
            AppLog.log("fillHoleApk", "holeApk not exist:", holeApk);
            return false;
        }
        RandomAccessFile fakeApkInput = null;
        RandomAccessFile holeApkOutput = null;
        List<ZipLocalFile> fakeFiles = ZipCentralDirectory.readEntries(fakeApk);
        List<ZipLocalFile> holeFiles = ZipCentralDirectory.readEntries(holeApk);
        try {
            fakeApkInput = new RandomAccessFile(fakeApk, "r");
            holeApkOutput = new RandomAccessFile(holeApk, "rw");
            // copy each entry's data from the fake apk into the matching entry of the hole apk
            for (ZipLocalFile fakeFile : fakeFiles) {
                for (ZipLocalFile holeFile : holeFiles) {
                    if (!fakeFile.getName().equals(holeFile.getName())) {
                        continue;
                    }
                    if (fakeFile.getLength() != holeFile.getLength()) {
                        AppLog.log("fillHoleApk", "fakeFile.getSize() != holeFile.getSize()", fakeFile.getName(), fakeFile.getLength(), holeFile.getLength());
                        return false;
                    }
                    // Both ranges must lie inside their files: an entry starting at 200 with
                    // length 30 in a 220-byte file fails, since 30 is more than 220 - 200 = 20.
                    if (fakeFile.getLength() < 0 || fakeFile.getStart() < 0 || holeFile.getStart() < 0
                            || fakeFile.getLength() > fakeApkInput.length() - fakeFile.getStart()
                            || holeFile.getLength() > holeApkOutput.length() - holeFile.getStart()) {
                        AppLog.log("fillHoleApk", "entry out of range", fakeFile.getName(), fakeFile.getStart(), holeFile.getStart(), fakeFile.getLength());
                        return false;
                    }
                    MappedByteBuffer fakeData = null;
                    MappedByteBuffer holeData = null;
                    try {
                        synchronized (LOCK) {
                            fakeData = fakeApkInput.getChannel().map(FileChannel.MapMode.READ_ONLY, fakeFile.getStart(), fakeFile.getLength());
                            holeData = holeApkOutput.getChannel().map(FileChannel.MapMode.READ_WRITE, holeFile.getStart(), holeFile.getLength());
                        }
                        holeData.put(fakeData);
                        synchronized (LOCK) {
                            holeData.force();
                        }
                    } finally {
                        AndroidUtils.clearBuffers(fakeData, holeData);
                    }
                    // Only the first matching hole entry is filled for each fake entry.
                    break;
                }
            }
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        } finally {
            AndroidUtils.closeQuietly(fakeApkInput, holeApkOutput);
        }
    }

    /**
     * Reads the container's fields one byte at a time. readInt and readLong share the 8-byte buf,
     * and each result is converted before the next read reuses it.
     */
    static class StreamingReader extends BytesConvert {
        private final DataInput input;
        private final byte[] buf = new byte[8];

        public StreamingReader(DataInput input) {
            this.input = input;
        }

        /**
         * Strings are length-prefixed. A length of 0 gives null, a negative length throws, and on
         * a RandomAccessFile a length past the remaining bytes throws before the array is
         * allocated.
         */
        public String readString() throws IOException {
            int size = readInt();
            if (size == 0) {
                return null;
            }
            if (size < 0) {
                throw new IOException("invalid string size: " + size);
            }
            if (input instanceof RandomAccessFile) {
                RandomAccessFile file = (RandomAccessFile) input;
                if (size > file.length() - file.getFilePointer()) {
                    throw new IOException("invalid string size: " + size);
                }
            }
            byte[] bytes = readBytes(size, new byte[size]);
            return new String(bytes, "utf-8");
        }

        /**
         * Fills the first size slots of buf, which must hold at least size bytes; an early end of
         * input throws from DataInput.readByte.
         */
        public byte[] readBytes(int size, byte[] buf) throws IOException {
            for (int i = 0; i < size; i++) {
                buf[i] = readByte();
            }
            return buf;
        }

        public int readInt() throws IOException {
            return toInt(readBytes(4, buf));
        }

        public long readLong() throws IOException {
            return toLong(readBytes(8, buf));
        }

        public byte readByte() throws IOException {
            return input.readByte();
        }
    }

    public static boolean reset(String packageName) {
        // resetLocalInstall uses neither the streaming path nor the base URL, so empty strings are
        // enough.
        return new StreamingInstaller(packageName, "", "").resetLocalInstall();
    }

    public static boolean install(String packageName, String streamingPath, String baseUrl) {
        // prepareDirs wipes and recreates the app directories before the container is read.
        return new StreamingInstaller(packageName, streamingPath, baseUrl)
                .prepareDirs()
                .readStreaming();
    }

    /**
     * Return values are ignored, so a failed create shows up later as an exception when copyStep
     * opens files in tempDir.
     */
    private StreamingInstaller prepareDirs() {
        FileUtils2.deleteFile(appDir);
        FileUtils2.deleteFile(libDir);
        FileUtils2.deleteFile(tempDir);
        FileUtils2.createDirectory(appDir);
        FileUtils2.createDirectory(libDir);
        FileUtils2.createDirectory(tempDir);
        return this;
    }

    /**
     * Rebuilds the install from files a previous install left in tempDir, expecting hole.zip,
     * fake.apk, streaming.bytes and sequence.bytes there. It stops at the first failing step, and
     * earlier deletions stay done.
     */
    private boolean resetLocalInstall() {
        if (!FileUtils2.deleteFile(baseApk)) {
            return false;
        }
        AppLog.log("local install streaming reset", "delete apk", baseApk);
        if (!FileUtils2.deleteFile(new File(appDir, "streaming.bytes"))) {
            return false;
        }
        AppLog.log("local install streaming reset", "delete streaming bytes");
        if (!FileUtils2.deleteFile(new File(appDir, "sequence.bytes"))) {
            return false;
        }
        AppLog.log("local install streaming reset", "delete sequence bytes");
        // hole.zip is extracted straight into appDir and must recreate base.apk, which fillHole
        // then fills from fake.apk.
        if (!ZipRebuilder.extractAll(new File(tempDir, "hole.zip"), appDir)) {
            return false;
        }
        AppLog.log("local install streaming reset", "unzip");
        fakeApkPath = new File(tempDir, "fake.apk").getAbsolutePath();
        if (!fillHole(new File(fakeApkPath), baseApk)) {
            return false;
        }
        AppLog.log("local install streaming reset", "fill hole");
        if (!FileUtils2.copyFile(new File(tempDir, "streaming.bytes"), new File(appDir, "streaming.bytes"))) {
            return false;
        }
        AppLog.log("local install streaming reset", "copy streaming bytes");
        if (!FileUtils2.copyFile(new File(tempDir, "sequence.bytes"), new File(appDir, "sequence.bytes"))) {
            return false;
        }
        AppLog.log("local install streaming reset", "copy sequence bytes");
        return true;
    }

    /**
     * Container layout: an 8-byte header, then records of string, int type, long size, int
     * priority and size data bytes. Because of the do-while, at least one record is needed; a
     * header-only file hits end of input and returns false.
     */
    private boolean readStreaming() {
        RandomAccessFile input = null;
        try {
            input = new RandomAccessFile(streamingPath, "r");
            StreamingReader reader = new StreamingReader(input);
            // skip the 8-byte file header
            reader.readBytes(8, new byte[8]);
            do {
                reader.readString();
                int type = reader.readInt();
                long size = reader.readLong();
                int priority = reader.readInt();
                long offset = input.getFilePointer();
                // For a 1000-byte file with the pointer at 980, a size of 30 is rejected because
                // only 20 bytes remain.
                if (size < 0 || size > input.length() - offset) {
                    throw new IOException("invalid chunk size: " + size);
                }
                copyStep(type, offset, size, priority, input);
                // copyStep maps the data without reading it, so the file pointer stays at offset
                // and has to be moved past the chunk by hand.
                input.seek(offset + size);
            } while (input.getFilePointer() < input.length());
            // Sorting uses each step's type-derived getPriority, not the priority field read from
            // the record. Collections.sort is stable, so steps with equal priority keep their
            // record order.
            Collections.sort(steps, (a, b) -> a.getPriority() - b.getPriority());
            for (InstallStep step : steps) {
                if (!step.get()) {
                    return false;
                }
            }
            File baseInfo = new File(appDir, "streaming_base.ini");
            String info = "";
            info += "packageName=" + packageName + "\n";
            info += "metaUrl=none\n";
            info += "baseUrl=" + baseUrl + "\n";
            info += "metaSize=0\n";
            info += "baseSize=0\n";
            if (!FileIo.writeText(baseInfo, info)) {
                AppLog.log("base info saving", "failure", baseInfo);
                return false;
            }
            // Parsing waits until all steps have run, so it sees the final rebuilt base.apk.
            VPackage vPackage = VPackageCreator.create(baseApk, () -> false, errors);
            if (vPackage == null) {
                return false;
            }
            vPackage.mSignatures = SignatureCreator.create(baseApk);
            PackageSetting ps = new PackageSetting();
            ps.versionCode = 0;
            ps.flags = 0;
            ps.packageName = packageName;
            ps.appId = MAppManagerService.get().getAppId(vPackage);
            // Both install and update times get the same timestamp.
            ps.firstInstallTime = ps.lastUpdateTime = AndroidUtils.currentTime();
            ps.init(0, false, false, true);
            PackageParser2.prepare(vPackage);
            PackageSettingsRegistry.register(vPackage, ps);
            // Persisted only after registration, so a failure earlier leaves the stored state
            // unchanged.
            MAppManagerService.get().savePersistenceLayer();
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        } finally {
            AndroidUtils.closeQuietly(input);
        }
    }
}
