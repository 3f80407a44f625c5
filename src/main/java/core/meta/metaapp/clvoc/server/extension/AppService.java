/*
 * Queues app preparation requests and runs them one at a time, and also runs direct local and
 * asset installs. prepareApp stages each request as a PrepareTask in newTasks. mergeNewTasks moves
 * staged tasks into pendingTasks in ascending priority order, keeping one task per package. A
 * single DownloadTask worker, run on a one-thread executor, polls pendingTasks and calls
 * retryPreApp for each task. Stop, pause, remove and background calls set flags under lock and
 * interrupt the current task's listener; after an interrupted result the worker reads those flags
 * to decide whether to re-queue, exit or wait. progressMap shares one listener per package, and
 * installingCount counts installs in flight on every path.
 */
package core.meta.metaapp.clvoc.server.extension;

import android.os.SystemClock;

import bridge.core.XEventBroadcaster;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.tencent.ados.AppInstaller;
import com.tencent.ados.AppLog;
import com.tencent.ados.AsyncTaskRunner;
import com.tencent.ados.LocalAssetsInstallTask;
import com.tencent.ados.LocalInstallTask;
import com.tencent.ados.NativeBridge;
import com.tencent.ados.PostInstall;
import com.tencent.ados.SingletonHolder;
import com.tencent.ados.StreamingInstaller;

import core.meta.metaapp.clvoc.server.override.MAppManagerService;
import core.meta.metaapp.common.constant.ItemStatus;
import core.meta.metaapp.common.constant.Priority;
import core.meta.metaapp.common.constant.UiMessages.ErrorMessages;
import core.meta.metaapp.common.progress.IProgressHandler;
import core.meta.metaapp.common.progress.ProgressHolder;
import core.meta.metaapp.common.progress.ProgressHolder.NoOpListener;
import core.meta.metaapp.common.serialize.item.AppInfo;
import core.meta.metaapp.common.serialize.item.Result;
import core.meta.metaapp.common.utils.ElapsedTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import meta.core.server.pm.PackageSettingsRegistry;

/**
 * Extends IAppService.Stub; callers reach the one shared instance through getInstance or get.
 */
public class AppService extends IAppService.Stub {

    /**
     * create builds the instance through newInstance, and HOLDER.get hands it out.
     */
    protected static final SingletonHolder<AppService> HOLDER = new SingletonHolder() {
        @Override
        protected Object create() {
            return newInstance();
        }

        protected AppService newInstance() {
            return new AppService();
        }
    };

    /**
     * Returns the instance held by HOLDER; get below is only an alias for it.
     */
    public static final AppService getInstance() {
        return HOLDER.get();
    }

    public static AppService get() {
        return getInstance();
    }

    /**
     * Lets other downloads have the network: the native engine stops fetching streaming apps'
     * data in the background, while the pre-download's own chunk requests wait until they are done.
     */
    public void pauseStreaming() {
        NativeBridge.setStreamingMode(true);
    }

    /**
     * Empty AppInfo subtype, used here only as the info of MarkerTask through placeholderInfo.
     */
    public static class StreamingPreDownloadAppInfo extends AppInfo {
    }

    /**
     * One object shared by every MarkerTask; nothing in this class sets its packageName.
     */
    private static StreamingPreDownloadAppInfo placeholderInfo = new StreamingPreDownloadAppInfo();

    /**
     * One live listener per package name, guarded by synchronizing on the map itself.
     * getOrCreateProgress fills it, the worker drops a package's entry after each run, and
     * removeProgress drops it on request.
     */
    private final Map<String, ProgressHolder.NoOpListener> progressMap = new HashMap<>();

    /**
     * A single thread means that even when two DownloadTask objects are submitted, their run
     * methods never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Ordered queue the worker polls, kept in ascending priority value by mergeNewTasks; guarded
     * by lock.
     */
    private final LinkedList<PrepareTask> pendingTasks = new LinkedList<PrepareTask>();
    /**
     * Staging list filled by addNewTask and addTaskFirst and emptied into pendingTasks by
     * mergeNewTasks; guarded by lock.
     */
    private final ArrayList<PrepareTask> newTasks = new ArrayList<PrepareTask>();

    /**
     * Read by the worker only after an interrupted result: stopAll makes it exit, removeRequested
     * stops the re-queue, and waitingForApp makes it wait for a plugin to come to the foreground.
     * backgroundEnabled decides whether downloads may run while a plugin is in the foreground.
     */
    private boolean stopAll = false;
    private boolean backgroundEnabled = false;
    private boolean removeRequested = false;
    private boolean waitingForApp = false;

