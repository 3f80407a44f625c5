/*
 * Unpacks streaming resources bundled in an APK into a package's public and private directories,
 * then fetches a full resource archive in the background and feeds it to native code. extractApk
 * copies a marker entry and the metaStreamingFiles entries. If that marker exists, startStreaming
 * gets the URL and size from native calls and starts two threads. One waits for a native flag and
 * then asks for a restart. The other retries downloadFullContent until the marker is deleted or
 * three attempts fail. All state is static, so prepare must run before the rest, and each call
 * replaces the directories, marker and buffer.
 */
package com.tencent.ados;

import ZTv0.n13.NSt56.l1char.ndk117;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.common.utils.AndroidUtils;
import core.meta.metaapp.hqyH.FMTool;
import meta.core.os.AppDirs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class StreamingResourceCache {

    /**
     * Size of the full archive as reported by the native side in startStreaming. Download
     * completion and progress are measured against it.
     */
    private static int expectedLength;

    /**
     * Counts short downloads and failed unpacks; the download thread in startStreaming stops once
     * this reaches 3.
     */
    private static int failureCount;

    /**
     * While this file exists, the full content counts as not yet unpacked; a successful unpack
     * deletes it.
     */
    private static File markerFile;
    
    private static File publicDir;
    
    private static File privateDir;
    
    /**
     * One 64 KiB buffer, shared by copyEntry, the download loop and the native unpack calls, and
     * reallocated by every prepare.
     */
    private static byte[] buffer;
    
    /**
     * Bytes of the archive held on disk, or received so far; also feeds getLoadedLength.
     */
    private static int currentLength;
    
    /**
     * Entries visited in the unpack pass; with entryCount it gives unpack progress.
     */
    private static int processedCount; 
    
    private static int entryCount;

    public static void extractApk(File apk, String packageName) {
        FMTool.log("try extract apk " + apk + " streaming resource of " + packageName);
        ZipFile zipFile = null;
        try {
            // prepare must run before any copy, because targetFileFor and copyEntry use the
            // directories and buffer it sets.
            prepare(packageName);
            zipFile = new ZipFile(apk);
            ZipEntry marker = zipFile.getEntry("metaStreamingIII");
            // Without the marker entry the APK carries no streaming resources, and nothing is
            // copied.
            if (marker == null) {
                return;
            }
            File markerFile = markerFileFor(packageName);
            copyEntry(zipFile, marker, markerFile);
            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry entry = enumeration.nextElement();
                String name = entry.getName();
                // Only files under metaStreamingFiles/ are copied, and directory entries are
                // skipped.
                if (!name.startsWith("metaStreamingFiles/") || entry.isDirectory()) {
                    continue;
                }
                // targetFileFor gives null for names outside public/ or private/ and for names
                // that resolve outside their base directory.
                File target = targetFileFor(name);
                if (target == null) {
                    continue;
                }
                copyEntry(zipFile, entry, target);
            }
        } catch (Throwable e) {
            FMTool.log("strange exception " + e.toString());
        } finally {
            AndroidUtils.closeQuietly(zipFile);
        }
    }
    
    private static void downloadFullContent(String url, File retainFile) {
        FMTool.log("start to download full content of streamingIII from " + url);
        // A file left by an earlier attempt is the resume point.
        currentLength = (int) retainFile.length();
        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        HttpURLConnection conn = null;
        // An archive already at or past the expected size skips the network and goes straight to
        // the length checks.
        if (currentLength < expectedLength) {
            try {
                URL urlC = new URL(url);
                conn = (HttpURLConnection) urlC.openConnection();
                // Asking for identity encoding keeps the server from compressing the body, so the
                // byte count matches the archive size.
                conn.setRequestProperty("Accept-Encoding","identity");
                if (currentLength >= 0) {
                    FMTool.log("currentFileLength " + currentLength);
                    // For example, 1000 bytes on disk and 5000 expected send "bytes=1000-4999".
                    conn.setRequestProperty( "Range", "bytes=" + currentLength + "-" + (expectedLength - 1));
                }                
                conn.connect();
                int responseCode = conn.getResponseCode();
                FMTool.log("Http connection response code " + responseCode + " for url "+ urlC);
                // Any other response code writes nothing and ends as a short download.
                if (responseCode == HttpURLConnection.HTTP_OK
                        || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                    // Append mode keeps the bytes from earlier attempts; a full reply starts over.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        currentLength = 0;
                    }
                    fos = new FileOutputStream(retainFile, responseCode == HttpURLConnection.HTTP_PARTIAL);
                    bis = new BufferedInputStream(conn.getInputStream());
                    // Stops at end of stream or once the expected size is reached. One read of up
                    // to 64 KiB can overshoot, which the check after the loop catches.
                    do {
                        int cnt = bis.read(buffer);
                        if (cnt > 0) {
                            fos.write(buffer, 0, cnt);
                            currentLength += cnt;
                        } else {
                            break;
                        }
                    } while (currentLength < expectedLength);
                }
            } catch (Throwable e) {
                FMTool.log("download failure: " + e);
            }
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (Throwable e) {

            }
        }
        if (bis != null) {
            try {
                bis.close();
            } catch (Throwable e) {

            }
        }
        if (conn != null) {
            conn.disconnect();
        }
        FMTool.log("http total read " + currentLength + ", expected " + expectedLength + ", now file size " + retainFile.length());
        // A short file stays on disk so the next attempt can resume it, but counts as a failure.
        if (currentLength < expectedLength){
            failureCount++;
            return ;
        }
        // More bytes than expected counts as a failure, and the file is discarded without
        // unpacking.
        boolean unzipFailure = currentLength > expectedLength;
        if (!unzipFailure) {
            try (ZipFile zipFile = new ZipFile(retainFile)) {
                Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
                // The first pass only counts entries so getLoadedLength can report unpack
                // progress.
                entryCount = 0;
                processedCount = 0;
                while (enumeration.hasMoreElements()) {
                    enumeration.nextElement();
                    entryCount++;
                }
                // A second enumeration is needed because the counting pass used up the first.
                enumeration = zipFile.entries();
                while (enumeration.hasMoreElements()) {
                    ZipEntry entry = enumeration.nextElement();
                    processedCount++;
                    if (entry.isDirectory()) {
                        continue;
                    }
                    File target = targetFileFor(entry.getName());
                    FMTool.log("try fill " + target);
                    // Entries with no target, or whose target path the native
                    // codecvtIwc9mbstatetET34 call rejects, are skipped, although they still count
                    // as processed.
                    if (target == null || !ndk117.codecvtIwc9mbstatetET34(target.getAbsolutePath())) {
                        continue;
                    }
                    InputStream in = zipFile.getInputStream(entry);
                    int cnt;
                    // A call with length 0 starts the native side, and then each chunk is passed
                    // in. A positive result means the native side is done, so any further input
                    // sets -2 and stops the loop. A negative result ends the loop at once.
                    int rst = ndk117.codecvtIwc9mbstatetET35(buffer, 0);
                    do {
                        cnt = in.read(buffer);
                        if (cnt > 0) {
                            if (rst > 0) {
                                rst = -2;
                                break;
                            }
                            rst = ndk117.codecvtIwc9mbstatetET35(buffer, cnt);
                        } else {
                            break;
                        }
                    } while (rst >= 0);                    
                    in.close();
                    // Only a positive final result counts as success. For example, a last chunk
                    // that returns 1 followed by end of stream passes, while 0 at end of stream
                    // throws and marks the whole archive as failed.
                    if (rst <= 0) {
                        throw new Throwable("uncompress failure");
                    }
                }
            } catch (Throwable e) {
                unzipFailure = true;
                FMTool.log("failure: " + e);
            }
        }
        // Reached only when at least the expected size was downloaded. The file is removed whether
        // or not unpacking worked, so the next attempt starts from zero.
        retainFile.delete();
        FMTool.log(retainFile + " deleted, failure is " + unzipFailure);
        if (unzipFailure) {
            failureCount++;
        } else {
            // Deleting the marker ends the retry loop in startStreaming and makes isMarkerMissing
            // return true.
            if (StreamingResourceCache.markerFile.exists()) {
                StreamingResourceCache.markerFile.delete();
            }
        }
    }

    /**
     * Creates the parent directories and then streams the entry through the shared buffer. Any
     * failure is ignored, leaving whatever part was already written.
     */
    private static void copyEntry(ZipFile zipFile, ZipEntry entry, File file) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File parent = file.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            in = zipFile.getInputStream(entry);
            out = new FileOutputStream(file);
            while(true) {
                int cnt = in.read(buffer);
                if (cnt > 0) {
                    out.write(buffer, 0, cnt);
                } else {
                    break;
                }
            }
            out.close();
            in.close();
        } catch (Throwable ignore) {

        } finally {
            AndroidUtils.closeQuietly(in, out);
        }
    }

    static boolean isMarkerMissing() {
        // False before prepare has set markerFile; true once a full unpack has deleted the marker.
        return markerFile != null && !markerFile.exists();
    }

    public static boolean startStreaming(String packageName) {
        prepare(packageName);
        // Returns false only when no marker was extracted. Otherwise it returns true, even if the
        // native side reports no URL.
        if (!markerFile.exists()) {
            return false;
        }
        // the native side reads the marker file and reports the full resource url and size
        ndk117.codecvtIwc9mbstatetET3(markerFile.getAbsolutePath(), packageName);
        String url = ndk117.codecvtIwc9mbstatetET32();
        expectedLength = ndk117.codecvtIwc9mbstatetET33();
        // Both threads start only when the native side reports a non-empty URL and a positive
        // size.
        if (url.length() > 0 && expectedLength > 0) {
            // Polls the native flag every 500 ms with no time limit, then reports and calls
            // DownloadDialog.restartAfterDownload.
            new Thread(() -> {
                FMTool.log("waiting for full data request");
                do {
                    try {
                        Thread.sleep(500);
                    } catch (Throwable ignore) {

                    }
                    if (ndk117.codecvtIwc9mbstatetET31()) {
                        break;
                    }
                } while (true);
                FMTool.log("request waited~ now prepare to show alert");
                PerfReporter.report("streamingFullFillDetected");
                DownloadDialog.restartAfterDownload();
            }).start();
            // Waits 10 seconds before the first attempt and 5 seconds between retries.
            new Thread(() -> {
                try {
                    Thread.sleep(10000);
                } catch (Throwable ignore) {

                }
                PerfReporter.report("streamingFullFillStarted");
                File file = new File(StreamingLoader.streamDirFor(packageName), "fullResource");
                do {
                    // Stops on success, when the marker is gone, or after three failed attempts.
                    if (!markerFile.exists() || failureCount >= 3) {
                        break;
                    }
                    downloadFullContent(url, file);
                    try {
                        Thread.sleep(5000);
                    } catch (Throwable ignore) {

                    }
                } while (true);
                // The outcome is read from the marker: if it is still present, every attempt
                // failed.
                PerfReporter.report(markerFile.exists() ? "streamingFullFillFailed" : "streamingFullFillFinished");
            }).start();
        }
        return true;
    }
    
    static int getExpectedLength() {
        return expectedLength;
    }

    private static File markerFileFor(String packageName) {
        return new File(StreamingLoader.streamDirFor(packageName), "metaStreamingIII");
    }
    
    // downloading counts for 90% of the expected length, unpacking the entries for the rest
    static int getLoadedLength() {
        // Download fills 90% of the range. For example, with expectedLength 1000 and 500 bytes
        // read, this gives 450. When the download is complete it gives 900, and the unpack adds
        // 100 * processedCount / entryCount on top, so 4 of 10 entries give 940.
        int started = (int) (currentLength * 0.9);
        int rest = expectedLength - (int) (expectedLength * 0.9);
        if (entryCount > 0) {
            // The long cast keeps rest * processedCount from overflowing int on large archives.
            return started + (int) ((long) rest * processedCount / entryCount);
        }
        return started;
    }

    /**
     * Strips an optional metaStreamingFiles/ prefix, then sends public/ names to publicDir and
     * private/ names to privateDir. Any other name gives null. For example,
     * "metaStreamingFiles/public/a/b.dat" maps to publicDir/a/b.dat.
     */
    private static File targetFileFor(String name) {
        if (name.startsWith("metaStreamingFiles/")) {
            name = name.substring("metaStreamingFiles/".length());
        }
        if (name.startsWith("public/")) {
            name = name.substring("public/".length());
            return resolveInside(publicDir, name);
        } else if (name.startsWith("private/")) {
            name = name.substring("private/".length());
            return resolveInside(privateDir, name);
        }
        return null;
    }

    /**
     * Compares canonical paths, so names such as "../x", or one that resolves to base itself, give
     * null. An IOException also gives null.
     */
    private static File resolveInside(File base, String name) {
        File file = new File(base, name);
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (filePath.startsWith(basePath + File.separator)) {
                return file;
            }
        } catch (IOException ignore) {

        }
        return null;
    }
    
    /**
     * publicDir is the package-named folder under the host's files directory, and privateDir comes
     * from AppDirs.getDir(0, packageName). Both are created if absent.
     */
    private static void prepare(String packageName) {
        publicDir = new File(MetaCore.get().getContext().getFilesDir(), packageName);
        privateDir = AppDirs.getDir(0, packageName);
        publicDir.mkdirs();
        privateDir.mkdirs();
        markerFile = markerFileFor(packageName);
        buffer = new byte[64 * 1024];
    }

}
