/*
 * Keeps one shared holder that passes weakly referenced activities to an ActivityChecker. Each
 * getInstance call replaces the checker, so checkActivity uses whichever checker was passed last.
 */
package core.meta.metaapp.common.utils;

import android.app.Activity;

import com.tencent.ados.ActivityChecker;

import java.lang.ref.WeakReference;

public class ActivityHolder {
    private static ActivityHolder INSTANCE = new ActivityHolder();
    private ActivityChecker checker;

    private ActivityHolder() {
    }

    public static ActivityHolder getInstance(ActivityChecker checker) {
        if (INSTANCE == null) {
            INSTANCE = new ActivityHolder();
        }
        INSTANCE.checker = checker;
        return INSTANCE;
    }

    public void checkActivity(WeakReference<Activity> ref) {
        // A null reference is skipped, but a cleared reference still reaches the checker as null.
        if (ref != null)
            checker.check(ref.get());
    }

}
