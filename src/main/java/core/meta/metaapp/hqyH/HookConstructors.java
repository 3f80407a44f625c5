package core.meta.metaapp.hqyH;

import android.os.Process;

/**
 * Process-level steps of the core.
 */
public class HookConstructors {
    /**
     * Ends this process the way Android ends an app's process.
     */
    public static void exit() {
        // Nothing after this call can be relied on to run.
        Process.killProcess(Process.myPid());
    }
}
