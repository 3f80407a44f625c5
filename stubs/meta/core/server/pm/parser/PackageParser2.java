// Stand-in for the virtual-app runtime's package parser: the framework's parse result as a VPackage, kept in its app directory.
package meta.core.server.pm.parser;

import android.content.pm.PackageParser;
import android.content.pm.Signature;

import com.tencent.ados.FileIo;

import java.io.File;
import java.io.IOException;

import meta.core.os.AppDirs;

public class PackageParser2 {
    public static VPackage toVPackage(PackageParser.Package parsed) {
        VPackage pkg = new VPackage();
        pkg.packageName = parsed.packageName;
        return pkg;
    }

    /**
     * Before a package is registered: keeps it in package.ini and its signatures, one a line, in
     * signature.ini of its app directory, where a later run finds them.
     */
    public static void prepare(VPackage pkg) throws IOException {
        File dir = AppDirs.getAppDir(pkg.packageName);
        StringBuilder signatures = new StringBuilder();
        for (Signature signature : pkg.mSignatures == null ? new Signature[0] : pkg.mSignatures) {
            signatures.append(signature.toCharsString()).append('\n');
        }
        if (!FileIo.writeParcelable(new File(dir, "package.ini"), pkg)
                || !FileIo.writeText(new File(dir, "signature.ini"), signatures.toString())) {
            throw new IOException("can not keep " + pkg.packageName + " in " + dir);
        }
    }
}
