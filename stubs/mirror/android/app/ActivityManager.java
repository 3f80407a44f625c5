// Stand-in for the virtual-app runtime's mirror of android.app.ActivityManager's hidden members, bound with the project's mirror kit.
package mirror.android.app;

import com.tencent.ados.Reflector;
import com.tencent.ados.StaticFieldRef;

public class ActivityManager {
    public static Class<?> TYPE = Reflector.load(ActivityManager.class, "android.app.ActivityManager");

    public static StaticFieldRef<Object> IActivityManagerSingleton;
}
