// Stand-in for the virtual-app runtime's package registry: the packages by name, each holding its PackageSetting in mExtras.
package meta.core.server.pm;

import core.meta.metaapp.clvoc.server.item.RebootPackageManager;

import java.util.Map;

import meta.core.server.pm.parser.VPackage;

public class PackageSettingsRegistry {
    /**
     * The registry; a package read back from the registry file stays pending until it is first
     * asked for.
     */
    public static final RebootPackageManager.PendingPackageMap pendingPackages = new RebootPackageManager.PendingPackageMap();
    public static final Map<String, VPackage> packages = pendingPackages;

    public static void register(VPackage pkg, PackageSetting setting) {
        synchronized (PackageSettingsRegistry.class) {
            pkg.mExtras = setting;
            PackageCache.get().addPackage(pkg);
        }
    }

    public static PackageSetting getSetting(String packageName) {
        VPackage pkg = packages.get(packageName);
        return pkg == null ? null : (PackageSetting) pkg.mExtras;
    }

    public static void unregister(String packageName) {
        synchronized (PackageSettingsRegistry.class) {
            pendingPackages.remove(packageName);
        }
    }
}
