/*
 * Measures wall-clock spans since start and since the last lap. Call start first, or both marks
 * are 0 and spans equal epoch time.
 */
package core.meta.metaapp.common.utils;

import java.util.Locale;

public class ElapsedTimer {
    private long startTime;
    private long lastTime;

    /**
     * Below 5 s in ms, 5 min in seconds, 2 h in minutes, else hours: 90000 gives "90.00 sec".
     */
    private String formatDuration(long millis) {
        if (millis < 5000) return String.format("%s ms", millis);
        if (millis < 300000L) return String.format(Locale.ENGLISH, "%.2f sec", millis / 1000.0);
        if (millis < 7200000L) return String.format(Locale.ENGLISH, "%.2f min", millis / 60000.0);
        return String.format(Locale.ENGLISH, "%.2f hour", millis / 3600000.0);
    }

    /**
     * This also advances the lap mark, so logging the timer resets dt.
     */
    @Override
    public String toString() {
        return lap();
    }

    public String lap() {
        long now = AndroidUtils.now();
        String str = String.format("[t : %s | dt : %s]",
                formatDuration(now - startTime),
                formatDuration(now - lastTime));
        lastTime = now;
        return str;
    }

    public boolean hasElapsed(long millis) {
        return AndroidUtils.now() - startTime > millis;
    }

    public ElapsedTimer start() {
        startTime = lastTime = System.currentTimeMillis();
        return this;
    }
}
