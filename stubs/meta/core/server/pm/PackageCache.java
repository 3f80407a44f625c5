// Stand-in for the virtual-app runtime's cache of parsed packages: what it holds, the registry serves.
package meta.core.server.pm;

import meta.core.server.pm.parser.VPackage;

public class PackageCache {
    private static final PackageCache INSTANCE = new PackageCache();

    public static PackageCache get() {
        return INSTANCE;
    }

    /**
     * Callers hold the registry's class lock.
     */
    public void addPackage(VPackage pkg) {
        PackageSettingsRegistry.pendingPackages.put(pkg.packageName, pkg);
    }
}
