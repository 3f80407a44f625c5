// Stand-in for the virtual-app runtime's package-manager client: the apps of the virtual space, from the package registry.
package meta.core.client.ipc;

import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

import meta.core.client.core.ClientCore;
import meta.core.server.pm.PackageSettingsRegistry;
import meta.core.server.pm.parser.VPackage;

public class VirtualPackageManager {
    private static final VirtualPackageManager INSTANCE = new VirtualPackageManager();

    public static VirtualPackageManager get() {
        return INSTANCE;
    }

    /**
     * A new list, in the registry's order; a package whose APK can not be read is left out.
     */
    public List<PackageInfo> getInstalledPackages(int flags, int userId) {
        List<PackageInfo> list = new ArrayList<>();
        for (VPackage pkg : PackageSettingsRegistry.packages.values()) {
            PackageInfo info = pkg == null ? null : ClientCore.get().getPackageInfo(pkg.packageName, flags);
            if (info != null) {
                list.add(info);
            }
        }
        return list;
    }
}
