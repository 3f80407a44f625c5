package core.meta.metaapp.clvoc.client;

/**
 * Client side of the performance log.
 */
public class AppPerformanceLog {
    private static final AppPerformanceLog INSTANCE = new AppPerformanceLog();

    public static AppPerformanceLog get() {
        return INSTANCE;
    }

    /**
     * One line for a failure: the throwable and the frame it was thrown from.
     */
    public static String throwableToPerformanceString(Throwable t) {
        StackTraceElement[] trace = t.getStackTrace();
        // With no frames there is nothing to point at, so only the throwable's own text is kept.
        return trace.length == 0 ? String.valueOf(t) : t + " at " + trace[0];
    }
}
