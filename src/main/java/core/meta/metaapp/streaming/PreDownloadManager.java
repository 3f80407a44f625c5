/*
 * Runs one background loop that finds installed streaming packages needing pre-download, queues a
 * random few and downloads their data one chunk per tick through NativeBridge. State moves from
 * IDLE to IN_TASK once the queue has work, and back to IDLE when both the queue and the current
 * task are empty. insert lets a caller put one package ahead of the queue, and waitTime pauses the
 * loop for up to 8192 ms. The worker thread and these callers share the state, queue, current task
 * and wait counter.
 */
package core.meta.metaapp.streaming;

import com.tencent.ados.SingletonHolder;
import com.tencent.ados.AppLog;
import com.tencent.ados.NativeBridge;
import com.tencent.ados.AsyncTaskRunner;
import com.tencent.ados.BaseDownloader;

import core.meta.metaapp.clvoc.server.extension.AppService;
import core.meta.metaapp.clvoc.server.override.MAppManagerService;
import core.meta.metaapp.common.utils.AndroidUtils;
import core.meta.metaapp.setting.Mode;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

import meta.core.os.AppDirs;

/**
 * Pre-downloads the data of installed streaming apps in the background, a few randomly picked packages at a time.
 */
public class PreDownloadManager {
    public static final SingletonHolder<PreDownloadManager> INSTANCE = new SingletonHolder<PreDownloadManager>() {
        @Override
        protected PreDownloadManager create() {
            return new PreDownloadManager();
        }
    };

    private static Random random = new Random();

    private State state = State.IDLE;
    /**
     * The queue is bounded at 10, but the IDLE branch only adds while the size is at most 5, so it
     * holds at most 6 and add never hits the bound.
     */
    private LinkedBlockingQueue<PreDownloadTask> taskQueue = new LinkedBlockingQueue<>(10);
    private PreDownloadTask currentTask = null;
    /**
     * This is the remaining pause in ms; tick spends it in 256 ms steps, so it can end slightly
     * negative, which waitTime clears.
     */
    private long waitMillis = 0;
    private boolean started = false;

    private void set(State newState) {
        AppLog.debug("PreDownload", "set state to", newState);
        state = newState;
    }

    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Throwable e) {
        }
    }

    private void tick() {
        if (waitMillis > 0) {
            // For example, 600 ms becomes 344, then 88, then -168 over three ticks, and each tick
            // sleeps the full 256 ms.
            waitMillis -= 256L;
            sleep(256L);
            return;
        }

        // With no network, no state work runs and the loop polls every 512 ms.
        if (!AndroidUtils.isNetworkAvailable(false)) {
            sleep(512L);
            return;
        }

        tick0();
    }

    private void tick0() {
        long sleepMillis = 0;
        switch (state) {
            case IDLE:
                List<String> packageNames = MAppManagerService.get().getInstalledStreamingNeedPreDownloadPackageNames();
                if (packageNames.size() == 0) {
                    sleepMillis = 2048;
                    break;
                }

                // Randomly pick a few packages until the budget is used up or the queue is full enough
                int m = 3;
                while (m > 0 && packageNames.size() > 0) {
                    Iterator<String> iter = packageNames.iterator();
                    while (iter.hasNext()) {
                        String pkg = iter.next();
                        if (random.nextBoolean()) {
                            m--;
                            if (taskQueue.size() <= 5) {
                                iter.remove();
                                taskQueue.add(new PreDownloadTask(pkg));
                            } else {
                                m = -1;
                                break;
                            }
                        }
                    }
                }

                // If every pick was skipped, state stays IDLE and the next tick fetches the list
                // again without sleeping.
                if (taskQueue.size() > 0) {
                    set(State.IN_TASK);
                }

                return;
            case IN_TASK:
                // currentTask persists across ticks, so one task keeps the worker until
                // downloadNext reports it done.
                if (currentTask == null) {
                    currentTask = taskQueue.poll();
                }
                if (currentTask == null) {
                    set(State.IDLE);
                    return;
                }

                // Other downloads take priority: streaming is paused and the task is kept for a
                // later tick, after a 512 ms back-off.
                if (BaseDownloader.hasActiveWriters()) {
                    AppService.get().pauseStreaming();
                    sleepMillis = 512;
                    break;
                }

                // Only one chunk is fetched per tick; a true result clears the slot so the next
                // tick polls the queue.
                if (currentTask.downloadNext()) {
                    currentTask = null;
                }

                return;
            default:
                return;
        }

        sleep(sleepMillis);
    }

    /**
     * The running task is replaced unless it already has this package, and the replaced task is
     * not put back in the queue; the state switch makes the next tick run the new one.
     */
    public void insert(String packageName) {
        try {
            if (currentTask == null || !currentTask.packageName.equals(packageName)) {
                currentTask = new PreDownloadTask(packageName);
            }
            set(State.IN_TASK);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The method is synchronized, so concurrent calls start at most one worker loop.
     */
    synchronized public void start() {
        if (started) {
            return;
        }

        if (Mode.CURRENT != 3) {
            return;
        }
        NativeBridge.setStreamingMode(Mode.CURRENT != 3);

        started = true;
        // The worker never exits; each tick either sleeps or does one step.
        AsyncTaskRunner.execute(() -> {
            while (true) {
                tick();
            }
        });
    }

    /**
     * This adds to the pending pause, capped at 8192 ms; a leftover negative value is zeroed first
     * so it cannot shorten the new wait.
     */
    public void waitTime(long millis) {
        if (this.waitMillis < 0) this.waitMillis = 0;
        this.waitMillis += millis;
        if (this.waitMillis > 8192) {
            this.waitMillis = 8192;
        }
    }

    private enum State {
        IN_TASK, IDLE
    }

    /**
     * A non-static inner class, so it uses the outer sleep.
     */
    class PreDownloadTask {
        private boolean initialized = false;
        private String packageName;

        PreDownloadTask(String packageName) {
            this.packageName = packageName;
        }

        /**
         * Native streaming is prepared once per task; a failure returns false without setting the
         * flag, and downloadNext then drops the task.
         */
        private boolean init() {
            if (initialized) {
                return true;
            }

            String baseUrl = BaseUrlReader.getBaseUrl(packageName);
            if (baseUrl == null) return false;

            File appDirectory = AppDirs.getAppDir(packageName);
            File baseApk = new File(appDirectory, "base.apk");
            File sequenceFile = new File(appDirectory, "sequence.bytes");
            File streamingFile = new File(appDirectory, "streaming.bytes");
            // A nonzero result counts as a failure.
            if (NativeBridge.prepare(baseUrl,
                    baseApk, sequenceFile, streamingFile) != 0) {
                return false;
            }

            initialized = true;
            return true;
        }

        /**
         * Returns true when the task is finished or should be dropped: prepare failed, app no
         * longer installed, or the native call reports done, which marks the app complete.
         */
        boolean downloadNext() {
            if (!init()) {
                return true;
            }
            // A short pause between chunk requests, on top of any sleep at the tick level.
            sleep(80L);
            if (!MAppManagerService.get().isAppInstalled(packageName)) {
                return true;
            }
            if (NativeBridge.downloadChunk()) {
                CompleteMarker.INSTANCE.makeComplete(packageName);
                return true;
            }
            return false;
        }
    }
}
