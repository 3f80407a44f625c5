/*
 * Writes timestamped performance markers to the app log, each tagged with the package name most
 * recently passed to startApp. Begin, end, node and failure markers share one line format. Every
 * overload that takes a Throwable funnels into recordFailure, which prints the stack trace and
 * then logs a failure marker whose message text comes from AppPerformanceLog.
 */
package core.meta.metaapp.clvoc.server.extension;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.tencent.ados.SingletonHolder;
import com.tencent.ados.AppLog;

import core.meta.metaapp.clvoc.client.AppPerformanceLog;

/**
 * 记录性能日志.
 */
public class PerformanceService extends IPerformanceService.Stub {

    /**
     * 实现单例模式.
     */
    protected static final SingletonHolder<PerformanceService> SINGLETON =
            new SingletonHolder<PerformanceService>() {
                @Override
                protected PerformanceService create() {
                    return new PerformanceService();
                }
            };

    /**
     * 获取单例.
     */
    public static PerformanceService getInstance() {
        return SINGLETON.get();
    }

    public static PerformanceService get() {
        return getInstance();
    }

    /**
     * Prefix of every marker; it stays "<not set>" until startApp runs. The singleton holds one
     * value, so a later startApp relabels all markers written after it.
     */
    private String appName = "<not set>";

    /**
     * A null message is dropped. Newlines become "-n-", so a multi-line message such as stack text
     * stays one log line: "a\nb" is written as "a-n-b".
     */
    private void writeLog(String log) {
        if (log == null) {
            return;
        }
        AppLog.log(log.replace("\n", "-n-"));
    }

    @Override
    public void actionBegin(String key) {
        // Example: after startApp("pkg.a"), actionBegin("X") at time 1000 writes
        // "pkg.a_shaheapp_log:X[begin]###1000".
        writeLog(appName + "_shaheapp_log:" + key + "[begin]###" + System.currentTimeMillis());
    }

    @Override
    public void actionEnd(String key) {
        writeLog(appName + "_shaheapp_log:" + key + "[end]###" + System.currentTimeMillis());
    }

    @Override
    public void actionFailed(String key, String message) {
        // The message takes the bracketed slot where the other markers put begin, end or node.
        writeLog(appName + "_shaheapp_log:" + key + "[" + message + "]###" + System.currentTimeMillis());
    }

    @Override
    public void actionNode(String key) {
        writeLog(appName + "_shaheapp_log:" + key + "[node]###" + System.currentTimeMillis());
    }

    @Override
    public void appStartOver() {
        // The closing marker carries neither a key nor a timestamp.
        writeLog(appName + "_shahe_log_over");
    }

    @Override
    public void startApp(String packageName) {
        this.appName = packageName;
    }

    public void recordFailure(String key, Throwable e) {
        ThrowableExtension.printStackTrace(e);
        actionFailed(key, AppPerformanceLog.throwableToPerformanceString(e));
    }

    public void reportPerformance(String key, Throwable e) {
        recordFailure(key, e);
    }

    public void actionError(String key, Throwable e) {
        recordFailure(key, e);
    }

    public void actionFailed(String key, Throwable e) {
        recordFailure(key, e);
    }
}
