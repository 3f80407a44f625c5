// Stand-in for the virtual-app runtime's method hook: one binder method that a BinderHook hands to call while isEnable.
package meta.core.client.hook.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.Method;

import meta.core.client.core.ClientCore;

public abstract class MethodProxy {
    /**
     * Where a guest's start of the home screen goes.
     */
    public static class Config {
        /**
         * The host's own launch intent: a guest going home comes back to the host; null when the
         * host has none, and the home intent stays as it is.
         */
        public Intent redirect(Intent homeIntent) {
            return ClientCore.get().getUnHookPackageManager().getLaunchIntentForPackage(ClientCore.get().getHostPkg());
        }
    }

    /**
     * The name of the binder method this proxy takes.
     */
    public abstract String getMethodName();

    /**
     * The real call, unless a subclass decides otherwise.
     */
    public Object call(Object who, Method method, Object... args) throws Throwable {
        return method.invoke(who, args);
    }

    public boolean isEnable() {
        return true;
    }

    /**
     * The one process of this runtime is host, server and app process at once; the calls that
     * reach the hooks are the guests' own, so they are app-process calls.
     */
    protected boolean isAppProcess() {
        return true;
    }

    /**
     * None of them is a server-side call on behalf of an app, with the user id in its intent.
     */
    protected boolean isServerProcess() {
        return false;
    }

    protected String getHostPkg() {
        return ClientCore.get().getHostPkg();
    }

    protected Context getHostContext() {
        return ClientCore.get().getContext();
    }

    protected Config getConfig() {
        return new Config();
    }

    /**
     * An app of the virtual space.
     */
    protected boolean isAppPkg(String packageName) {
        return ClientCore.get().isAppInstalled(packageName);
    }

    /**
     * An intent aimed at the host itself, by its component or its package.
     */
    protected boolean isHostIntent(Intent intent) {
        ComponentName component = intent.getComponent();
        return getHostPkg().equals(component != null ? component.getPackageName() : intent.getPackage());
    }

    protected boolean isVisiblePackage(String packageName) {
        return ClientCore.get().isOutsidePackageVisible(packageName);
    }

    protected boolean isVisiblePackage(ApplicationInfo info) {
        return ClientCore.get().isOutsidePackageVisible(info);
    }
}
