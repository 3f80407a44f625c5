package core.meta.metaapp.clvoc.client;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.RemoteException;

import bridge.core.KibanaHelper;

import com.tencent.ados.AppContextHolder;
import com.tencent.ados.AppLog;
import com.tencent.ados.FileUtils2;
import com.tencent.ados.ForceUpdateChecker;
import com.tencent.ados.PluginFiles;
import com.tencent.ados.RemoteErrors;

import core.meta.metaapp.clvoc.proxies.MetaProxies;
import core.meta.metaapp.clvoc.server.extension.ActivityService;
import core.meta.metaapp.clvoc.server.extension.ApkCacheManagerService;
import core.meta.metaapp.clvoc.server.extension.AppService;
import core.meta.metaapp.clvoc.server.extension.FavoritesService;
import core.meta.metaapp.clvoc.server.extension.IActivityService;
import core.meta.metaapp.clvoc.server.extension.IApkFileService;
import core.meta.metaapp.clvoc.server.extension.IAppService;
import core.meta.metaapp.clvoc.server.extension.IFavoritesService;
import core.meta.metaapp.clvoc.server.extension.IInstallService;
import core.meta.metaapp.clvoc.server.extension.IMetaService;
import core.meta.metaapp.clvoc.server.extension.IPackageService;
import core.meta.metaapp.clvoc.server.extension.InstallService;
import core.meta.metaapp.clvoc.server.extension.MetaService;
import core.meta.metaapp.clvoc.server.extension.PackageService;
import core.meta.metaapp.clvoc.server.item.Config;
import core.meta.metaapp.clvoc.server.item.PackagePersistenceLayer;
import core.meta.metaapp.clvoc.server.override.MAppManagerService;
import core.meta.metaapp.streaming.PreDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import meta.core.client.LifecycleDispatch;
import meta.core.client.core.ClientCore;
import meta.core.client.hook.proxies.pm.PackageManagerStub;
import meta.core.client.ipc.IpcServiceLookup;
import meta.core.os.AppDirs;
import meta.core.remote.InstalledAppInfo;
import meta.core.server.pm.PackageSetting;
import meta.core.server.pm.PackageSettingsRegistry;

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
        // This needs startup to have set context. With the name unknown, isMainProcess also
        // answers true.
        return name != null ? name : context.getPackageName();
    }

    /**
     * Keeps the application context; each part of the core adds the lines that set it going.
     */
    public void startup(Context context) {
        // Keeping the application context means no activity is held for the life of the process.
        // The given context is the fallback when it has none.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        // The context is published before any part of the core starts, since they all reach it
        // through here.
        AppContextHolder.attach(this.context);
        RemoteErrors.appName = this.context.getPackageName();
        AppLog.setProcessId(Process.myPid());
        ClientCore.get().startup(this.context);
        // The registry service is made before the services below are added, so
        // MAppManagerService.get() is already set when any of them can be looked up.
        MAppManagerService.start();
        IpcServiceLookup.addService(IPackageService.class.getName(), PackageService.getInstance());
        IpcServiceLookup.addService(IInstallService.class.getName(), InstallService.getInstance());
        IpcServiceLookup.addService(IMetaService.class.getName(), MetaService.get());
        IpcServiceLookup.addService(IFavoritesService.class.getName(), FavoritesService.get());
        IpcServiceLookup.addService(IActivityService.class.getName(), ActivityService.get());
        IpcServiceLookup.addService(IApkFileService.class.getName(), ApkCacheManagerService.getInstance());
        IpcServiceLookup.addService(IAppService.class.getName(), AppService.getInstance());
        // These run after every service is added, so the checks and the pre-download they start
        // can reach the services.
        InstantUpgrader.register(this.context);
        LifecycleDispatch.register(ForceUpdateChecker.LISTENER);
        ForceUpdateChecker.INSTANCE.get().checkOnInit();
        PreDownloadManager.INSTANCE.get().start();
        // Injects only once per process. A failed host hook is logged and the start goes on
        // without it.
        if (!InvocationStubManager.getInstance().isInjected()) {
            try {
                InvocationStubManager.getInstance().init();
            } catch (Throwable e) {
                AppLog.w("MetaCore", "host hook failed", e.toString());
            }
        }
        // This is added whether or not the injection above succeeded.
        PackageManagerStub.get().addMethodProxy(new MetaProxies.PM.GetInstalledPackages());
    }

    public boolean isMainProcess() {
        return getProcessName().equals(context.getPackageName());
    }

    /**
     * Guests do not see an outside app that the runtime does not show them.
     */
    public boolean isOutsidePackageInvisible(String packageName) {
        return !ClientCore.get().isOutsidePackageVisible(packageName);
    }

    /**
     * No Google Play store is installed in the virtual space, so its links open outside.
     */
    public boolean isInternalGStoreDisabled() {
        return !ClientCore.get().isAppInstalled("com.android.vending");
    }

    /**
     * An event for the host's analytics.
     */
    public void callAppLogger(String event) {
        // The event goes with no parameters.
        KibanaHelper.upload(event, new HashMap<String, Object>());
    }

    /**
     * The configuration that MetaService keeps, for a process without local config.
     */
    public Config getMetaConfig() {
        try {
            return ServiceManager.META_SERVICE.get().getMetaConfig();
        } catch (RemoteException e) {
            return RemoteErrors.report(e);
        }
    }

    public <T> void setMetaConfig(int key, T value) {
        try {
            // Every value is sent as text, so a null value arrives as the string "null".
            ServiceManager.META_SERVICE.get().setMetaConfig(key, String.valueOf(value));
        } catch (RemoteException e) {
            RemoteErrors.report(e);
        }
    }

    /**
     * Whether the package registry that the last run saved has been read back.
     */
    public boolean isReadPersistenceDataComplete() {
        return PackagePersistenceLayer.isReady();
    }

    /**
     * The registered packages, read back or not: none of them is parsed for this.
     */
    public List<InstalledAppInfo> getInstalledApps(int flags) {
        List<InstalledAppInfo> apps = new ArrayList<>();
        // flags is not used. Each setting gives one entry that carries only its package name.
        for (PackageSetting setting : PackageSettingsRegistry.pendingPackages.getSettings()) {
            apps.add(new InstalledAppInfo(setting.packageName));
        }
        return apps;
    }

    /**
     * Whether the package was installed by streaming, which leaves its base URL beside the APK.
     */
    public boolean isStreamingApk(String packageName) {
        // The file marks a streaming install; a directory of that name does not count.
        return new File(PluginFiles.pluginDir(packageName), "streaming_base.ini").isFile();
    }

    /**
     * Drops the registration and the app directory, so that the next install starts afresh.
     */
    public void uninstallPackage(String packageName) {
        // Registration goes first and then the files. MAppManagerService.uninstallPackage alone
        // would keep the directory.
        MAppManagerService.get().uninstallPackage(packageName);
        FileUtils2.delete(AppDirs.getAppDir(packageName));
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
