/*
 * Downloads each task's byte segments with HTTP range requests into a memory-mapped region of the
 * task's file, with retries, and reports progress and finished tasks. writeFileFrom is the entry
 * point for one segment: it runs up to four rounds of writeFileFromRetry, and each round makes up
 * to 32 single attempts in writeFileFrom0, which fetches through fetchBody. A url rewritten by
 * CdnFluxAllocator is preferred unless an IOException struck it in the last 15 minutes, as
 * recorded in a static map shared by every downloader. Callers poll updateState, which notifies
 * the listener once per finished task, refreshes progress and says whether to stop.
 */
package com.tencent.ados;

import android.os.SystemClock;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import core.meta.metaapp.common.progress.ProgressHolder;
import core.meta.metaapp.common.progress.WeightedProgress;
import core.meta.metaapp.common.utils.AndroidUtils;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class BaseDownloader<T extends DownloadTask> extends HttpConfigs {
    /**
     * Counts calls now inside writeFileFromRetry across all downloader instances; writeFileFrom
     * raises and lowers it around each round, and hasActiveWriters reads it.
     */
    private static final AtomicInteger activeWriters = new AtomicInteger(0);

    protected long generation; // 用于标记 “模块运行周期”
    public final T[] tasks;
    /**
     * Guarded by its own monitor in addFailure and hasNoFailures; any entry makes updateState
     * return true, so polling callers stop.
     */
    private final Set<T> failedTasks = new HashSet<>();
    /**
     * Lets notifyFinished call the listener at most once per task, even though updateState sees a
     * finished task on every poll.
     */
    private final Set<T> notifiedTasks = new HashSet<>();
    private volatile Callbacks.ResultCallback<T> listener = null;
    /**
     * Set by setInterrupted or by the progress trigger. It is checked before each read chunk is
     * stored and after each failed attempt, so a running download stops at its next check.
     */
    private volatile boolean interrupted = false;

    /**
     * Milliseconds slept after a failed attempt. It halves after each sleep down to 1 and is never
     * reset, and all segments of this instance share it: the sleeps run 64, 32, 16, 8, 4, 2, 1, 1,
     * and so on.
     */
    private long retryDelay = 64;

    /**
     * The most recent IOException from fetchBody or writeFileFrom0; it is overwritten on each new
     * one and never cleared here.
     */
    public volatile IOException lastException = null;

    public final WeightedProgress progress;

    private final ProgressHolder.NoOpListener progressListener;

    /**
     * Keyed by the rewritten url. A record younger than 15 minutes makes writeFileFrom0 fall back
     * to the original url for that request.
     */
    private static final Map<String, FailedUrlRecord> failedUrls = new ConcurrentHashMap<>();

    /**
     * Shared by all instances: mapping a file region, and forcing and clearing a mapped buffer,
     * run one at a time process-wide.
     */
    private static final Object FILE_LOCK = new Object();

    private static class FailedUrlRecord {
        private String url;
        private long time;

        private boolean isExpired() {
            // 15分钟后过期
            return (System.currentTimeMillis() - time) > (60 * 1000 * 15);
        }
    }

    BaseDownloader(T[] tasks, WeightedProgress progress, ProgressHolder.NoOpListener listener) {
        this.progress = progress;
        this.progressListener = listener;
        // Unless the progress is the shared default one, the callback given to setTrigger sets
        // interrupted, which stops this downloader's reads and retries.
        if (progress != XGameCommon.defaultProgress) progress.setTrigger(() -> interrupted = true);
        this.tasks = tasks;
    }

    /**
     * Returns -1 when no successful body comes back; otherwise it returns the body's reported
     * length, which OkHttp gives as -1 when unknown. The body is closed before returning.
     */
    private long contentLength(Request request) {
        ResponseBody body = fetchBody(request);
        if (body == null) return -1;

        long ret = body.contentLength();
        AndroidUtils.closeQuietly(body);
        return ret;
    }

    /**
     * Makes one attempt at the rest of a segment: it requests bytes from start plus done to end
     * minus one, maps the same span of the file, and streams into it. It returns true only when
     * the shared segment is complete afterwards.
     */
    private boolean writeFileFrom0(long fileOffset, String url, String path, DownloadSegment segment, byte[] buffer) {
        boolean isFinished = false;
        FileUtils2.prepareFile(path);

        // The snapshot drives the range header, the mapping and its own byte count, while the
        // shared segment is only moved forward with advanceTo, so its progress never goes
        // backwards.
        DownloadSegment temp = segment.copy();

        String originUrl = url;
        String replacedUrl = CdnFluxAllocator.rewrite(url);

        // true while the replaced url is in use and may be marked as failed
        boolean usingReplacement = !originUrl.equals(replacedUrl);
        // A rewritten url that failed within 15 minutes is skipped in favour of the original, and
        // is then not marked again on failure.
        if (usingReplacement) {
            FailedUrlRecord record = failedUrls.get(replacedUrl);
            if (record != null && !record.isExpired()) {
                usingReplacement = false;
            } else {
                AppLog.d("HttpSpecialDownloader", "replaced", originUrl, "->", replacedUrl);
                url = replacedUrl;
            }
        } else {
            url = replacedUrl;
        }

        Request request = new Request.Builder()
                .url(url)
                .header("RANGE", temp.rangeHeader())
                .build();

        ResponseBody body = fetchBody(request);
        if (body == null) return false;

        InputStream stream = null;
        RandomAccessFile output = null;
        MappedByteBuffer buf = null;
        try {
            // Example: start 1000, end 5000, done 200 gives mapStart 1200 and mapLength 3800,
            // matching the header bytes=1200-4999. With fileOffset 1000 the mapping begins at file
            // position 200.
            long mapStart = temp.getStart() + temp.getDone();
            long mapLength = temp.getEnd() - mapStart;

            output = new RandomAccessFile(path, "rw");
            synchronized (FILE_LOCK) {
                buf = output
                        .getChannel()
                        .map(FileChannel.MapMode.READ_WRITE, mapStart - fileOffset, mapLength);
            }
            stream = body.byteStream();

            // Each chunk of up to 16 KiB goes into the mapping. More bytes than mapLength make put
            // throw, which the catch below handles without marking the url.
            for (int size; (size = stream.read(buffer)) != -1; ) {
                // Returning here still runs the finally block, so the streams are closed and the
                // bytes written so far are forced to the file.
                if (interrupted) return false;
                buf.put(buffer, 0, size);
                temp.advance(size);
                segment.advanceTo(temp.getDone());
            }
            isFinished = segment.isComplete();
        } catch (Throwable throwable) {
            // Only an IOException records lastException and marks a rewritten url as failed; other
            // throwables are just logged.
            if (throwable instanceof IOException) {
                lastException = (IOException) throwable;
                if (usingReplacement) {
                    FailedUrlRecord record = new FailedUrlRecord();
                    record.url = url;
                    record.time = System.currentTimeMillis();
                    failedUrls.put(url, record);
                }
            }
            ThrowableExtension.printStackTrace(throwable);
            client.reset();
            AppLog.e("HttpSpecialDownloader", "writeFileFrom0 Throwable", throwable);
        } finally {
            // The channel is closed before the buffer is forced; the mapping stays valid after
            // close, so force still writes the mapped bytes to storage.
            AndroidUtils.closeQuietly(stream, body, output);
            try {
                synchronized (FILE_LOCK) {
                    if (buf != null) {
                        buf.force();
                        buf.clear();
                    }
                }
            } catch (Throwable throwable) {
                ThrowableExtension.printStackTrace(throwable);
            }
        }
        return isFinished;
    }

    /**
     * Returns an open body that the caller must close, or null for a non-2xx status or any thrown
     * error; a body obtained before an error is closed here.
     */
    private ResponseBody fetchBody(Request request) {
        ResponseBody body = null;
        try {
            Response response = client.execute(request);
            body = response.body();
            if (!response.isSuccessful()) {
                AndroidUtils.closeQuietly(body);
                return null;
            }
            return response.body();
        } catch (Throwable throwable) {
            if (throwable instanceof IOException) {
                lastException = (IOException) throwable;
            }
            ThrowableExtension.printStackTrace(throwable);
            client.reset();
            AndroidUtils.closeQuietly(body);
            return null;
        }
    }

    /**
     * One 16 KiB buffer serves all 32 attempts. Each attempt resumes from the segment's current
     * done count, so a partial transfer is not fetched again.
     */
    private boolean writeFileFromRetry(T task, DownloadSegment segment) {
        final int BUFFER_SIZE = 16 * 1024;
        final int RETRY_COUNT = 32;

        final byte[] buffer = new byte[BUFFER_SIZE];

        for (int i = 0; i < RETRY_COUNT; ++i) {
            if (writeFileFrom0(task.startOffset, task.url, task.path, segment, buffer)) {
                // Marking the segment idle on success is what lets isFinished report it done.
                segment.setDownloading(false);
                return true;
            }

            if (interrupted) return false;
            SystemClock.sleep(retryDelay);

            if (retryDelay > 1) retryDelay /= 2;
        }
        return false;
    }

    /**
     * Synchronized with updateState, so two polls cannot both notify the same task; nothing
     * happens while no listener is set.
     */
    private synchronized void notifyFinished(T task) {
        if (listener == null) return;
        if (notifiedTasks.contains(task)) return;
        notifiedTasks.add(task);
        listener.onResult(task);
    }

    public static boolean hasActiveWriters() {
        return activeWriters.get() > 0;
    }

    public synchronized void setListener(Callbacks.ResultCallback<T> listener) {
        this.listener = listener;
    }

    void addFailure(T task) {
        synchronized (failedTasks) {
            failedTasks.add(task);
        }
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    /**
     * Runs at most four rounds, so a segment gets at most 128 attempts, and fewer once
     * interrupted. On failure it marks the segment idle again, so hasRemaining reports it as still
     * to be fetched.
     */
    boolean writeFileFrom(T task, DownloadSegment segment) {
        if (!interrupted) {
            for (int remain = 4; remain-- > 0 && !interrupted; ) {
                activeWriters.incrementAndGet();
                boolean ret = writeFileFromRetry(task, segment);
                activeWriters.decrementAndGet();
                if (ret) return true;
            }
            segment.setDownloading(false);

            AppLog.e("HttpSpecialDownloader", "writeFileFrom loop complete, isInterrupt", interrupted);
        } else {
            AppLog.e("HttpSpecialDownloader", "writeFileFrom isInterrupt", interrupted);
        }
        return false;
    }

    // Returns -1 when the length could not be determined.
    long queryLength(T task) {
        final int RETRY_COUNT = 32;

        Request request = new Request.Builder()
                .url(task.url)
                .build();

        // The 32 tries run back to back with no delay; a response whose length is unknown counts
        // as a failed try.
        for (int i = 0; i < RETRY_COUNT; ++i) {
            long length = contentLength(request);
            if (length != -1) return length;
        }
        return -1;
    }

    // float [0.0, 1.0]
    float getProgress() {
        // Example: tasks at 30 of 100 and 20 of 100 bytes give 50 / 200 = 0.25; when no bytes are
        // expected at all, the result is 0.
        double done = 0D, total = 0D;

        synchronized (tasks) {
            for (T task : tasks) {
                done += task.downloadedBytes();
                total += task.expectedBytes();
            }
        }
        if (total > 0) return (float) (done / total);
        return 0;
    }

    public boolean hasNoFailures() {
        synchronized (failedTasks) {
            return failedTasks.size() == 0;
        }
    }

    /**
     * Returns true when the caller should stop: the progress listener reports an interrupt, this
     * downloader is interrupted, every task is finished, or any task has failed.
     */
    public synchronized boolean updateState() {
        boolean isAllFinished = true;
        for (T task : tasks) {
            if (task.isFinished()) {
                notifyFinished(task);
            } else if (isAllFinished) {
                isAllFinished = false;
            }
        }
        progress.progress = getProgress();
        return progressListener.isInterrupt() || interrupted || isAllFinished || (failedTasks.size() > 0);
    }
}
