package core.meta.metaapp.clvoc.server.extension;

import android.content.pm.Signature;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.tencent.ados.SignatureCreator;
import com.tencent.ados.VPackageCreator;
import com.tencent.ados.PostInstall;

import core.meta.metaapp.clvoc.server.override.MAppManagerService;
import core.meta.metaapp.common.utils.AndroidUtils;

import java.io.File;

import meta.core.os.AppDirs;
import meta.core.server.pm.PackageSetting;
import meta.core.server.pm.PackageSettingsRegistry;
import meta.core.server.pm.parser.VPackage;
import meta.core.server.pm.parser.PackageParser2;

/**
 * 应用安装.
 */
public class InstallService extends IInstallService.Stub {
    public static final InstallService INSTANCE = new InstallService();

    public static InstallService getInstance() {
        return INSTANCE;
    }

    /**
     * Expects base.apk to be in the package directory already. It parses the file, attaches the
     * file's own signatures, registers the package and saves the state. Any exception makes it
     * return false instead of throwing.
     */
    private boolean install(String packageName, Signature[] signatures) {
        try {
            // 解析APK
            File packageDir = AppDirs.getAppDir(packageName);
            VPackage vPkg = VPackageCreator.create(new File(packageDir, "base.apk"));
            if (vPkg == null) {
                throw new RuntimeException("vPkg create failed");
            }
            // The signatures are read from the APK, as the other installers do; a caller's own
            // could claim any identity.
            vPkg.mSignatures = SignatureCreator.create(new File(packageDir, "base.apk"));

            // 安装APP
            PackageSetting setting = new PackageSetting();
            setting.flags = 0;
            setting.pkgFlags = 0;
            setting.packageName = packageName;
            setting.appId = MAppManagerService.get().getAppId(vPkg);
            setting.firstInstallTime = AndroidUtils.now();
            // A new install starts with its update time equal to its install time.
            setting.lastUpdateTime = setting.firstInstallTime;
            setting.init(0, false, false, true);
            PackageParser2.prepare(vPkg);
            PackageSettingsRegistry.register(vPkg, setting);
            // Saving comes last, so a failure in an earlier step leaves nothing written to
            // storage.
            MAppManagerService.get().savePersistenceLayer();
            return true;
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
            return false;
        }
    }

    @Override
    public boolean accept(String packageName, Signature[] signatures) {
        if (install(packageName, signatures)) {
            // The install notice is sent only after a successful install.
            PostInstall.notifyInstalled(packageName);
            return true;
        }
        return false;
    }
}
