package com.tencent.ados;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs work off the caller's thread on one shared pool. A task's whole contract is kept: what
 * run() throws goes to onError() of an ErrorHandlingTask, and over() of an OverableTask follows
 * run() however it ended; anything else thrown is logged.
 */
public class AsyncTaskRunner {
    /**
     * A cached pool makes threads as needed, so tasks never wait behind one another.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    /**
     * This one thread only waits out delays; the work itself is handed to POOL.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor();

    public static void execute(Task task) {
        POOL.execute(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                if (task instanceof Task.ErrorHandlingTask) {
                    // onError is guarded too: its own throw is logged and does not keep over()
                    // from running.
                    runLogged(() -> ((Task.ErrorHandlingTask) task).onError(e));
                } else {
                    AppLog.e("AsyncTaskRunner", e);
                }
            } finally {
                // In finally, so over() follows a normal end and a throw alike.
                if (task instanceof Task.OverableTask) {
                    runLogged(((Task.OverableTask) task)::over);
                }
            }
        });
    }

    private static void runLogged(Task task) {
        try {
            task.run();
        } catch (Throwable e) {
            AppLog.e("AsyncTaskRunner", e);
        }
    }

    /**
     * Runs the callback once on the main thread after the delay, handing it the delay and the
     * grace it was given, in seconds.
     */
    public static void schedule(long delay, TimeUnit delayUnit, long grace, TimeUnit graceUnit, ProgressCallback callback) {
        // Seconds are truncated: a delay of 1500 ms is handed over as 1.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> callback.on(delayUnit.toSeconds(delay), graceUnit.toSeconds(grace)), delayUnit.toMillis(delay));
    }

    public static void runDelayed(long delay, TimeUnit unit, Task task) {
        TIMER.schedule(() -> execute(task), delay, unit);
    }
}