    /**
     * Non-null while a worker has been submitted and has not yet found the queue empty or exited;
     * it is read and written under lock.
     */
    private DownloadTask downloadTask;
    /**
     * The task the worker is processing, or null between polls; control calls act only when it
     * matches their package.
     */
    private PrepareTask currentTask;

    private final Object lock = new Object();

    /**
     * Each install path increments this before starting and decrements it in a finally block, so
     * isInstalling stays true while any install is in flight.
     */
    private AtomicInteger installingCount = new AtomicInteger();
    /**
     * Serializes installSilence calls, so the installed check and the install below never
     * interleave between callers.
     */
    private final Object installLock = new Object();

    /**
     * Mutates and returns the same object: both sizes become -1 and the RESET bit is OR-ed into
     * status. Any throwable is logged and the object is still returned.
     */
    private AppInfo resetInfo(AppInfo appInfo) {
        try {
            appInfo.apkSize = -1L;
            appInfo.needToDownloadSize = -1L;
            appInfo.status |= ItemStatus.RESET;
        } catch (Throwable t) {
            AppLog.error("AppService", t);
        }
        return appInfo;
    }

    /**
     * Performs no lookup; the argument comes back after resetInfo.
     */
    @Override
    public AppInfo getAppInfoStatus(final AppInfo appInfo) {
        return resetInfo(appInfo);
    }

    @Override
    public void installSilence(String pkgName, String originPath) {
        try {
            installingCount.incrementAndGet();

            synchronized (installLock) {
                // A second call for the same package that was blocked on the lock finds it
                // installed and returns without reinstalling.
                if (isInstalled(pkgName)) {
                    return;
                }
                final NoOpListener progress = new NoOpListener();
                final Result result = new Result("AppService");
                final LocalInstallTask localInstallTask = new LocalInstallTask(pkgName, originPath, progress, result, -1L);
                // Both steps must succeed; the && skips generateVPackage when install did not
                // return a success result.
                if (Result.isSuccess(localInstallTask.install()) && localInstallTask.generateVPackage()) {
                    AppLog.log("AppService", "install", pkgName, pkgName, "succeeded");
                } else {
                    AppLog.log("AppService", "install", pkgName, pkgName, "failed");
                }
            }
        } catch (Throwable t) {
            // Every throwable ends here, so the caller gets no failure signal beyond the log.
            ThrowableExtension.printStackTrace(t);
        } finally {
            installingCount.decrementAndGet();
        }
    }

    @Override
    public boolean installStreamingAppLocal(String packageName, String assetFile, String originPath) {
        try {
            installingCount.incrementAndGet();
            return StreamingInstaller.install(packageName, assetFile, originPath);
        } finally {
            installingCount.decrementAndGet();
        }
    }

    @Override
    public boolean isInstalling() {
        return installingCount.get() > 0;
    }

    /**
     * Skips a null task, null info, and a null or blank name, so for example "  " is never added;
     * a name that passes is stored untrimmed.
     */
    private void collectPackage(final PrepareTask task, final Set<String> set) {
        if (task == null) {
            return;
        }
        if (task.info == null) {
            return;
        }
        if (task.info.packageName == null) {
            return;
        }
        if (task.info.packageName.trim().length() == 0) {
            return;
        }
        set.add(task.info.packageName);
    }

    /**
     * Union of staged, pending and current package names; the set collapses duplicates across the
     * three.
     */
    public Set<String> getPackageNamesInQueue() {
        final Set<String> result = new HashSet<String>();
        for (PrepareTask task : pendingTasks) {
            collectPackage(task, result);
        }
        for (PrepareTask task : newTasks) {
            collectPackage(task, result);
        }
        collectPackage(currentTask, result);

        return result;
    }

    /**
     * The installed packages and those in the queue: what InstallCleaner keeps.
     */
    public Set<String> getPackageNames() {
        // The set is new, so adding the registry's keys leaves both the queue and the registry
        // unchanged.
        Set<String> names = getPackageNamesInQueue();
        names.addAll(PackageSettingsRegistry.packages.keySet());
        return names;
    }

    /**
     * Forgets a package: its shared progress and its queued tasks.
     */
    public void removePackage(String packageName) {
        removeProgress(packageName);
        removeTaskFor(packageName);
    }

