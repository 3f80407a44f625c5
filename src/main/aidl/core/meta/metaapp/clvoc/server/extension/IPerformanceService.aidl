package core.meta.metaapp.clvoc.server.extension;

/**
 * The performance timeline of an app run: begin, node, end and failure lines under a key.
 */
interface IPerformanceService {
    void actionBegin(String key);
    void actionEnd(String key);
    void actionFailed(String key, String message);
    void actionNode(String key);
    void appStartOver();
    void startApp(String packageName);
}
