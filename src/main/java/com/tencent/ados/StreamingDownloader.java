package com.tencent.ados;

import android.os.SystemClock;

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
        File here = new File(task.path + ".seg");
        task.setCacheFile(here);
        // The countdown is shared by the three workers, so onWorkerDone receives each worker's
        // completion count.
        Countdown countdown = new Countdown(CONCURRENCY);
        for (int i = 0; i < CONCURRENCY; ++i) {
            AsyncTaskRunner.submit(new Task.TaskBuilder()
                    .run(() -> worker(task, here))
                    .over(() -> task.onWorkerDone(countdown.next()))
                    .build());
        }
    }

    private void worker(CachedDownloadTask task, File here) {
        // A worker stops once the installer generation moves past the one this downloader was
        // built for.
        while (generation == AppInstaller.generation.get()) {
            DownloadSegment segment = task.nextSegment();
            if (segment == null) {
                // Maybe cancelled
                if (task.isCancelled()) break;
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
                task.onSegmentWritten(here);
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
            AppLog.d("StreamingDownload", timer, task.spec.name, "start");
            startWorkers(task);
            // Blocks on a task only while its received count exceeds its spec size; otherwise the
            // next task's workers start at once.
            while (task.getReceived() > task.spec.size) {
                if (task.isFinished()) return;
                if (updateState()) return;
                SystemClock.sleep(10);
            }
        }
    }
}