    @Override
    public void prepareApp(final AppInfo info, final IProgressHandler handler, final int priority, final boolean unique) {
        // The work runs on AsyncTaskRunner, so the call returns before the task is even built.
        AsyncTaskRunner.execute(() -> {
            String logTag = "AppService" + ((info != null) ? " " + info.getAppName() : "");
            // beginPrepare runs for every request, including ones rejected as null just below.
            AppInstaller.INSTANCE.beginPrepare();

            AppLog.log(logTag, "=====================prepareApp========================");
            if ((info == null) || (info.packageName == null)) {
                AppLog.log(logTag, "prepareApp=========>check null");
                AppLog.log(logTag, "=====================prepareApp========================");
                return;
            }

            AppLog.log(logTag, "prepareApp=========>new task: " + info.getAppName());
            // The constructor may finish the request at once: for an installed package it calls
            // onComplete(true) and sets completed, and nothing is queued.
            final PrepareTask task = new PrepareTask(info, handler, priority, unique);
            if (task.completed) {
                AppLog.log(logTag, "prepareApp=========>task already completed: " + info.getAppName());
                AppLog.log(logTag, "=====================prepareApp========================");
                return;
            }

            AppLog.log(logTag, "prepareApp=========>add task: " + info.getAppName());
            // The task is always staged first. Every branch below either merges it into
            // pendingTasks or leaves it in newTasks for the running worker's next merge.
            addNewTask(task);

            // While a plugin is in the foreground and background downloads are off, the task is
            // merged but no worker is started; resumeAllPrepare can start one later.
            if (ActivityService.get().isAnyPluginForeground() && !backgroundEnabled) {
                AppLog.log(logTag, "prepareApp=========>not enable background download" + info.getAppName());
                mergeNewTasks();
                AppLog.log(logTag, "=====================prepareApp========================");
                return;
            }

            synchronized (lock) {
                // Only one DownloadTask runs at a time, on a single-thread executor. downloadTask
                // is reset to null, under this lock, when the worker finds the queue empty, so a
                // worker that saw no task is never taken for a running one.
                if (downloadTask == null) {
                    AppLog.log(logTag, "prepareApp=========>running task is null and start: " + info.getAppName());
                    mergeNewTasks();
                    downloadTask = new DownloadTask();
                    executor.execute(downloadTask);
                    AppLog.log(logTag, "=====================prepareApp========================");
                    return;
                }

                AppLog.log(logTag, "prepareApp=========>insert and continue running task: " + info.getAppName());

                // A worker that has not polled yet will soon, so merging is enough.
                if (currentTask == null) {
                    AppLog.log(logTag, "prepareApp=========>current task is null so flash task");
                    mergeNewTasks();
                    AppLog.log(logTag, "=====================prepareApp========================");
                    return;
                }

                // Same package as the running task. With equal priority, the new handler joins the
                // running listener and the staged duplicate is dropped. With a different priority
                // the running task is interrupted, and the staged request stays in newTasks for
                // the worker's next merge.
                if (currentTask.info.packageName.equals(task.info.packageName)) {
                    AppLog.log(logTag, "prepareApp=========>current task is inserting task");
                    if (currentTask.priority == task.priority) {
                        if (currentTask.progress != null && handler != null) {
                            if (unique) {
                                AppLog.log(logTag, "prepareApp=========>addUniqueHandler");
                                currentTask.progress.addUniqueHandler(handler);
                            } else {
                                AppLog.log(logTag, "prepareApp=========>addHandler");
                                currentTask.progress.addHandler(handler);
                            }
                            AppLog.log(logTag, "prepareApp=========>end adding handler");
                        }
                        AppLog.log(logTag, "prepareApp=========>remove task");
                        // removeTaskFor drops the first task for this package from both lists, so
                        // a pending copy goes along with the staged one.
                        removeTaskFor(currentTask.info.packageName);
                        AppLog.log(logTag, "prepareApp=========>end remove task");
                    } else {
                        if (currentTask.progress != null) {
                            AppLog.log(logTag, "prepareApp=========>current task interrupt");
                            currentTask.progress.interrupt();
                        }
                    }
                    AppLog.log(logTag, "=====================prepareApp========================");
                    return;
                }

                // Smaller values win. For example, running priority 3 and new priority 1: the
                // running task is interrupted, and the worker stages its re-queued copy at index 0
                // of newTasks. The merge then places the new task before it, so the new task runs
                // next. On a tie the new task also goes first.
                if (task.priority <= currentTask.priority) {
                    AppLog.log(logTag, "prepareApp=========>current task is interrupting");
                    if (currentTask.progress != null) currentTask.progress.interrupt();
                } else {
                    // A larger value only waits its turn, so the running task carries on.
                    mergeNewTasks();
                }

            }

            AppLog.log(logTag, "=====================prepareApp========================");
        });
    }

