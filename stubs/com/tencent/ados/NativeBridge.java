/**
 * Stand-in for the Java front of the maker's native library, which is not here: it redirects no
 * path, hands lib.7z extraction to commons-compress and fills a streamed base.apk from its base URL
 * one HTTP Range request at a time.
 */
package com.tencent.ados;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteOrder;

public class NativeBridge {
    public static final boolean littleEndian = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
    private static final int CHUNK = 64 * 1024;
    private static String streamUrl;
    private static File streamApk;
    private static long streamPos;

    /**
     * Makes apk, the app's partly streamed base.apk, the one that downloadChunk fills from baseUrl,
     * where the whole APK is; the read plan (sequence, index) is the native engine's and goes
     * unused. 0 when apk is there.
     */
    public static synchronized int prepare(String baseUrl, File apk, File sequence, File index) {
        if (!apk.isFile()) {
            return -1;
        }
        streamUrl = baseUrl;
        streamApk = apk;
        streamPos = 0;
        return 0;
    }

    /**
     * Fetches the next bytes of the APK and writes them in place; true once the whole APK is there.
     * A failed fetch gives false, and the next call tries the same bytes again.
     */
    public static synchronized boolean downloadChunk() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(streamUrl).openConnection();
            connection.setRequestProperty("Range", "bytes=" + streamPos + "-" + (streamPos + CHUNK - 1));
            if (connection.getResponseCode() != 206) {
                connection.disconnect();
                return false;
            }
            String range = connection.getHeaderField("Content-Range");
            long total = Long.parseLong(range.substring(range.indexOf('/') + 1));
            try (InputStream in = connection.getInputStream(); RandomAccessFile out = new RandomAccessFile(streamApk, "rw")) {
                out.seek(streamPos);
                byte[] buf = new byte[CHUNK];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    streamPos += n;
                }
            }
            return streamPos >= total;
        } catch (Exception e) {
            AppLog.w("NativeBridge", "downloadChunk failed", streamUrl, e.toString());
            return false;
        }
    }

    /**
     * Switches the background pre-download off (true) or on. This stand-in fetches only inside
     * downloadChunk, so nothing runs in the background to switch.
     */
    public static void setStreamingMode(boolean disabled) {
    }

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
