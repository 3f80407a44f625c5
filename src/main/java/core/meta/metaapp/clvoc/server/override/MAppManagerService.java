package core.meta.metaapp.clvoc.server.override;

import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import bridge.core.XEventBroadcaster;

import com.tencent.ados.PluginFiles;

import core.meta.metaapp.clvoc.server.item.PackagePersistenceLayer;
import core.meta.metaapp.clvoc.server.item.RebootPackageManager;

import java.util.HashSet;
import java.util.Set;

import meta.core.server.pm.PackageSetting;
import meta.core.server.pm.PackageSettingsRegistry;
import meta.core.server.pm.parser.VPackage;

/**
 * The server side of the virtual package registry: made once by the start, it loads the registry
 * that the last run saved and keeps it saved.
 */
public class MAppManagerService {
    private static volatile MAppManagerService instance;
    private final PackagePersistenceLayer persistenceLayer = new PackagePersistenceLayer(this);

    public static MAppManagerService get() {
        return instance;
    }

    public static void start() {
        MAppManagerService service = new MAppManagerService();
        instance = service;
        service.persistenceLayer.load();
    }

    /**
     * A package read back from the registry file waits, unparsed, until it is first asked for.
     */
    public void loadPackageSimple(PackageSetting setting) {
        RebootPackageManager.addPending(setting);
    }

    /**
     * The id a package had, else the lowest application uid that no other package holds.
     */
    public int getAppId(VPackage pkg) {
        Set<Integer> taken = new HashSet<>();
        synchronized (PackageSettingsRegistry.class) {
            for (PackageSetting setting : PackageSettingsRegistry.pendingPackages.getSettings()) {
                if (setting.packageName.equals(pkg.packageName)) {
                    return setting.appId;
                }
                taken.add(setting.appId);
            }
        }
        int appId = Process.FIRST_APPLICATION_UID;
        while (taken.contains(appId)) {
            appId++;
        }
        return appId;
    }

    public void savePersistenceLayer() {
        persistenceLayer.save();
    }

    public boolean isAppInstalled(String packageName) {
        return PackageSettingsRegistry.packages.containsKey(packageName);
    }

    /**
     * Whether the app directory still holds the package that an install kept there.
     */
    public boolean isAppInstalledCheckFile(String packageName) {
        return PluginFiles.packageIni(packageName).isFile();
    }

    /**
     * After a package left the registry: keeps the registry saved and tells the host.
     */
    public void notifyUninstall(PackageSetting setting) {
        savePersistenceLayer();
        XEventBroadcaster.broadcast(Intent.ACTION_PACKAGE_REMOVED,
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", setting.packageName, null)));
    }

    /**
     * Drops the registration and saves; the app directory stays, so its APK can be installed again.
     */
    public void uninstallPackage(String packageName) {
        PackageSettingsRegistry.unregister(packageName);
        savePersistenceLayer();
    }
}
