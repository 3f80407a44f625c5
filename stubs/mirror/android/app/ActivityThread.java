// Stand-in for the virtual-app runtime's mirror of the hidden android.app.ActivityThread, bound with the project's mirror kit.
package mirror.android.app;

import com.tencent.ados.InstanceMethodRef;
import com.tencent.ados.Reflector;
import com.tencent.ados.StaticFieldRef;
import com.tencent.ados.StaticMethodRef;

public class ActivityThread {
    public static Class<?> TYPE = Reflector.load(ActivityThread.class, "android.app.ActivityThread");

    public static StaticMethodRef<Object> getPackageManager;
    public static StaticFieldRef<Object> sPackageManager;
    public static StaticMethodRef<Object> currentActivityThread;
    public static InstanceMethodRef<Object> getApplicationThread;
}
