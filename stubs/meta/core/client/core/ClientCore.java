package meta.core.client.core;

import android.content.Context;

import mirror.android.app.ActivityThread;

/**
 * Stand-in for the virtual-app runtime's core: one process that is host, server and app process
 * at once, answering from the host's Context and the system's services.
 */
public class ClientCore {
    private static final ClientCore INSTANCE = new ClientCore();
    private Context context;

    public static ClientCore get() {
        return INSTANCE;
    }

    public void startup(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getHostPkg() {
        return context.getPackageName();
    }

    /**
     * This process's ActivityThread.
     */
    public static Object mainThread() {
        return ActivityThread.currentActivityThread.call();
    }
}
