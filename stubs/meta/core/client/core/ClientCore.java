package meta.core.client.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Process;

import java.io.File;

import meta.core.os.AppDirs;
import meta.core.server.interfaces.IAppRequestListener;
import meta.core.server.pm.PackageSettingsRegistry;

import mirror.android.app.ActivityThread;

/**
 * Stand-in for the virtual-app runtime's core: one process that is host, server and app process
 * at once, answering from the host's Context and the system's services.
 */
public class ClientCore {
    private static final ClientCore INSTANCE = new ClientCore();
    private Context context;
    private IAppRequestListener appRequestListener;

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

    public PackageManager getUnHookPackageManager() {
        return context.getPackageManager();
    }

    /**
     * The host's answer to the guests' install and uninstall requests, which the host hands in.
     */
    public IAppRequestListener getAppRequestListener() {
        return appRequestListener;
    }

    public void setAppRequestListener(IAppRequestListener listener) {
        appRequestListener = listener;
    }

    public boolean is64BitEngine() {
        return Process.is64Bit();
    }

    /**
     * An app of the virtual space: one in the package registry.
     */
    public boolean isAppInstalled(String packageName) {
        return PackageSettingsRegistry.packages.containsKey(packageName);
    }

    /**
     * An app of the virtual space, as the APK kept in its app directory describes it; null for any
     * other package.
     */
    public PackageInfo getPackageInfo(String packageName, int flags) {
        File apk = new File(AppDirs.getAppDir(packageName), "base.apk");
        return isAppInstalled(packageName) ? getUnHookPackageManager().getPackageArchiveInfo(apk.getPath(), flags) : null;
    }

    /**
     * The activity of the virtual space that the intent names; null when it names none.
     */
    public ActivityInfo resolveActivityInfo(Intent intent, int userId) {
        PackageInfo info = intent.getComponent() == null ? null : getPackageInfo(intent.getComponent().getPackageName(), PackageManager.GET_ACTIVITIES);
        return info == null ? null : find(info.activities, intent.getComponent());
    }

    /**
     * The service of the virtual space that the intent names; null when it names none.
     */
    public ServiceInfo resolveServiceInfo(Intent intent, int userId) {
        PackageInfo info = intent.getComponent() == null ? null : getPackageInfo(intent.getComponent().getPackageName(), PackageManager.GET_SERVICES);
        return info == null ? null : find(info.services, intent.getComponent());
    }

    private static <T extends ComponentInfo> T find(T[] components, ComponentName name) {
        for (int i = 0; components != null && i < components.length; i++) {
            if (components[i].name.equals(name.getClassName())) {
                return components[i];
            }
        }
        return null;
    }

    /**
     * Guests see the outside apps that are part of the system, and no other.
     */
    public boolean isOutsidePackageVisible(String packageName) {
        try {
            return isOutsidePackageVisible(getUnHookPackageManager().getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isOutsidePackageVisible(ApplicationInfo info) {
        return info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
}