    @Override
    public void prepareAppFromAssets(String packageName, String assetFile, boolean streaming, IProgressHandler handler) {
        // Uses a fresh listener rather than progressMap, so this install never shares progress
        // with a queued task for the same package.
        AsyncTaskRunner.execute(() -> {
            try {
                installingCount.incrementAndGet();

                final NoOpListener progress = new NoOpListener();
                progress.addHandler(handler);
                final LocalAssetsInstallTask task = new LocalAssetsInstallTask(packageName, assetFile, streaming, progress);
                // The cache is cleaned only after a full success. An exception skips setSuccess
                // entirely, while the finally still restores the counter.
                if (Result.isSuccess(task.install()) && task.generateVPackage()) {
                    task.cleanCache();
                    progress.setSuccess(true);
                } else {
                    progress.setSuccess(false);
                }
            } finally {
                installingCount.decrementAndGet();
            }
        });
    }

    private boolean isInstalled(final String pkgName) {
        return MAppManagerService.get().isAppInstalled(pkgName);
    }

    /**
     * Returns null for an installed package and drops any stale entry for it; PrepareTask treats
     * null as already done. An interrupted listener is replaced, so a new request does not start
     * out interrupted; otherwise later requests share the existing listener.
     */
    private NoOpListener getOrCreateProgress(final String packageName) {
        synchronized (progressMap) {
            if (isInstalled(packageName)) {
                progressMap.remove(packageName);
                return null;
            }
            if (progressMap.containsKey(packageName)) {
                final NoOpListener listener = progressMap.get(packageName);
                if (!listener.isInterrupt()) {
                    return listener;
                } else {
                    progressMap.remove(packageName);
                }
            }
            final NoOpListener listener = new NoOpListener();
            progressMap.put(packageName, listener);
            return listener;
        }
    }

    public void removeProgress(final String packageName) {
        synchronized (progressMap) {
            progressMap.remove(packageName);
        }
    }

    @Override
    public void pretendToStopPrepareApp(final AppInfo info) {
        synchronized (lock) {
            if (downloadTask != null && currentTask != null && currentTask.info.packageName.equals(info.packageName)) {
                if (currentTask.progress != null) {
                    //prevent to attach handler when pause
                    currentTask.attachHandler = false;
                    currentTask.progress.interrupt();
                }
            }
        }
    }

    @Override
    public void removePrepareApp(final AppInfo info) {
        synchronized (lock) {
            if (downloadTask != null && currentTask != null && currentTask.info.packageName.equals(info.packageName)) {
                if (currentTask.priority != Priority.Download.STREAMING_APK_FILL && currentTask.progress != null) {
                    setRemoveRequested(true);
                    currentTask.progress.interrupt();
                }
            }
            if (hasTaskFor(info.packageName)) {
                removeProgress(info.packageName);
                removeTaskFor(info.packageName);
            }
        }
    }

    @Override
    public void resumeAllPrepare() {
        synchronized (lock) {
            if (downloadTask == null && (pendingTasks.size() > 0 || newTasks.size() > 0)) {
                mergeNewTasks();
                downloadTask = new DownloadTask();
                executor.execute(downloadTask);
            }
        }
    }

    @Override
    public void setPrepareAppBackEnable(final boolean backgroundEnabled) {
        synchronized (lock) {
            this.backgroundEnabled = backgroundEnabled;
            if (this.backgroundEnabled) {
                if (downloadTask != null && currentTask != null) {
                    setWaitingForApp(true);
                    if (currentTask.progress != null) currentTask.progress.interrupt();
                }
            } else {
                stopAllPrepare();
            }
        }
    }

    @Override
    public void stopAllPrepare() {
        synchronized (lock) {
            if (downloadTask != null) {
                // Set only with an interrupt to act on, so no stale flag ends a later task.
                if (currentTask != null && currentTask.progress != null) {
                    setStopAll(true);
                    currentTask.progress.interrupt();
                }
            }
        }
    }

    @Override
    public void stopPrepareApp(final AppInfo info) {
        synchronized (lock) {
            if (downloadTask != null && currentTask != null && currentTask.info.packageName.equals(info.packageName)) {
                if (currentTask.progress != null) {
                    setRemoveRequested(true);
                    //prevent to attach handler when stop
                    currentTask.attachHandler = false;
                    currentTask.progress.interrupt();
                }
            }
        }
    }

