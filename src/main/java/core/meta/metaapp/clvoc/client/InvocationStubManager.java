/*
 * Process-wide singleton that installs the host activity manager stub, and only in the main
 * process; init() may succeed once, and any later call throws IllegalStateException.
 */
package core.meta.metaapp.clvoc.client;

import core.meta.metaapp.clvoc.proxies.MetaHostActivityManagerStub;

public final class InvocationStubManager {

    private static InvocationStubManager INSTANCE = new InvocationStubManager();
    /**
     * Static, so it is shared by all callers, and it is set to true even in processes where
     * nothing was injected.
     */
    private static boolean injected;

    private InvocationStubManager() {
    }

    public static InvocationStubManager getInstance() {
        return INSTANCE;
    }

    private void injectHostActivityManager() throws Throwable {
        if (MetaCore.get().isMainProcess()) {
            new MetaHostActivityManagerStub().inject();
        }
    }

    public boolean isInjected() {
        return injected;
    }

    public void init() throws Throwable {
        if (isInjected()) {
            throw new IllegalStateException("MetaInvocationStubManager Has been initialized.");
        }

        // If inject() throws, injected stays false and init() may be called again.
        injectHostActivityManager();
        injected = true;
    }

}
