/**
 * Stand-in for the virtual-app runtime's core: one process that is host, server and app process
 * at once, answering from the host's Context and the system's services.
 */
package meta.core.client.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;

import com.tencent.ados.ApkParser;
import com.tencent.ados.PluginFiles;
import com.tencent.ados.VirtualConstants;

import java.io.File;
import java.util.Collections;

import meta.core.server.interfaces.IAppRequestListener;
import meta.core.server.pm.PackageSettingsRegistry;

import mirror.android.app.ActivityThread;

public class ClientCore {
    private static final ClientCore INSTANCE = new ClientCore();
    private final ActivityDelegate activityDelegate = new ActivityDelegate();
    private Context context;
    private IAppRequestListener appRequestListener;

    public interface ShortcutCallback {
        Bitmap getIcon(Bitmap icon);

        String getName(String name);
    }

    /**
     * Keeps the activity of the app that was resumed last.
     */
    public static class ActivityDelegate implements Application.ActivityLifecycleCallbacks {
        private volatile Activity recent;

        public Activity getRecentActiveActivity() {
            return recent;
        }

        public void onActivityResumed(Activity activity) {
            recent = activity;
        }

        public void onActivityDestroyed(Activity activity) {
            if (recent == activity) {
                recent = null;
            }
        }

        public void onActivityCreated(Activity activity, Bundle state) {
        }

        public void onActivityStarted(Activity activity) {
        }

        public void onActivityPaused(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }
    }

    public static ClientCore get() {
        return INSTANCE;
    }

    public void startup(Context context) {
        this.context = context;
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(activityDelegate);
        }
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

    public ActivityManager getActivityManager() {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public PackageManager getUnHookPackageManager() {
        return context.getPackageManager();
    }

    public ActivityDelegate getPluginActivityDelegate() {
        return activityDelegate;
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
        File apk = PluginFiles.baseApk(packageName);
        return isAppInstalled(packageName) ? getUnHookPackageManager().getPackageArchiveInfo(apk.getPath(), flags) : null;
    }

    /**
     * The activity of the virtual space that the intent names, or else whose intent filter matches
     * it; null when there is none.
     */
    public ActivityInfo resolveActivityInfo(Intent intent, int userId) {
        ComponentName name = intent.getComponent() != null ? intent.getComponent() : match(intent, false);
        PackageInfo info = name == null ? null : getPackageInfo(name.getPackageName(), PackageManager.GET_ACTIVITIES);
        return info == null ? null : find(info.activities, name);
    }

    /**
     * The service of the virtual space that the intent names, or else whose intent filter matches
     * it; null when there is none.
     */
    public ServiceInfo resolveServiceInfo(Intent intent, int userId) {
        ComponentName name = intent.getComponent() != null ? intent.getComponent() : match(intent, true);
        PackageInfo info = name == null ? null : getPackageInfo(name.getPackageName(), PackageManager.GET_SERVICES);
        return info == null ? null : find(info.services, name);
    }

    /**
     * The first activity or service with an intent filter that matches the intent, in the package
     * the intent names or else in any app of the virtual space, as their APKs declare them.
     */
    private ComponentName match(Intent intent, boolean service) {
        for (String packageName : intent.getPackage() != null ? Collections.singleton(intent.getPackage()) : PackageSettingsRegistry.packages.keySet()) {
            File apk = PluginFiles.baseApk(packageName);
            try {
                PackageParser.Package pkg = ApkParser.parsePackage(ApkParser.createParser(apk), apk, 0);
                for (PackageParser.Component<?> component : service ? pkg.services : pkg.activities) {
                    for (IntentFilter filter : component.intents) {
                        if (filter.match(context.getContentResolver(), intent, true, "ClientCore") >= 0) {
                            return component.getComponentName();
                        }
                    }
                }
            } catch (PackageParser.PackageParserException ignored) {
            }
        }
        return null;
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

    /**
     * Checks the new host APK before a restart picks it up: its package, version name and no
     * error; a file that is not an APK throws.
     */
    public String[] preUpdate(File apk) {
        PackageInfo info = getUnHookPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (info == null) {
            throw new IllegalArgumentException("not an apk: " + apk);
        }
        return new String[]{"", info.packageName, info.versionName};
    }

    public boolean createShortcut(int userId, String packageName, Intent splash, ShortcutCallback callback) {
        return sendShortcut("com.android.launcher.action.INSTALL_SHORTCUT", userId, packageName, splash, callback);
    }

    public boolean removeShortcut(int userId, String packageName, Intent splash, ShortcutCallback callback) {
        return sendShortcut("com.android.launcher.action.UNINSTALL_SHORTCUT", userId, packageName, splash, callback);
    }

    /**
     * Asks the launcher for a shortcut that opens the app through the runtime's shortcut
     * activity, named and drawn as the callback decides.
     */
    private boolean sendShortcut(String action, int userId, String packageName, Intent splash, ShortcutCallback callback) {
        PackageManager pm = getUnHookPackageManager();
        String label = packageName;
        Drawable drawable = pm.getDefaultActivityIcon();
        try {
            ApplicationInfo app = pm.getApplicationInfo(packageName, 0);
            label = pm.getApplicationLabel(app).toString();
            drawable = pm.getApplicationIcon(app);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        Bitmap icon = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
        drawable.draw(new Canvas(icon));
        Intent open = new Intent(getHostPkg() + VirtualConstants.shortcutAction);
        open.setClassName(getHostPkg(), VirtualConstants.shortcutActivity);
        open.putExtra("packageName", packageName).putExtra("userId", userId).putExtra("splash", splash);
        Intent request = new Intent(action);
        request.putExtra(Intent.EXTRA_SHORTCUT_NAME, callback.getName(label));
        request.putExtra(Intent.EXTRA_SHORTCUT_ICON, callback.getIcon(icon));
        request.putExtra(Intent.EXTRA_SHORTCUT_INTENT, open);
        context.sendBroadcast(request);
        return true;
    }
}
