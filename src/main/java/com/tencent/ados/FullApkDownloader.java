/*
 * Downloads a zip-format APK in ranges, starting from its end so the central directory can be read
 * before the entries. start() runs doDownload(), which finds the remote size from a small .rmi
 * file or a length query, fetches the last 1 MiB, locates and fetches the central directory, and
 * turns the ranges chosen by the zip filter into segments of about 1 MiB on the task. Three
 * workers then claim segments, write them and save the task's state to a .zsg4 file after each
 * one. Entry ids whose segments are all finished are reported once through the queue-complete
 * callback. A local file of the right size with loadable state skips straight to the workers.
 */
package com.tencent.ados;

import android.annotation.SuppressLint;
import android.os.SystemClock;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import core.meta.metaapp.common.progress.ProgressHolder;
import core.meta.metaapp.common.progress.WeightedProgress;
import core.meta.metaapp.common.utils.Countdown;
import core.meta.metaapp.common.utils.ElapsedTimer;
import core.meta.metaapp.common.utils.ByteRange;
import core.meta.metaapp.common.utils.ErrorCollector;
import core.meta.metaapp.common.zip.ZipCentralDirectory;
import core.meta.metaapp.common.zip.ZipLocalFile;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FullApkDownloader extends BaseDownloader<DownloadTask.SegmentedDownloadTask> {

    /**
     * The single task passed to the base class; the segment state and the .zsg4 file belong to it.
     */
    protected DownloadTask.SegmentedDownloadTask task;

    /**
     * Chooses which ranges of the zip to fetch from its entries; doDownload() refuses to run while
     * it is null.
     */
    private Callbacks.Transformer zipFilter = null;

    /**
     * Receives each entry id once all of its segments are finished; without it dispatchCompleted()
     * only logs an error.
     */
    private Callbacks.IntCallback queueCompleteCallback = null;

    /**
     * Entry id to whether it has been reported. dispatchCompleted() reports ids mapped to false
     * and flips them to true, so an id is not reported again while it stays true; outside code
     * reaches the map through consumeCompleted().
     */
    @SuppressLint("UseSparseArrays")
    private final Map<Integer, Boolean> completedSegments = new HashMap<>();

    /**
     * Diagnostics gathered while deciding whether to resume, read later by the asynchronous
     * restart report; volatile so that thread sees the latest values.
     */
    private volatile long remoteInfoSerSize = 0;
    private volatile long remoteInfoApkSize = 0;
    private volatile String remoteInfoUrl = "not set";
    private volatile long savedApkSize = 0;
    private volatile long segInfoSerSize = 0;
    private volatile boolean segInfoLoadSuccess = false;

    public FullApkDownloader(
            long generation,
            DownloadTask.SegmentedDownloadTask task,
            WeightedProgress progressInfo,
            ProgressHolder.NoOpListener listener) {
        super(new DownloadTask.SegmentedDownloadTask[]{task}, progressInfo, listener);

        this.generation = generation;
        this.task = task;
    }

    /**
     * Builds the task's segments from the filter's ranges in two passes. First, a range that
     * starts where the previous kept range ends and has the same id is folded into it, and chains
     * keep folding: [0,100) id 2, [100,250) id 2 and [250,300) id 3 become [0,250) id 2 and
     * [250,300) id 3.
     */
    private boolean addSegmentsToTask(final List<ZipLocalFile> files) {
        List<DownloadSegment> segments = zipFilter.transform(files);

        // Merge adjacent ranges that belong to the same entry.
        DownloadSegment lastSegment = null;
        for (final Iterator<DownloadSegment> iter = segments.iterator(); iter.hasNext(); ) {
            final DownloadSegment segment = iter.next();
            boolean mergeSelf = false;

            if (lastSegment != null) {
                if (lastSegment.getEnd() == segment.getStart() && lastSegment.getId() == segment.getId()) {
                    lastSegment.setEnd(segment.getEnd());
                    iter.remove();
                    mergeSelf = true;
                } else {
                    mergeSelf = false;
                }
            }

            if (!mergeSelf) {
                lastSegment = segment;
            }
        }

        // Second, each merged range is cut into 1 MiB pieces tagged with the range's id as
        // priority; when less than 512 KiB would remain, the current piece is stretched to the
        // range end instead. A 2.3 MiB range gives [0, 1 MiB) and [1 MiB, 2.3 MiB); a range under
        // 512 KiB stays one piece.
        for (DownloadSegment segment : segments) {
            final long segmentSize = 1024 * 1024;
            final long threshold = 512 * 1024;

            final long segmentEnd = segment.getEnd();
            long start = segment.getStart();

            while (start < segmentEnd) {
                final long size = Math.min(segmentSize, segmentEnd - start);
                final long end = start + size;
                final DownloadSegment partial = new DownloadSegment(start, end);
                partial.setPriority(segment.getId());
                // The piece is added before its end may be stretched below; the task holds the
                // same object, so the later setEnd() still applies.
                task.addSegment(partial);

                start = end;

                if (segmentEnd - start < threshold) {
                    partial.setEnd(segmentEnd);
                    break;
                }
            }
        }

        // Sorting puts lower ids first, which is the order the workers will claim them in.
        task.sortSegments();
        return true;
    }

    /**
     * Starts three workers on the task. Each one's end ticks a shared Countdown of three and
     * stores the tick's result as the task's finished flag.
     */
    private void startWorkers(final File serFile) {
        final int nWorks = 3;
        final Countdown cd = new Countdown(nWorks);
        for (int i = 0; i < nWorks; ++i) {
            AsyncTaskRunner.execute(new Task.TaskBuilder()
                    .run(() -> downloadLoop(serFile))
                    .over(() -> {
                        final boolean isWorkFinished = cd.tick();
                        task.setFinished(isWorkFinished);
                    })
                    .build()
            );
        }
    }

    /**
     * Worker body: claim a segment, write it, save state, report finished entries, repeat. It
     * stops when the install generation changes, a write fails, the task verifies, updateState()
     * returns true, or no segment is left and the byte totals match.
     */
    private void downloadLoop(File serFile) {
        // A newer install id means this download was superseded, so each worker leaves at its next
        // pass.
        while (generation == AppInstaller.INSTALL_ID.get()) {
            dispatchCompleted();

            final DownloadSegment next = task.claimNextSegment();

            if (next != null) {
                if (writeFileFrom(task, next)) {
                    // State is saved after each successful segment so an interrupted download can
                    // resume from the .zsg4 file.
                    task.saveTo(serFile);
                    dispatchCompleted();

                    // After a successful segment the loop keeps going only while the task is
                    // unverified and updateState() is false. Otherwise the worker exits.
                    if (!task.isVerified() && !updateState()) {
                        continue;
                    }

                    break;

                } else {
                    // A failed segment ends this worker and records the failure on the task; the
                    // other workers carry on.
                    addFailure(task);

                    break;
                }
            }

            // Reached only when no segment had bytes left; other workers may still be writing
            // theirs, so this one polls instead of quitting.
            if (task.sizesMatch() || task.isVerified() || updateState()) {
                break;
            }

            SystemClock.sleep(10); // Wait for unfinished tasks.
        }

        // Each exit path saves the state once more and reports any entries finished in the
        // meantime.
        task.saveTo(serFile);
        dispatchCompleted();
    }

    /**
     * Reports entries whose segments are all done: it collects ids still marked false, lets the
     * task drop those with an unfinished segment, then calls back for each remaining id and marks
     * it true. The map lock keeps two workers from reporting the same id.
     */
    private void dispatchCompleted() {
        if (queueCompleteCallback != null) {
            synchronized (completedSegments) {
                final Set<Integer> completedIds = new HashSet<>(completedSegments.size());
                for (Map.Entry<Integer, Boolean> it : completedSegments.entrySet()) {
                    if (!it.getValue()) {
                        completedIds.add(it.getKey());
                    }
                }

                task.pruneCompleted(completedIds);

                for (final int id : completedIds) {
                    queueCompleteCallback.onSegmentDone(id);
                    completedSegments.put(id, true);
                }
            }
        } else {
            AppLog.e("HttpFullApkDownloader", "check queue complete callback is null!!");
        }
    }

    /**
     * Gets the remote size, preferring the .rmi file beside the APK, which holds url= and size=
     * lines. The cached size is used only if some url line equals the task's URL and the size is
     * at least 256 KiB; otherwise the length is queried and, if at least 256 KiB, written back to
     * the .rmi file.
     */
    private long getRemoteSize() {
        final ElapsedTimer tm = new ElapsedTimer().start();
        AppLog.i("HttpFullApkDownloader", "getRemoteSize", task.url);
        long remoteSize = -1;

        final File serFile = new File(task.path + ".rmi");
        remoteInfoSerSize = serFile.length();

        if (serFile.exists()) {
            AppLog.i("HttpFullApkDownloader", "getRemoteSize", "file exist", serFile);
            boolean findApkUrl = false;
            for (String line : FileIo.readLines(serFile)) {
                // Lines without '=' are skipped; a later size line overrides an earlier one, and
                // an unparsable one resets the size to -1.
                final int pos = line.indexOf("=");
                if (pos < 0) {
                    continue;
                }

                final String key = line.substring(0, pos);
                final String val = line.substring(pos + 1);

                if (key.equals("url")) {
                    remoteInfoUrl = val;
                    if (val.equals(task.url)) {
                        findApkUrl = true;
                    }
                } else if (key.equals("size")) {
                    try {
                        remoteSize = Long.parseLong(val);
                        remoteInfoApkSize = remoteSize;
                    } catch (Throwable e) {
                        AppLog.i("HttpFullApkDownloader", "getRemoteSize", e);
                        remoteSize = -1;
                    }
                }

                AppLog.i("HttpFullApkDownloader", "getRemoteSize", key, val);
            }

            if (!findApkUrl) {
                remoteSize = -1;
            }

            AppLog.i("HttpFullApkDownloader", "getRemoteSize", "parse cost", tm, "ret", remoteSize);
        }
        // A cached value of 100,000 bytes, below 262,144, therefore triggers a fresh query, as
        // does -1 from a missing or mismatched cache.
        if (remoteSize < 256 * 1024) {
            AppLog.i("HttpFullApkDownloader", "getRemoteSize from remote");
            remoteSize = queryLength(task);
        }
        if (remoteSize >= 256 * 1024) {
            FileIo.writeText(serFile, String.format("url=%s\nsize=%s", task.url, remoteSize));
        }

        AppLog.i("HttpFullApkDownloader", "getRemoteSize cost", tm);
        return remoteSize;
    }

    /**
     * Uploads an error report when a fresh download begins although an APK or segment state file
     * had existed. The upload runs on a background task and reads the diagnostics recorded in
     * doDownload().
     */
    private void reportRestartIfCached() {
        if (savedApkSize > 0 || segInfoSerSize > 0) {
            AsyncTaskRunner.execute(() -> {
                ErrorCollector collector = new ErrorCollector("download_restart_while_cached_file_exists");
                collector.putParam("apk_path", task.path);
                collector.putParam("remote_info_apk_size", remoteInfoApkSize);
                collector.putParam("remote_info_ser_size", remoteInfoSerSize);
                collector.putParam("remote_info_url", remoteInfoUrl);
                collector.putParam("save_app_apk_size", savedApkSize);
                collector.putParam("seg_info_ser_size", segInfoSerSize);
                collector.putParam("seg_info_load_success", segInfoLoadSuccess);
                collector.addError(FullApkDownloader.class, "doDownload", "restart while cached file exists");
                collector.upload();
            });
        }
    }

    /**
     * Returns false as soon as a step fails, and true once the workers are started.
     */
    private boolean doDownload() {
        if (zipFilter == null) {
            AppLog.e("HttpFullApkDownloader", "zipFilter is null, it must be set");
            return false;
        }

        AppLog.i("HttpFullApkDownloader", "download start");

        final long remoteSize = getRemoteSize();
        if (remoteSize == -1) {
            AppLog.w("HttpFullApkDownloader", "get remote file size -1");
            return false;
        }
        AppLog.i("HttpFullApkDownloader", "download get remote size ok");

        // Resumes only when the local APK already has the remote size, its .zsg4 state loads and
        // its central directory can be read; the workers then start on the loaded segments.
        final File apkFile = new File(task.path);
        savedApkSize = apkFile.length();
        if (apkFile.exists()) {
            final File serFile = new File(task.path + ".zsg4");
            segInfoSerSize = serFile.length();
            if (apkFile.length() == remoteSize) {
                if (task.loadFrom(serFile)) {
                    segInfoLoadSuccess = true;
                    final List<ZipLocalFile> files = ZipCentralDirectory.readEntries(apkFile);
                    if (files != null) {
                        zipFilter.transform(files);
                        startWorkers(serFile);
                        return true;
                    }
                }
            } else if (!apkFile.delete() || (serFile.exists() && !serFile.delete())) {
                AppLog.w("HttpFullApkDownloader", "download zip has different local cache file and delete failed");
                return false;
            }
        } else {
            // Segment state without its file tells of bytes that are not there.
            FileUtils2.delete(new File(task.path + ".zsg4"));
        }

        reportRestartIfCached();

        // Fetches the last 1 MiB, or the whole file when smaller: a 600 KiB file gives the range
        // [0, 600 KiB).
        final long segmentSize = 1024 * 1024;
        final DownloadSegment downloadSegment = new DownloadSegment(
                remoteSize - Math.min(segmentSize, remoteSize), remoteSize);
        if (!writeFileFrom(task, downloadSegment)) {
            AppLog.w("HttpFullApkDownloader", "first 1 MB download segments failed");
            return false;
        }
        // Searches the final 4 KiB (all of a smaller file) for the end-of-central-directory record.
        final DownloadSegment tail = new DownloadSegment(Math.max(0, remoteSize - 4 * 1024), remoteSize);
        final ByteRange byteRange = ZipCentralDirectory.findCentralDirectory(apkFile, tail);
        if (byteRange == null) {
            AppLog.w("HttpFullApkDownloader", "zip parse end got null", tail);
            return false;
        }
        // rangeSegment spans the central directory; fullSegment runs from its start to where the
        // fetched tail begins. For a 5 MiB file whose directory starts at 4,000,000, the tail
        // starts at 4,194,304 and [4,000,000, 4,194,304) is fetched now.
        final DownloadSegment rangeSegment = new DownloadSegment(byteRange);
        final DownloadSegment fullSegment = new DownloadSegment(
                rangeSegment.getStart(), downloadSegment.getStart());

        if (fullSegment.isNotEmpty()) {
            if (!writeFileFrom(task, fullSegment)) {
                AppLog.w("HttpFullApkDownloader", "download central dir segments failed");
                return false;
            }
        }

        // With the directory fully on disk, its entries are parsed and passed to the filter to
        // build the segment list.
        final List<ZipLocalFile> files = ZipCentralDirectory.parseEntries(task.path, rangeSegment);
        if (files == null) {
            AppLog.w("HttpFullApkDownloader", "parse central dir get result list null");
            return false;
        }
        if (!addSegmentsToTask(files)) {
            AppLog.w("HttpFullApkDownloader", "add to task failed");
            return false;
        }

        AppLog.i("HttpFullApkDownloader", "download real start");

        resumeFromCache();

        return true;
    }

    /**
     * Loads any saved .zsg4 state over the freshly built segments, then starts the workers, which
     * save to that same file.
     */
    private void resumeFromCache() {
        final File serFile = new File(task.path + ".zsg4");
        task.loadFrom(serFile);

        startWorkers(serFile);
    }

    /**
     * Entry point: a false result or any throwable from doDownload() is recorded as a failure of
     * the task.
     */
    public void start() {
        try {
            if (!doDownload()) {
                addFailure(task);
            }
        } catch (Throwable e) {
            addFailure(task);
        }
    }

    /**
     * Both setters are needed before start(): doDownload() aborts without a zip filter, and
     * finished entries go unreported without the callback.
     */
    public synchronized void setQueueCompleteCallback(Callbacks.IntCallback queueCompleteCallback) {
        this.queueCompleteCallback = queueCompleteCallback;
    }

    public synchronized void setZipFilter(Callbacks.Transformer zipFilter) {
        this.zipFilter = zipFilter;
    }

    /**
     * Passes the live completion map, not a copy, to the consumer; anything the consumer throws is
     * printed and swallowed.
     */
    public void consumeCompleted(ThrowingConsumer<Map<Integer, Boolean>> onMap) {
        try {
            onMap.on(completedSegments);
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
}
