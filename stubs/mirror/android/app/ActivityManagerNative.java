// Stand-in for the virtual-app runtime's mirror of the hidden android.app.ActivityManagerNative, bound with the project's mirror kit.
package mirror.android.app;

import com.tencent.ados.Reflector;
import com.tencent.ados.StaticMethodRef;

public class ActivityManagerNative {
    public static Class<?> TYPE = Reflector.load(ActivityManagerNative.class, "android.app.ActivityManagerNative");

    public static StaticMethodRef<Object> getDefault;
}
