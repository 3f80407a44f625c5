// Stand-in for the virtual-app runtime's mirror of the hidden android.app.IApplicationThread, bound with the project's mirror kit.
package mirror.android.app;

import com.tencent.ados.Reflector;

public class IApplicationThread {
    public static Class<?> TYPE = Reflector.load(IApplicationThread.class, "android.app.IApplicationThread");
}
