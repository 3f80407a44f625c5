package core.meta.metaapp.clvoc.client;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import com.tencent.ados.AppContextHolder;
import com.tencent.ados.AppLog;
import com.tencent.ados.RemoteErrors;

import core.meta.metaapp.clvoc.server.extension.ActivityService;
import core.meta.metaapp.clvoc.server.extension.ApkCacheManagerService;
import core.meta.metaapp.clvoc.server.extension.IActivityService;
import core.meta.metaapp.clvoc.server.extension.IApkFileService;
import core.meta.metaapp.clvoc.server.extension.IInstallService;
import core.meta.metaapp.clvoc.server.extension.IPackageService;
import core.meta.metaapp.clvoc.server.extension.InstallService;
import core.meta.metaapp.clvoc.server.extension.PackageService;
import core.meta.metaapp.clvoc.server.override.MAppManagerService;

import java.io.File;

import meta.core.client.core.ClientCore;
import meta.core.client.ipc.IpcServiceLookup;

/**
 * The core's entry point: the host calls startup once with its application context, and every
 * part of the core reaches that context through get().getContext().
 */
public class MetaCore {
    private static final MetaCore INSTANCE = new MetaCore();
    private Context context;

    public static MetaCore get() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The process name, or the package's own name (that of its main process) when it is not known.
     */
    public String getProcessName() {
        String name = RemoteErrors.processName();
        return name != null ? name : context.getPackageName();
    }

    /**
     * Keeps the application context; each part of the core adds the lines that set it going.
     */
    public void startup(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        AppContextHolder.attach(this.context);
        RemoteErrors.appName = this.context.getPackageName();
        AppLog.setProcessId(Process.myPid());
        ClientCore.get().startup(this.context);
        MAppManagerService.start();
        IpcServiceLookup.addService(IPackageService.class.getName(), PackageService.getInstance());
        IpcServiceLookup.addService(IInstallService.class.getName(), InstallService.getInstance());
        IpcServiceLookup.addService(IActivityService.class.getName(), ActivityService.get());
        IpcServiceLookup.addService(IApkFileService.class.getName(), ApkCacheManagerService.getInstance());
        InstantUpgrader.register(this.context);
    }

    public boolean isAppInstalled(String packageName) {
        return MAppManagerService.get().isAppInstalled(packageName);
    }

    public String getHostPkg() {
        return ClientCore.get().getHostPkg();
    }

    public ActivityManager getActivityManager() {
        return ClientCore.get().getActivityManager();
    }

    public PackageManager getUnHookPackageManager() {
        return ClientCore.get().getUnHookPackageManager();
    }

    public ClientCore.ActivityDelegate getPluginActivityDelegate() {
        return ClientCore.get().getPluginActivityDelegate();
    }

    public String[] preUpdate(File apk) {
        return ClientCore.get().preUpdate(apk);
    }

    public boolean createShortcut(int userId, String packageName, Intent splash, ClientCore.ShortcutCallback callback) {
        return ClientCore.get().createShortcut(userId, packageName, splash, callback);
    }

    public boolean removeShortcut(int userId, String packageName, Intent splash, ClientCore.ShortcutCallback callback) {
        return ClientCore.get().removeShortcut(userId, packageName, splash, callback);
    }
}
