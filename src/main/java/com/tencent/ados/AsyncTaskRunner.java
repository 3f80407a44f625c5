package com.tencent.ados;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the caller's thread on one shared pool; what the work throws is logged.
 */
public class AsyncTaskRunner {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    public static void execute(Task task) {
        POOL.execute(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                AppLog.e("AsyncTaskRunner", e);
            }
        });
    }
}
