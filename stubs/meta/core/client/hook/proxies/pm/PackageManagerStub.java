// Stand-in for the virtual-app runtime's package-manager hook: this process's IPackageManager (ActivityThread.sPackageManager) behind a BinderHook.
package meta.core.client.hook.proxies.pm;

import android.content.pm.IPackageManager;

import meta.core.client.hook.base.BinderHook;
import mirror.android.app.ActivityThread;

public class PackageManagerStub {
    private static BinderHook hook;

    /**
     * The hook, made from the process's package manager at the first call and put in its place.
     */
    public static synchronized BinderHook get() {
        if (hook == null) {
            hook = new BinderHook(IPackageManager.class, ActivityThread.getPackageManager.call());
        }
        ActivityThread.sPackageManager.set(hook.getProxy());
        return hook;
    }
}
