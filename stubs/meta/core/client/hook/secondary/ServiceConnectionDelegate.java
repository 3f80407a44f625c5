// Stand-in for the virtual-app runtime's service-connection delegate: the framework connects it in place of a guest's connection, and it hands each connection on under the component the guest bound.
package meta.core.client.hook.secondary;

import android.app.IServiceConnection;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceConnectionDelegate extends IServiceConnection.Stub {
    private static final Map<IBinder, ServiceConnectionDelegate> DELEGATES = new ConcurrentHashMap<>();
    private final IServiceConnection connection;
    private final ComponentName component;

    private ServiceConnectionDelegate(IServiceConnection connection, ComponentName component) {
        this.connection = connection;
        this.component = component;
    }

    /**
     * One delegate for each of the guest's connections.
     */
    public static ServiceConnectionDelegate getOrCreateDelegate(IServiceConnection connection, ComponentName component) {
        ServiceConnectionDelegate delegate = DELEGATES.get(connection.asBinder());
        if (delegate == null) {
            delegate = new ServiceConnectionDelegate(connection, component);
            DELEGATES.put(connection.asBinder(), delegate);
        }
        return delegate;
    }

    @Override
    public void connected(ComponentName name, IBinder service, boolean dead) throws RemoteException {
        connection.connected(component, service, dead);
    }
}