    /**
     * These accessors take lock themselves, so worker code can call them without holding it and
     * control calls can call them while holding it.
     */
    private void setStopAll(final boolean stopAll) {
        synchronized (lock) {
            this.stopAll = stopAll;
        }
    }

    private boolean isStopAll() {
        synchronized (lock) {
            return stopAll;
        }
    }

    private void setWaitingForApp(final boolean waitingForApp) {
        synchronized (lock) {
            this.waitingForApp = waitingForApp;
        }
    }

    private boolean isWaitingForApp() {
        synchronized (lock) {
            return waitingForApp;
        }
    }

    private void setRemoveRequested(final boolean removeRequested) {
        synchronized (lock) {
            this.removeRequested = removeRequested;
        }
    }

    private boolean isRemoveRequested() {
        synchronized (lock) {
            return removeRequested;
        }
    }

    /**
     * Recursive: each call spends one retry before installing. The worker passes 4, so a run of
     * fast failures installs with times at 3, 2, 1 and 0, and the fifth call returns
     * SOMETHING_WRONG.
     */
    private Result retryPreApp(final AppInfo info, final NoOpListener progress, Result result, int times) {
        // The timer starts at the beginning of this call, so 'slow' below measures this call's own
        // attempt.
        final ElapsedTimer timer = new ElapsedTimer();
        timer.start();
        if (result == null) {
            result = new Result("AppService");
        }
        // The retry budget is checked before the previous result, so once it is spent the failure
        // flag is added on top of the last result.
        if (--times < 0) {
            return result.add(Result.SOMETHING_WRONG, "retry so much and finally failed!");
        }
        // A connection error only updates the listener's status and still goes on to retry; a
        // first call has a fresh result, so none of these checks fire.
        if (result.is(Result.CONNECTION_EXCEPTION)) {
            progress.setStatus(ErrorMessages.NETWORK_ERROR);
        }
        if (result.is(Result.BROKEN_APK_FILE)) {
            return result;
        }
        if (result.is(Result.INTERRUPTED)) {
            return result;
        }

        try {
            // The same Result object is cleared and reused, so flags from the previous attempt do
            // not leak into this one.
            result.reset();
            final Result rs = AppInstaller.INSTANCE.install(info, progress, result);
            if (rs == null) {
                result.add(Result.SOMETHING_WRONG, "preAppImpl finally get result null");
            } else {
                result = rs;
            }
            // An interrupt, whether seen in the result or on the listener, is thrown and caught
            // below, so it ends the recursion with an INTERRUPTED result.
            if (result.is(Result.INTERRUPTED) || progress.isInterrupt()) {
                throw new InterruptedException("AppService");
            }
            // Returned without retrying and without touching the listener.
            if (result.is(Result.PACKAGE_CACHE_NOT_READY)) {
                return result;
            }
            if (result.is(Result.SUCCESS)) {
                PostInstall.notifyInstalled(info.packageName);
                progress.setResult(result);
                AppLog.log("Result", result.description());
                return result;
            }
            // a slow attempt does not use up a retry
            if (timer.hasElapsed(60 * 1000L)) {
                // For example, an attempt that took 70 seconds arrives with times at 2 and
                // recurses with 3 again, so the next call retries at 2.
                times++;
            }
            return retryPreApp(info, progress, result, times);
        } catch (Throwable t) {
            ThrowableExtension.printStackTrace(t);
            try {
                if (t instanceof InterruptedException) {
                    progress.setResult(result.add(Result.INTERRUPTED, "interrupt"));
                    return result;
                }

                // Any other throwable is recorded on the listener with the EXCEPTION flag and
                // retried under the same budget and slow-attempt rule.
                progress.setResult(result.add(Result.EXCEPTION, "preApp error:", t));
                if (timer.hasElapsed(60 * 1000L)) {
                    times++;
                }
                return retryPreApp(info, progress, result, times);
            } catch (Throwable e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return result;
    }

    private void addNewTask(PrepareTask newTask) {
        synchronized (lock) {
            newTasks.add(newTask);
        }
    }

    /**
     * Index 0 makes the merge handle this task before earlier staged ones; a later staged task for
     * the same package then replaces it in pendingTasks.
     */
    private void addTaskFirst(PrepareTask newTask) {
        synchronized (lock) {
            newTasks.add(0, newTask);
        }
    }

    /**
     * Each staged task first evicts the pending task for its package. It is then inserted before
     * the first pending task whose priority value is at least its own, or appended. For example,
     * pending [1, 3, 3] plus a new 3 gives [1, 3new, 3, 3], and a new 5 is appended.
     */
    private void mergeNewTasks() {
        synchronized (lock) {
            for (int i = 0; i < newTasks.size(); ++i) {
                PrepareTask newTask = newTasks.get(i);
                for (PrepareTask task : pendingTasks) {
                    if (task.info.packageName.equals(newTask.info.packageName)) {
                        // The break right after the removal ends the for-each loop before its
                        // iterator can fail on the changed list.
                        pendingTasks.remove(task);
                        break;
                    }
                }
                if (pendingTasks.size() > 0) {
                    boolean inserted = false;
                    for (int j = 0; j < pendingTasks.size(); ++j) {
                        if (newTask.priority <= pendingTasks.get(j).priority) {
                            pendingTasks.add(j, newTask);
                            inserted = true;
                            break;
                        }
                    }
                    if (inserted) {
                        continue;
                    }
                }
                pendingTasks.add(newTask);
            }
            // Clearing after the loop means every staged task is merged exactly once.
            newTasks.clear();
        }
    }

    /**
     * Logs the queue, then takes its head, the smallest priority value; returns null when the
     * queue is empty.
     */
    private PrepareTask pollNextTask() {
        synchronized (lock) {
            AppLog.log("AppService", "=====================Task List========================");
            AppLog.log("AppService", "Current Task List Size: " + pendingTasks.size());
            for (int i = 0; i < pendingTasks.size(); ++i) {
                AppLog.log("AppService", "Current Task List[" + i + "]: " + pendingTasks.get(i).info.getAppName() + " ; priority: " + pendingTasks.get(i).priority);
            }
            AppLog.log("AppService", "=====================Task List========================");

            if (pendingTasks.size() > 0) {
                return pendingTasks.removeFirst();
            }
            return null;
        }
    }

    /**
     * Checks staged and pending tasks only; the running task does not count.
     */
    private boolean hasTaskFor(String packageName) {
        synchronized (lock) {
            for (PrepareTask task : pendingTasks) {
                if (task.info.packageName.equals(packageName)) {
                    return true;
                }
            }
            for (PrepareTask task : newTasks) {
                if (task.info.packageName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Removes at most one task from each list; LinkedList.remove uses PrepareTask.equals, which
     * matches on package name, so it removes the element just found.
     */
    private void removeTaskFor(String packageName) {
        synchronized (lock) {
            for (PrepareTask task : pendingTasks) {
                if (task.info.packageName.equals(packageName)) {
                    pendingTasks.remove(task);
                    break;
                }
            }
            for (PrepareTask task : newTasks) {
                if (task.info.packageName.equals(packageName)) {
                    newTasks.remove(task);
                    break;
                }
            }
        }
    }

    /**
     * Stages a MarkerTask unless one is already staged; it neither merges nor starts a worker.
     * When the worker reaches it, its STREAMING_APK_FILL priority makes the worker skip it without
     * installing.
     */
    public void ensureMarker() {
        synchronized (lock) {
            for (PrepareTask task : newTasks) {
                if (task instanceof MarkerTask) {
                    return;
                }
            }
        }
        addNewTask(new MarkerTask());
    }

    /**
     * One queued request. progress is the shared listener for its package; it stays null for
     * STREAMING_APK_FILL priority, and for an already installed package, where completed is set
     * instead.
     */
    public class PrepareTask {
        public AppInfo info;
        public IProgressHandler handler;
        public NoOpListener progress;
        public int priority;
        public boolean unique;
        public boolean attachHandler;
        public boolean completed = false;

        /**
         * Leaves every field at its default for MarkerTask, which fills them in init.
         */
        protected PrepareTask() {
        }

        public PrepareTask(AppInfo info, IProgressHandler handler, int priority, boolean unique) {
            this(info, handler, priority, unique, true);
        }

        public PrepareTask(AppInfo info, IProgressHandler handler, int priority, boolean unique, boolean attachHandler) {
            this.info = info;
            this.handler = handler;
            this.unique = unique;
            this.priority = priority;
            this.attachHandler = attachHandler;
            // STREAMING_APK_FILL tasks take no listener, and their handler is never attached.
            if (this.priority != Priority.Download.STREAMING_APK_FILL) {
                this.progress = getOrCreateProgress(info.packageName);
                if (this.progress == null) {
                    // already installed
                    try {
                        // The catch keeps a throwing callback from stopping construction, and
                        // completed is still set.
                        handler.onComplete(true);
                    } catch(Throwable t) {
                        ThrowableExtension.printStackTrace(t);
                    }
                    completed = true;
                    return;
                }
                // A re-queued task created with attachHandler false shares the listener without
                // adding its handler again.
                if (handler != null && attachHandler) {
                    if (unique) {
                        this.progress.addUniqueHandler(handler);
                    } else {
                        this.progress.addHandler(handler);
                    }
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof PrepareTask) {
                return info.packageName.equals(((PrepareTask) o).info.packageName);
            }
            return super.equals(o);
        }
    }

    /**
     * Placeholder task with STREAMING_APK_FILL priority, which the worker passes over without
     * installing. init gives it the shared placeholder info and ProgressHolder's listener and
     * handler, and resets that shared listener.
     */
    class MarkerTask extends PrepareTask {
        MarkerTask() {
            super();
            init();
        }

        void init() {
            this.info = placeholderInfo;
            this.progress = ProgressHolder.NO_OP_LISTENER;
            this.handler = ProgressHolder.BRIDGED_PROGRESS;
            this.unique = false;
            this.priority = Priority.Download.STREAMING_APK_FILL;
            this.progress.reset();
            this.attachHandler = false;
            this.completed = false;
        }
    }

    public class DownloadTask implements Runnable {
        /**
         * Sets the listener's result and reports the outcome to PerformanceService. A failure sets
         * status CANCELLED when interrupted and UNKNOWN_ERROR otherwise. The returned flag feeds
         * setSuccess in run.
         */
        private boolean finishTask(final Result finalResult) {
            currentTask.progress.setResult(finalResult);
            boolean success = finalResult.is(Result.SUCCESS);
            if (success) {
                PerformanceService.get().actionEnd("InstallPerformance|INSTALL");
            } else {
                PerformanceService.get().actionError("InstallPerformance|INSTALL", new Throwable(finalResult.description()));
                if (finalResult.is(Result.INTERRUPTED)) {
                    currentTask.progress.setStatus(ErrorMessages.CANCELLED);
                } else {
                    currentTask.progress.setStatus(ErrorMessages.UNKNOWN_ERROR);
                }
            }
            return success;
        }

        /**
         * Merging and polling in one hold of the lock means a prepareApp that takes the lock sees
         * either a worker with a fresh currentTask or a null downloadTask. Returns true when there
         * is no more work.
         */
        private boolean takeNextTask() {
            synchronized (lock) {
                // A task asked for while the last one was ending waits in newTasks: its interrupt
                // came too late to re-queue anything.
                mergeNewTasks();
                currentTask = pollNextTask();
                if (currentTask == null) {
                    // The worker ends: prepareApp and resumeAllPrepare, under this lock, start a
                    // new one for whatever they queue from now on.
                    downloadTask = null;
                }
                return currentTask == null;
            }
        }

        @Override
        public void run() {
            try {
                // work through the queue until it is empty or stopped
                while (!takeNextTask()) {
                    // The task is put back as a new PrepareTask, reusing the live listener for its
                    // package and keeping attachHandler, and the worker exits. prepareApp or
                    // resumeAllPrepare must start it again later.
                    if (ActivityService.get().isAnyPluginForeground() && !backgroundEnabled) {
                        // The re-created task reuses the package's current listener through
                        // getOrCreateProgress, and the merge puts it back in priority order.
                        addNewTask(new PrepareTask(currentTask.info, currentTask.handler, currentTask.priority, currentTask.unique, currentTask.attachHandler));
                        mergeNewTasks();
                        AppLog.log("AppService", "Download not enable background break task: " + currentTask.info.getAppName() + " ; priority: " + currentTask.priority);
                        return;
                    }

                    AppLog.log("AppService", "Download start task: " + currentTask.info.getAppName() + " ; priority: " + currentTask.priority);
                    // STREAMING_APK_FILL tasks, markers included, are passed over with no install
                    // and no listener update.
                    if (currentTask.priority == Priority.Download.STREAMING_APK_FILL) {
                        AppLog.log("AppService", "Download finish task:", currentTask.info.getAppName(), "priority:", currentTask.priority);
                        continue;
                    }

                    final Result result = new Result("AppService");
                    Result finalResult = null;
                    String pkgName = currentTask.info.packageName;
                    try {
                        PerformanceService.get().actionBegin("InstallPerformance|INSTALL");
                        // Counted here, so isInstalling is also true while the worker installs.
                        installingCount.incrementAndGet();
                        // Four retries, as traced in retryPreApp; the package name was captured
                        // above for use after the run.
                        finalResult = retryPreApp(currentTask.info, currentTask.progress, result, 4);
                    } catch (Throwable t) {
                        ThrowableExtension.printStackTrace(t);
                        finalResult = result.add(Result.EXCEPTION, t, "exception");
                        AppLog.log("AppService", "Download task:", currentTask.info.getAppName(), "finalResult exception:", t);
                    } finally {
                        installingCount.decrementAndGet();
                    }
                    if (finalResult == null) {
                        finalResult = result.add(Result.SOMETHING_WRONG, "get preApp result is null");
                    }
                    // finishPrepare runs before the listener learns the outcome.
                    AppInstaller.INSTANCE.finishPrepare(pkgName, finalResult);

                    try {
                        // If reporting fails, setSuccess(false) in the catch still gives the
                        // listener an outcome.
                        currentTask.progress.setSuccess(finishTask(finalResult));
                    } catch (Throwable t) {
                        ThrowableExtension.printStackTrace(t);
                        try {
                            currentTask.progress.setSuccess(false);
                        } catch (Throwable e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }

                    try {
                        // This comes after finishTask, so FILE_CORRUPTED replaces the
                        // UNKNOWN_ERROR status set there.
                        if (finalResult.is(Result.BROKEN_APK_FILE)) {
                            AppLog.warn("AppService", "broken apk");
                            currentTask.progress.setStatus(ErrorMessages.FILE_CORRUPTED);
                        }
                    } catch (Throwable t) {
                        ThrowableExtension.printStackTrace(t);
                    }

                    try {
                        // Likewise replaces the status with NETWORK_ERROR, and broadcasts
                        // ON_NET_ERROR with no payload.
                        if (finalResult.is(Result.CONNECTION_EXCEPTION)) {
                            AppLog.warn("AppService", "connect error");
                            currentTask.progress.setStatus(ErrorMessages.NETWORK_ERROR);
                            XEventBroadcaster.broadcast("ON_NET_ERROR", null);
                        }
                    } catch (Throwable t) {
                        ThrowableExtension.printStackTrace(t);
                    }

                    try {
                        synchronized (progressMap) {
                            // Dropped after every outcome, so the next request for the package
                            // builds a fresh listener.
                            progressMap.remove(pkgName);
                        }
                        if (finalResult.is(Result.INTERRUPTED)) {
                            AppLog.log("AppService", "Download interrupt task: " + currentTask.info.getAppName() + " ; priority: " + currentTask.priority);
                            // The task is re-queued only when no remove or stop asked for it; the
                            // flag is then cleared, so it applies to this one interrupt.
                            if (!isRemoveRequested()) {
                                addTaskFirst(new PrepareTask(currentTask.info, currentTask.handler, currentTask.priority, currentTask.unique, currentTask.attachHandler));
                            }
                            setRemoveRequested(false);
                            mergeNewTasks();

                            // After an interrupt stopAll makes the worker exit, and the finally
                            // then clears downloadTask and currentTask.
                            if (isStopAll()) {
                                setStopAll(false);
                                AppLog.log("AppService", "Download finish task: " + currentTask.info.getAppName() + " ; priority: " + currentTask.priority);
                                return;
                            } else {
                                if (isWaitingForApp()) {
                                    setWaitingForApp(false);
                                    AppLog.log("AppService", "Download interrupt task: " + currentTask.info.getAppName() + " ; wait app start");
                                    int count = 0;
                                    // Polls once a second, for at most 10 checks or about ten
                                    // seconds. The loop then goes on to the next task whether or
                                    // not a plugin came to the foreground.
                                    while (!ActivityService.get().isAnyPluginForeground() && count < 10) {
                                        SystemClock.sleep(1000L);
                                        ++count;
                                    }
                                    AppLog.log("AppService", "Download interrupt task: " + currentTask.info.getAppName() + " ; app started in " + count + " seconds and contine");
                                }
                            }
                        }
                    } catch (Throwable t) {
                        ThrowableExtension.printStackTrace(t);
                        AppLog.log("AppService", "Download task: " + currentTask.info.getAppName() + " ; interrupt exception: " + t.toString());
                    }
                    AppLog.log("AppService", "Download finish task: " + currentTask.info.getAppName() + " ; priority: " + currentTask.priority);
                }
            } finally {
                // Runs on every exit, including an exception, so a new worker can start and no
                // stale currentTask is left visible. A worker already started after an empty
                // poll keeps its place.
                synchronized (lock) {
                    if (downloadTask == this) {
                        downloadTask = null;
                    }
                    // With currentTask null, the stop, pause and remove calls do nothing until a
                    // worker polls a new task.
                    currentTask = null;
                }
            }
        }
    }

}
