// Stand-in for the virtual-app runtime's per-process app client: the app this one process runs is the host's own.
package meta.core.client;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import meta.core.client.core.ClientCore;

public class ClientDelegate {
    private static final ClientDelegate INSTANCE = new ClientDelegate();

    public static ClientDelegate get() {
        return INSTANCE;
    }

    /**
     * Null until the core has started with an Application.
     */
    public Application getApplication() {
        Context context = ClientCore.get().getContext();
        return context instanceof Application ? (Application) context : null;
    }

    /**
     * Guest code runs in the host's loader here.
     */
    public ClassLoader getClassLoader(ApplicationInfo info) {
        return ClientDelegate.class.getClassLoader();
    }
}
