package core.meta.metaapp.streaming;

import com.tencent.ados.Singleton;
import com.tencent.ados.PluginFiles;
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

/**
 * Feeds streaming packages to the native chunk downloader one task at a time, alternating between
 * picking packages (IDLE) and downloading chunks (IN_TASK).
 */
public class PreDownloadManager {

    public static final Singleton<PreDownloadManager> INSTANCE = new Singleton<PreDownloadManager>() {
        @Override
        protected PreDownloadManager create() {
            return new PreDownloadManager();
        }
    };

    private PreDownloadState state = PreDownloadState.IDLE;
    /**
     * Capacity 10; the filling loop stops adding once more than 5 tasks are queued, so add() stays
     * below this bound.
     */
    private LinkedBlockingQueue<PreDownloadTask> queue = new LinkedBlockingQueue<>(10);
    private PreDownloadTask currentTask = null;
    /**
     * Backoff budget spent in 256 ms steps by tick(); waitTime() caps it at 8192 ms.
     */
    private long waitMillis = 0L;
    private boolean started = false;

    private static Random random = new Random();

    private enum PreDownloadState {
        IDLE, IN_TASK
    }

    class PreDownloadTask {
        private boolean initialized = false;
        private String packageName;

        PreDownloadTask(String packageName) {
            this.packageName = packageName;
        }

        /**
         * Runs the native prepare step once per task; a failed prepare is retried on the next call
         * because initialized stays false.
         */
        private boolean init() {
            if (initialized) {
                return true;
            }

            String baseUrl = BaseUrlReader.getBaseUrl(packageName);
            if (baseUrl == null) {
                return false;
            }

            File dir = PluginFiles.getPluginDir(packageName);
            File apk = new File(dir, "base.apk");
            File seq = new File(dir, "sequence.bytes");
            File idx = new File(dir, "streaming.bytes");
            int ret = NativeBridge.prepare(baseUrl, apk, seq, idx);
            if (ret != 0) {
                return false;
            }

            initialized = true;
            return true;
        }

        /**
         * Returns true when the task is finished or should be dropped: prepare failed, app no
         * longer installed, or the native call reports done.
         */
        boolean downloadNext() {
            if (!init()) {
                return true;
            }
            // Paces chunk requests to at most one per 80 ms from this path.
            sleep(80);
            if (!MAppManagerService.get().isAppInstalled(packageName)) {
                return true;
            }
            return NativeBridge.downloadChunk();
        }
    }

    private void set(PreDownloadState state) {
        AppLog.d("PreDownload", "set state to", state);
        this.state = state;
    }

    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Order matters: pending backoff first, then no network (512 ms wait), and only then real
     * work.
     */
    private void tick() {
        if (waitMillis > 0) {
            // Can go below zero, for example 100 - 256 = -156; waitTime() resets negative values
            // before adding.
            waitMillis -= 256;
            sleep(256);
        } else if (!AndroidUtils.isNetworkAvailable(false)) {
            sleep(512);
        } else {
            tick0();
        }
    }

    private void tick0() {
        switch (state) {
            case IDLE:
                List<String> allList = MAppManagerService.get().getInstalledStreamingNeedPreDownloadPackageNames();
                if (allList.size() == 0) {
                    sleep(2048);
                    break;
                }

                // Randomly pick packages into the queue until enough picks were made or the queue holds more than 5
                loop:
                for (int i = 3; i > 0 && allList.size() > 0; ) {
                    // Each pass picks each remaining package with probability 1/2; picked packages
                    // leave allList, so none is queued twice in one fill.
                    for (Iterator<String> iterator = allList.iterator(); iterator.hasNext(); ) {
                        String packageName = iterator.next();
                        if (random.nextBoolean()) {
                            --i;
                            // Checked before removal, so the package that triggers the stop stays
                            // out of the queue.
                            if (queue.size() > 5) {
                                break loop;
                            }
                            iterator.remove();
                            queue.add(new PreDownloadTask(packageName));
                        }
                    }
                }

                if (queue.size() > 0) {
                    set(PreDownloadState.IN_TASK);
                }
                break;
            case IN_TASK:
                // Keeps the task from insert() or an unfinished one ahead of anything queued.
                if (currentTask == null) {
                    currentTask = queue.poll();
                }
                if (currentTask == null) {
                    set(PreDownloadState.IDLE);
                    break;
                }
                // Other downloads take priority: streaming is paused and the task is kept for a
                // later tick.
                if (BaseDownloader.isBusy()) {
                    AppService.get().pauseStreaming();
                    sleep(512);
                    break;
                }
                if (currentTask.downloadNext()) {
                    currentTask = null;
                }
                break;
        }
    }

    /**
     * Makes the package the current task right away; an existing task for the same package keeps
     * its prepared state.
     */
    public void insert(String packageName) {
        try {
            if (currentTask == null || !currentTask.packageName.equals(packageName)) {
                currentTask = new PreDownloadTask(packageName);
            }
            set(PreDownloadState.IN_TASK);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        if (Mode.CURRENT != 3) {
            return;
        }
        NativeBridge.setStreamingMode(Mode.CURRENT != 3);
        started = true;

        AsyncTaskRunner.execute(this::tick);
    }

    /**
     * Adds to the backoff; the total is capped at 8192 ms.
     */
    public void waitTime(long millis) {
        if (waitMillis < 0) {
            waitMillis = 0;
        }
        waitMillis += millis;
        if (waitMillis > 8192) {
            waitMillis = 8192;
        }
    }
}
