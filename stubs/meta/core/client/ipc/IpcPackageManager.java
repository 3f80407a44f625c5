// Stand-in for the virtual-app runtime's client package manager: the base keeps the service it talks to.
package meta.core.client.ipc;

public class IpcPackageManager {
    protected Object mService;
}
