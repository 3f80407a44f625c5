// Stand-in for the virtual-app runtime's lifecycle dispatch: hands guest application and activity events to the registered callbacks.
package meta.core.client;

import android.app.Activity;
import android.app.Application;

import com.tencent.ados.LifecycleCallback;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class LifecycleDispatch {
    private static final Set<LifecycleCallback> CALLBACKS = new CopyOnWriteArraySet<>();

    public static void register(LifecycleCallback callback) {
        CALLBACKS.add(callback);
    }

    /**
     * A guest application's creation, at stage LifecycleStatus.BEFORE or AFTER its onCreate.
     */
    public static void applicationCreate(String packageName, String processName, Application app, int stage) {
        for (LifecycleCallback callback : CALLBACKS) {
            callback.onApplicationCreateV2(packageName, processName, app, stage);
        }
    }

    /**
     * An event of a guest activity, a LifecycleStatus such as RESUME.
     */
    public static void activity(Activity activity, int stage) {
        for (LifecycleCallback callback : CALLBACKS) {
            callback.onActivity(activity, stage);
        }
    }
}
