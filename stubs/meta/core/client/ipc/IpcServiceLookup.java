// Stand-in for the virtual-app runtime's service lookup: the binders that the start publishes, by interface name.
package meta.core.client.ipc;

import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IpcServiceLookup {
    private static final Map<String, IBinder> SERVICES = new ConcurrentHashMap<>();

    public static void addService(String name, IBinder service) {
        SERVICES.put(name, service);
    }

    public static IBinder getService(String name) {
        return SERVICES.get(name);
    }
}
