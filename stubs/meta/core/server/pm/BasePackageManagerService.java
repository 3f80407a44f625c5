// Stand-in for the virtual-app runtime's package manager service: loads a stored package back into the registry.
package meta.core.server.pm;

import com.tencent.ados.FileIo;
import com.tencent.ados.PluginFiles;

import meta.core.server.pm.parser.VPackage;

public class BasePackageManagerService {
    private static final BasePackageManagerService INSTANCE = new BasePackageManagerService();

    public static BasePackageManagerService get() {
        return INSTANCE;
    }

    /**
     * Registers the package that PackageParser2.prepare kept in its app directory; nothing when
     * that file is gone or unreadable.
     */
    public void loadPackage(PackageSetting setting) {
        VPackage pkg = new VPackage();
        if (FileIo.readParcelable(PluginFiles.packageIni(setting.packageName), pkg)) {
            pkg.mExtras = setting;
            PackageCache.get().addPackage(pkg);
        }
    }
}
