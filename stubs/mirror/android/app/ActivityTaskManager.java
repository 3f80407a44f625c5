// Stand-in for the virtual-app runtime's mirror of the hidden android.app.ActivityTaskManager, bound with the project's mirror kit.
package mirror.android.app;

import com.tencent.ados.Reflector;
import com.tencent.ados.StaticFieldRef;

public class ActivityTaskManager {
    public static Class<?> TYPE = Reflector.load(ActivityTaskManager.class, "android.app.ActivityTaskManager");

    public static StaticFieldRef<Object> IActivityTaskManagerSingleton;
}
