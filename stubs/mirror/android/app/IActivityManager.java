// Stand-in for the virtual-app runtime's mirror of the hidden android.app.IActivityManager, bound with the project's mirror kit.
package mirror.android.app;

import com.tencent.ados.InstanceMethodRef;
import com.tencent.ados.Reflector;

public class IActivityManager {
    public static Class<?> TYPE = Reflector.load(IActivityManager.class, "android.app.IActivityManager");

    public static InstanceMethodRef<Integer> startActivity;
}
