package com.tencent.ados;

import android.app.Activity;

/**
 * Checks an activity handed over by ActivityHolder; the activity is null once it has been
 * collected.
 */
public interface ActivityChecker {
    /**
     * Implementations must accept null, since a collected activity arrives that way.
     */
    void check(Activity activity);
}
