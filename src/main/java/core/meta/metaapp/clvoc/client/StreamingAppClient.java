package core.meta.metaapp.clvoc.client;

import android.content.Context;

import meta.core.client.core.ClientCore;

/**
 * The host as a guest's hook sees it.
 */
public class StreamingAppClient {
    /**
     * Made with the class. It keeps no state and asks ClientCore on every call.
     */
    private static final StreamingAppClient INSTANCE = new StreamingAppClient();

    public static StreamingAppClient get() {
        return INSTANCE;
    }

    public String getHostPkg() {
        return ClientCore.get().getHostPkg();
    }

    public Context getHostContext() {
        return ClientCore.get().getContext();
    }
}
