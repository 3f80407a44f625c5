package com.tencent.ados;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.nio.ByteOrder;

/**
 * Stand-in for the Java front of the maker's native library, which is not here: it reports the
 * native engine as unavailable, redirects no path and hands lib.7z extraction to commons-compress.
 */
public class NativeBridge {
    public static final boolean available = false;
    public static final boolean littleEndian = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

    /**
     * Extracts every file of the 7z archive into dir; 0 when all went well.
     */
    public static int applyPatch(File archive, File dir) {
        try (SevenZFile file = SevenZFile.builder().setFile(archive).get()) {
            for (SevenZArchiveEntry entry; (entry = file.getNextEntry()) != null; ) {
                if (!entry.isDirectory()) {
                    FileIo.copyToFile(new File(dir, entry.getName()), file.getInputStream(entry));
                }
            }
            return 0;
        } catch (Throwable e) {
            AppLog.w("NativeBridge", "applyPatch failed", archive, e.toString());
            return 1;
        }
    }

    public static String redirectPath(String packageName, String path) {
        return path;
    }

    public static void flush() {
    }
}
