package com.tencent.ados;

import ZTv0.n13.NSt56.l1char.ndk117;
import ZTv0.n13.NSt56.l1char.ndk119;

import core.meta.metaapp.common.progress.WeightedProgress;
import core.meta.metaapp.hqyH.FMTool;
import meta.core.os.AppDirs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class StreamingLoader {
    /**
     * Kept across all retries of one downloadAndUnpack call. totalLength -1 means unknown and
     * makes downloadRange truncate the file; invalid set ends the retries.
     */
    private static class DownloadState {
        private int totalLength = -1;
        private byte[] buffer = new byte[16384];
        private boolean invalid = false;
        WeightedProgress progress;

        DownloadState(WeightedProgress ratio) {
            progress = ratio;
        }
    }

    private static File streamDir;
    private static String baseUrl;
    private static boolean localSource;
    private static boolean ready = false;
    /**
     * This is the class object, the same monitor the static synchronized unpack holds, so the
     * unpack thread can only take it while the caller sits in wait(50).
     */
    private final static Class UNPACK_LOCK = StreamingLoader.class;
    private static Thread unpackThread;
    private static int unpackRequests;
    private static int unpackDone;
    private static String unpackSrc;
    private static String unpackDstDir;
    private static String unpackSegPath;
    private static String unpackInfoPath;
    private static boolean unpackOk;

    public static File streamDirFor(String packageName) {
        File dir = new File(core.meta.metaapp.clvoc.client.MetaCore.get().getContext().getFilesDir(), "streamingII");
        File targetDir = new File(dir, packageName);
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        return targetDir;
    }

    public static void enableNativeNetwork() {
        if (!localSource) {
            ndk117.codecvtIwc9mbstatetETT2(true);
        }
    }

    /**
     * Up to five workers. Slot i is idle when segmentRequest[i] == segmentDone[i].
     */
    private static Thread[] workers = new Thread[5];
    private static int[] segmentRequest = new int[5];
    private static int[] segmentDone = new int[5];
    private static int threadCount;
    private static boolean stopRequested = false;

    /**
     * Hands segmentId to an idle worker, starting a new one while fewer than five exist; otherwise
     * blocks, polling every 100 ms. interrupt() cuts the worker's 1 s sleep short.
     */
    public static void requestSegment(int segmentId) {
        String msg = "streamingII: callback1(" + segmentId + ")";
        while (true) {
            FMTool.log(msg);
            int threadId = -1;
            for (int i = threadCount - 1; i >= 0; --i) {
                if (segmentRequest[i] == segmentDone[i]) {
                    threadId = i;
                    break;
                }
            }
            if (threadId < 0 && threadCount < 5) {
                final int paramThreadId = threadId = threadCount++;
                // Both -1 so the new slot reads as idle; the worker ignores negative requests.
                segmentRequest[threadId] = segmentDone[threadId] = -1;
                workers[threadId] = new Thread(() -> {
                    setNativeFlag(false);
                    workerLoop(paramThreadId);
                });
                workers[threadId].start();
            }
            if (threadId >= 0) {
                FMTool.log("streamingII: callback1 try to wakeup download thread[" + threadId + "]");
                segmentRequest[threadId] = segmentId;
                workers[threadId].interrupt();
                break;
            } else {
                try {
                    Thread.sleep(100);
                } catch (Throwable t) {
                }
                msg = "streamingII: waiting for available download thread";
            }
        }
    }

    /**
     * Resumes into localPath. Once totalLength is known, the bytes on disk are the offset, e.g.
     * 4096 of 10000 sends "bytes=4096-9999". All errors are swallowed; the caller judges by file
     * length and state.invalid.
     */
    private static void downloadRange(String url, String localPath, DownloadState state) {
        byte[] buffer = state.buffer;
        HttpURLConnection conn = null;
        InputStream input = null;
        RandomAccessFile tmpFile = null;
        int total = 0;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            tmpFile = new RandomAccessFile(localPath, "rw");
            if (state.totalLength < 0) {
                tmpFile.setLength(0);
            }
            total = (int) tmpFile.length();
            if (total > 0) {
                FMTool.log("try to download from " + total);
                conn.setRequestProperty("Range", "bytes=" + total + "-" + (state.totalLength - 1));
                tmpFile.seek(total);
            }
            // Identity encoding keeps the byte count on disk equal to the content length.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.connect();
            int code = conn.getResponseCode();
            FMTool.log("Http connection response code " + code + " for url " + url);
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                // a full reply to a range request starts the file over
                if (code == HttpURLConnection.HTTP_OK && total > 0) {
                    tmpFile.setLength(0);
                    total = 0;
                }
                if (state.totalLength < 0) {
                    // getContentLength() gives -1 when the length is absent, which marks the
                    // target invalid and stops retrying.
                    state.totalLength = conn.getContentLength();
                    FMTool.log("target content length " + state.totalLength);
                    if (state.totalLength < 0) {
                        state.invalid = true;
                        throw new IOException("invalid target");
                    }
                }
                input = conn.getInputStream();
                int validRead;
                while ((validRead = input.read(buffer)) > 0) {
                    // Only the first chunk of a fresh file is checked; resumed chunks are not.
                    if (total == 0) {
                        FMTool.log("read first buffer length " + validRead + ", " + buffer[0] + " " + buffer[1] + " " + buffer[2] + " " + buffer[3]);
                        // the payload has to start with the bytes 0xAD 0xDD 0xBA 0x00
                        if (validRead < 4 || buffer[0] != -83 || buffer[1] != -35 || buffer[2] != -70 || buffer[3] != 0) {
                            state.invalid = true;
                            throw new IOException("invalid target");
                        }
                    }
                    tmpFile.write(buffer, 0, validRead);
                    total += validRead;
                    // Download fills 90% of the progress and unpack the rest, e.g. half the bytes
                    // gives 0.45.
                    state.progress.setProgress(Math.min(1.0f, 1.0f * total / state.totalLength) * 0.9f);
                    if (total >= state.totalLength) {
                        break;
                    }
                }
            }
        } catch (Throwable t) {
        } finally {
            if (tmpFile != null) {
                try {
                    tmpFile.close();
                } catch (Throwable t) {
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable t) {
                }
            }
        }
        if (conn != null) {
            conn.disconnect();
        }
        FMTool.log("http total read " + total + ", expected " + state.totalLength + ", shouldbeignored=" + state.invalid);
    }

    public static void onStreamCallback(boolean success) {
        FMTool.log("streamingII: callback2(" + success + ")");
        // Local sources report no stream status to the UI.
        if (localSource) {
            return;
        }
        if (success) {
            DownloadProgressUi.streamComplete();
        } else {
            DownloadProgressUi.streamFailed();
        }
    }

    /**
     * start < 0 sends no Range header. Success needs exactly segmentSize bytes; a last read that
     * overshoots gives false. The file is written from offset 0 without truncation. Every call
     * reports startPiece and then pieceDone or pieceFailed.
     */
    private static boolean fetchRange(String url, File tmpFile, int start, int segmentSize, byte[] buf) {
        DownloadProgressUi.startPiece(segmentSize);
        boolean result = false;
        HttpURLConnection conn = null;
        InputStream input = null;
        RandomAccessFile rawout = null;
        int total = 0;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestProperty("Accept-Encoding", "identity");
            if (start >= 0) {
                conn.setRequestProperty("Range", "bytes=" + start + "-" + (start + segmentSize - 1));
            }
            conn.connect();
            int code = conn.getResponseCode();
            FMTool.log("Http connection response code " + code + " for url " + url);
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                rawout = new RandomAccessFile(tmpFile, "rw");
                input = new BufferedInputStream(conn.getInputStream());
                // start is reused here as the byte count of each read.
                while ((start = input.read(buf)) > 0) {
                    rawout.write(buf, 0, start);
                    DownloadProgressUi.addProgress(start);
                    total += start;
                    if (total >= segmentSize) {
                        break;
                    }
                }
            }
        } catch (Throwable t) {
        } finally {
            if (rawout != null) {
                try {
                    rawout.close();
                } catch (Throwable t) {
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable t) {
                }
            }
        }
        result = (total == segmentSize);
        if (conn != null) {
            conn.disconnect();
        }
        FMTool.log("http total read " + total + ", result " + result);
        if (!result) {
            DownloadProgressUi.pieceFailed(segmentSize, total);
        } else {
            DownloadProgressUi.pieceDone(segmentSize);
        }
        return result;
    }

    /**
     * Runs the native unpack on one lazily started thread and blocks until it answers. The request
     * fields must be set before ++unpackRequests, which the thread compares with unpackDone.
     */
    public static synchronized boolean unpack(String srcFile, String packageName, WeightedProgress ratio) {
        if (unpackThread == null) {
            unpackThread = new Thread(() -> {
                while (true) {
                    FMTool.log("unpack thread waiting...");
                    synchronized (UNPACK_LOCK) {
                        try {
                            UNPACK_LOCK.wait();
                        } catch (Throwable t) {
                        }
                    }
                    // The thread wakes on any notify, so it only works when a request is unserved.
                    if (unpackDone != unpackRequests) {
                        FMTool.log("get new request of unpack(" + unpackSrc + ", " + unpackDstDir + ", " + unpackSegPath);
                        unpackOk = (ndk117.codecvtIwc9mbstatetETE(unpackSrc, unpackDstDir, unpackSegPath, unpackInfoPath) == 0);
                        unpackDone = unpackRequests;
                        FMTool.log("unpack done~");
                        synchronized (UNPACK_LOCK) {
                            UNPACK_LOCK.notify();
                        }
                    }
                }
            });
            unpackThread.start();
        }
        unpackSrc = srcFile;
        unpackDstDir = AppDirs.getDir(packageName).getAbsolutePath();
        unpackSegPath = new File(streamDirFor(packageName).getAbsolutePath(), "base.apk.seg").getAbsolutePath();
        unpackInfoPath = new File(streamDirFor(packageName).getAbsolutePath(), "base.apk.info").getAbsolutePath();
        ++unpackRequests;
        float remaining = 1.f - ratio.progress;
        // notify is repeated each pass because one sent before the thread reaches wait() is lost.
        while (unpackRequests != unpackDone) {
            synchronized (UNPACK_LOCK) {
                UNPACK_LOCK.notify();
            }
            synchronized (UNPACK_LOCK) {
                try {
                    UNPACK_LOCK.wait(50);
                } catch (Throwable t) {
                }
            }
            if (unpackRequests != unpackDone) {
                // Progress creeps up while waiting: from 0.9, ten 50 ms polls leave 0.1 × 0.97^10
                // ≈ 0.074, so progress shows about 0.926.
                remaining *= 0.97;
                ratio.setProgress(1.f - remaining);
            }
        }
        FMTool.log("unpack result " + unpackOk + ", remain ratio " + remaining);
        // The final value is 1 on success and 0 on failure, whatever was shown while waiting.
        ratio.setProgress(unpackOk ? 1.f : 0.f);
        return unpackOk;
    }

    /**
     * Returns the first two lines; missing ones stay null. The array itself is never null.
     */
    private static String[] readInfo(File f) {
        String[] lines = new String[]{null, null};
        InputStream in = null;
        BufferedReader reader = null;
        try {
            in = new FileInputStream(f);
            reader = new BufferedReader(new InputStreamReader(in));
            for (int i = 0; i < 2; ++i) {
                lines[i] = reader.readLine();
            }
        } catch (Throwable t) {
        }
        try {
            if (reader != null) {
                reader.close();
            }
            if (in != null) {
                in.close();
            }
        } catch (Throwable t) {
        }
        return lines;
    }

    public static void setNativeFlag(boolean isFilerThread) {
        ndk117.codecvtIwc9mbstatetETT(isFilerThread);
    }

    public static boolean isReady() {
        return ready;
    }

    public static boolean loadStreaming(String packageName) {
        if (ready) {
            return true;
        }
        streamDir = streamDirFor(packageName);
        String[] infos = readInfo(new File(streamDir, "base.apk.info"));
        if (infos == null || infos.length != 2 || infos[0] == null) {
            return false;
        }
        if (infos[1] == null) {
            return false;
        }
        FMTool.log("read streaming info for " + packageName + ": [" + infos[0] + ", " + infos[1] + "], is it ok?");
        if (!infos[0].equals(packageName)) {
            return false;
        }
        baseUrl = infos[1];
        localSource = baseUrl.indexOf("://") == -1;
        String libPackageName = core.meta.metaapp.clvoc.client.MetaCore.get().getContext().getPackageName();
        if (!ndk117.codecvtIwc9mbstatetET(AppDirs.getDir(packageName).getAbsolutePath(), libPackageName, streamDir.getAbsolutePath(), localSource)) {
            return false;
        }
        if (!localSource) {
            ndk117.codecvtIwc9mbstatetETT2(false);
            // Segments are fetched as baseUrl + id, so ".../pkg" becomes ".../pkg/" and segment 7
            // comes from ".../pkg/7".
            if (!baseUrl.endsWith("/")) {
                baseUrl += "/";
            }
        }
        new Thread(() -> {
            try {
                // stmcb1(int) and stmcb2(boolean) are found by name; renaming them makes this fail
                // silently.
                ndk117.codecvtIwc9mbstatetETS(ndk119.class, ndk119.class.getDeclaredMethod("stmcb1", int.class), ndk119.class.getDeclaredMethod("stmcb2", boolean.class));
            } catch (Throwable t) {
            }
        }).start();
        ready = true;
        return true;
    }

    /**
     * Calls downloadRange until the file reaches the length the server gave. Three calls without
     * growth, an oversize file or an invalid target end it. The "src" temp file is always deleted
     * afterwards.
     */
    public static boolean downloadAndUnpack(String url, String packageName, WeightedProgress progress) {
        DownloadState ds = new DownloadState(progress);
        File tmp = new File(streamDirFor(packageName), "src");
        boolean success = false;
        for (int stalledTries = 0, lastSize = 0; ; ) {
            FMTool.log("try to download and unpack remote streaming apk " + url + " of package " + packageName + ", tryCount " + stalledTries);
            downloadRange(url, tmp.getAbsolutePath(), ds);
            if (ds.invalid) {
                break;
            }
            int curSize = (int) tmp.length();
            if (curSize == ds.totalLength) {
                success = unpack(tmp.getAbsolutePath(), packageName, progress);
                break;
            } else if (ds.totalLength >= 0 && curSize > ds.totalLength) {
                break;
            } else if (lastSize < curSize) {
                lastSize = curSize;
            } else {
                ++stalledTries;
            }
            if (stalledTries >= 3) {
                break;
            }
        }
        if (tmp.exists()) {
            tmp.delete();
        }
        return success;
    }

    /**
     * Polls its slot each second. Every request ends with segmentDone set and the native notified,
     * whether or not the segment file was produced.
     */
    private static void workerLoop(int threadId) {
        FMTool.log("streamingII: working thread " + threadId + " started!");
        int reqSegId;
        byte[] buf = new byte[1 << 14];
        while (!stopRequested) {
            reqSegId = segmentRequest[threadId];
            if (reqSegId < 0 || reqSegId == segmentDone[threadId]) {
                try {
                    Thread.sleep(1000);
                } catch (Throwable t) {

                }
                continue;
            }
            FMTool.log("streamingII: working thread " + threadId + " waked up for segment " + reqSegId);
            // Written as "<id>.tmp" and renamed to "<id>" only once complete.
            File tmpFile = new File(streamDir, reqSegId + ".tmp"), target = new File(streamDir, reqSegId + "");
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            if (localSource) {
                // copy one 1 MiB segment out of the local source file, the last one up to its end; a
                // failure leaves the segment missing and tells the native side all the same
                int count = 64, n = 0;
                RandomAccessFile in = null, out = null;
                try {
                    out = new RandomAccessFile(tmpFile, "rw");
                    in = new RandomAccessFile(new File(baseUrl), "r");
                    // Segment n starts at n MiB, e.g. segment 3 at 3,145,728. 64 reads of 16 KiB
                    // make one segment.
                    long fpos = 1024L * 1024 * reqSegId;
                    in.seek(fpos);
                    while (count > 0 && (n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        --count;
                    }
                    out.close();
                    in.close();
                    out = in = null;
                    // n < 0 means end of file was reached, so a short last segment still counts.
                    if (count == 0 || n < 0) {
                        FMTool.log("streamingII: line 64");
                        tmpFile.renameTo(target);
                        segmentDone[threadId] = reqSegId;
                        ndk117.codecvtIwc9mbstatetETN();
                        continue;
                    }
                } catch (Throwable t) {
                    FMTool.log("streamingII: damned exception " + t.toString());
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Throwable t) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Throwable t) {
                        }
                    }
                }
                segmentDone[threadId] = reqSegId;
                ndk117.codecvtIwc9mbstatetETN();
                continue;
            }
            FMTool.log("streamingII: try to download from network~");
            String urlString = baseUrl + reqSegId;
            int downloadBlockSize = 1024 * 1024;
            // Ends only once a file of exactly 1 MiB is in place, so each remote segment must be
            // that size. Failures are retried every second with no limit.
            while (!target.exists() || target.length() != downloadBlockSize) {
                try {
                    FMTool.log("streamingII: try to download file from " + urlString);
                    if (fetchRange(urlString, tmpFile, -1, downloadBlockSize, buf)) {
                        tmpFile.renameTo(target);
                        FMTool.log("http download done for piece " + reqSegId);
                        break;
                    }
                } catch (Throwable t) {
                    FMTool.log("download exception occurred: " + t.toString());
                }
                try {
                    Thread.sleep(1000);
                } catch (Throwable t) {
                }
            }
            segmentDone[threadId] = reqSegId;
            ndk117.codecvtIwc9mbstatetETN();
        }
    }

    /**
     * Deletes only the files directly inside the package's stream directory; dir is a package
     * name.
     */
    public static void clearDir(String dir) {
        try {
            File[] files = streamDirFor(dir).listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        } catch (Throwable t) {
        }
    }
}
