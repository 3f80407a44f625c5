package com.tencent.ados;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs work off the caller's thread on one shared pool; what the work throws is logged.
 */
public class AsyncTaskRunner {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor();

    public static void execute(Task task) {
        POOL.execute(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                AppLog.e("AsyncTaskRunner", e);
            }
        });
    }

    public static void runDelayed(long delay, TimeUnit unit, Task task) {
        TIMER.schedule(() -> execute(task), delay, unit);
    }
}
