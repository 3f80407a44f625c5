package com.tencent.ados;

import android.os.SystemClock;

import com.tencent.ados.DownloadTask.CachedDownloadTask;

import java.io.File;

import core.meta.metaapp.common.progress.ProgressHolder;
import core.meta.metaapp.common.progress.WeightedProgress;
import core.meta.metaapp.common.utils.Countdown;
import core.meta.metaapp.common.utils.ElapsedTimer;

/**
 * Downloads each task with three workers pulling segments from the task and writing into a ".seg"
 * cache file next to the target path.
 */
public class StreamingDownloader extends BaseDownloader<CachedDownloadTask> {
    public StreamingDownloader(long generation, CachedDownloadTask[] tasks, WeightedProgress progress, ProgressHolder.NoOpListener listener) {
        super(tasks, progress, listener);
        this.generation = generation;
    }

    private void startWorkers(CachedDownloadTask task) {
        final int CONCURRENCY = 3;
        // The task resumed from this file when it was made; every segment written is saved there.
        File segFile = new File(task.path + ".seg");
        // The countdown is shared by the three workers, so the last one to end marks the task
        // finished.
        Countdown countdown = new Countdown(CONCURRENCY);
        for (int i = 0; i < CONCURRENCY; ++i) {
            AsyncTaskRunner.execute(new Task.TaskBuilder()
                    .run(() -> worker(task, segFile))
                    .over(() -> {
                        if (countdown.tick()) task.setFinished(true);
                    })
                    .build());
        }
    }

    private void worker(CachedDownloadTask task, File segFile) {
        // A worker stops once the installer generation moves past the one this downloader was
        // built for.
        while (generation == AppInstaller.INSTALL_ID.get()) {
            DownloadSegment segment = task.claimNextSegment();
            if (segment == null) {
                // Every byte is in
                if (task.sizesMatch()) break;
                if (!task.isFinished()) {
                    // No segment is free but the task is not finished: other workers still hold
                    // segments, so poll every 10 ms until updateState says to stop.
                    if (updateState()) break;
                    SystemClock.sleep(10);
                    continue;
                }
                break;
            }

            if (writeFileFrom(task, segment)) { // Successfully downloaded a segment
                task.saveTo(segFile);
            } else {
                // One segment failing after all retries marks the whole task failed and ends this
                // worker.
                addFailure(task);
                break;
            }
        }
    }

    public void start() {
        ElapsedTimer timer = new ElapsedTimer();
        timer.start();
        for (CachedDownloadTask task : tasks) {
            AppLog.d("StreamingDownload", timer, task.chunkInfo.fileName, "start");
            startWorkers(task);
            // The next task's workers start once this task has its threshold of bytes, or is over.
            while (task.downloadedBytes() < task.chunkInfo.downloadNextThreshold) {
                if (task.isFinished()) break;
                if (updateState()) return;
                SystemClock.sleep(10);
            }
        }
    }
}
