// Stand-in for the virtual-app runtime's binder-call wrapper: the interface is used as it is.
package meta.core.client.ipc;

import android.os.IInterface;

public class IpcBinderProxy {
    public static IInterface wrap(Class<?> serviceClass, IInterface service) {
        return service;
    }
}
